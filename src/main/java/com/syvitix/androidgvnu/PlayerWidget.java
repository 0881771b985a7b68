/*
 * Rebuilds the widget's views from the player service's current track and pushes them to every
 * instance of this widget. onUpdate simply calls update, which is public and static so it can be
 * called again whenever playback changes.
 */
package com.syvitix.androidgvnu;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * The small player widget: the track, play/pause and next, as PlayerBigWidget shows them. With no
 * track it opens the audio list.
 */
public class PlayerWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		update(context, appWidgetManager);
	}

	public static void update(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_player);
		// No running service, or a service with no track, counts as no track.
		AudioFile f = AudioPlayerService.sharedInstance != null ? AudioPlayerService.sharedInstance.getCurrentFile() : null;
		if (f != null) {
			// Each intent gets its own action because all three use request code 0. PendingIntent
			// matching ignores extras, so with one shared action the three taps would resolve to
			// the same intent.
			Intent playpause = new Intent(context, AudioPlayerService.class).setAction("PlayPause").putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
			Intent next = new Intent(context, AudioPlayerService.class).setAction("Next").putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK);
			Intent show = new Intent(context, AudioPlayerService.class).setAction("Show").putExtra("action", AudioPlayerService.ACTION_SHOW_PLAYER).putExtra("from_notify", true);
			view.setOnClickPendingIntent(R.id.w_player_play_pause, PendingIntent.getService(context, 0, playpause, 0));
			view.setOnClickPendingIntent(R.id.w_player_next, PendingIntent.getService(context, 0, next, 0));
			view.setOnClickPendingIntent(R.id.w_player_clickbox, PendingIntent.getService(context, 0, show, 0));
			view.setTextViewText(R.id.w_player_artist, f.artist);
			view.setTextViewText(R.id.w_player_title, f.title);
			// The button shows pause while playing and play otherwise.
			view.setImageViewResource(R.id.w_player_play_pause, AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_awidget_pause : R.drawable.ic_awidget_play);
		} else {
			// Opens the audio list through FragmentWrapperActivity with empty args. The texts are
			// cleared so no earlier track stays visible.
			Intent open = new Intent(context, FragmentWrapperActivity.class).setAction("OpenAudio").putExtra("class", "AudioListFragment").putExtra("args", new Bundle());
			view.setOnClickPendingIntent(R.id.w_player_clickbox, PendingIntent.getActivity(context, 0, open, 0));
			view.setTextViewText(R.id.w_player_artist, "");
			view.setTextViewText(R.id.w_player_title, "");
			view.setImageViewResource(R.id.w_player_play_pause, R.drawable.ic_awidget_play);
		}
		// Updating by ComponentName sets these views on every placed widget of this provider, not
		// only on the ids passed to onUpdate.
		appWidgetManager.updateAppWidget(new ComponentName(context, PlayerWidget.class), view);
	}
}
