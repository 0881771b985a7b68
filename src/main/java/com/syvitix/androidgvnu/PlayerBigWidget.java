/*
 * Builds the whole content of the large player home-screen widget from the audio service's shared
 * instance and pushes it to every widget of this provider. When a track is loaded, the buttons
 * send play/pause, next, previous, shuffle and repeat commands to AudioPlayerService. They also
 * show artist, title and cover, and icons reflect the playing, random and loop states. With no
 * service or no current file, the widget shows an inactive view, and tapping it opens the app's
 * audio list through FragmentWrapperActivity. Callers outside the widget lifecycle can invoke the
 * static update to refresh it after playback changes.
 */
package com.syvitix.androidgvnu;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.syvitix.androidgvnu.cache.AlbumArtRetriever;

public class PlayerBigWidget extends AppWidgetProvider {
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The widget ids are ignored because update addresses all instances of this provider at
		// once through its ComponentName.
		update(context, appWidgetManager);
	}

	public static void update(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.widget_player_big);

		// Every intent below uses request code 0 and targets the same service. The distinct action
		// strings are what make the PendingIntents differ, since extras are not part of intent
		// equality. Without them all buttons would share one PendingIntent carrying the first set
		// of extras.
		Intent playpause = new Intent(context, AudioPlayerService.class);
		playpause.setAction("PlayPause");
		playpause.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
		PendingIntent pendingPlaypause = PendingIntent.getService(context, 0,
				playpause, 0);

		Intent nextTrack = new Intent(context, AudioPlayerService.class);
		nextTrack.setAction("Next");
		nextTrack.putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK);
		PendingIntent pendingNextTrack = PendingIntent.getService(context, 0,
				nextTrack, 0);

		Intent prevTrack = new Intent(context, AudioPlayerService.class);
		prevTrack.setAction("Prev");
		prevTrack.putExtra("action", AudioPlayerService.ACTION_PREV_TRACK);
		PendingIntent pendingPrevTrack = PendingIntent.getService(context, 0,
				prevTrack, 0);

		Intent shuffle = new Intent(context, AudioPlayerService.class);
		shuffle.setAction("Shuffle");
		shuffle.putExtra("action", AudioPlayerService.ACTION_TOGGLE_SHUFFLE);
		PendingIntent pendingShuffle = PendingIntent.getService(context, 0,
				shuffle, 0);

		Intent repeat = new Intent(context, AudioPlayerService.class);
		repeat.setAction("Repeat");
		repeat.putExtra("action", AudioPlayerService.ACTION_TOGGLE_REPEAT);
		PendingIntent pendingRepeat = PendingIntent.getService(context, 0,
				repeat, 0);

		Intent showPlayer = new Intent(context, AudioPlayerService.class);
		showPlayer.setAction("Show");
		showPlayer.putExtra("action", AudioPlayerService.ACTION_SHOW_PLAYER);
		// from_notify is passed along so the service can tell the request came from outside the
		// app's own screens.
		showPlayer.putExtra("from_notify", true);
		PendingIntent pendingShowPlayer = PendingIntent.getService(context, 0,
				showPlayer, 0);

		// This launch intent is used only in the inactive branch, where the widget opens the audio
		// list instead of controlling playback.
		Intent openApp = new Intent(context, FragmentWrapperActivity.class);
		openApp.setAction("OpenAudioBig");
		openApp.putExtra("class", "AudioListFragment");
		openApp.putExtra("args", new Bundle());
		PendingIntent appPending = PendingIntent
				.getActivity(context, 0, openApp, 0);

		// Active only when the service exists and has a current file; otherwise every control is
		// left without a command.
		if (AudioPlayerService.sharedInstance != null
				&& AudioPlayerService.sharedInstance.getCurrentFile() != null) {
			AudioFile f = AudioPlayerService.sharedInstance.getCurrentFile();

			if (f != null) {
				view.setOnClickPendingIntent(R.id.w_player_play_pause,
						pendingPlaypause);
				view.setOnClickPendingIntent(R.id.w_player_next,
						pendingNextTrack);
				view.setOnClickPendingIntent(R.id.w_player_prev,
						pendingPrevTrack);
				view.setOnClickPendingIntent(R.id.w_player_shuffle,
						pendingShuffle);
				view.setOnClickPendingIntent(R.id.w_player_repeat,
						pendingRepeat);
				view.setOnClickPendingIntent(R.id.w_player_clickbox,
						pendingShowPlayer);

				view.setTextViewText(R.id.w_player_artist, f.artist);
				view.setTextViewText(R.id.w_player_title, f.title);

				// When no cover bitmap is available, the placeholder image is shown in its place,
				// so exactly one of the two is visible.
				Bitmap cover = AlbumArtRetriever.getCoverImage(f.aid, f.oid, 0);
				if (cover != null) {
					view.setImageViewBitmap(R.id.w_player_cover, cover);
					view.setViewVisibility(R.id.w_player_cover, View.VISIBLE);
					view.setViewVisibility(R.id.w_player_placeholder, View.GONE);
				} else {
					view.setViewVisibility(R.id.w_player_cover, View.GONE);
					view.setViewVisibility(R.id.w_player_placeholder, View.VISIBLE);
				}
			}
			view.setBoolean(R.id.w_player_artist, "setSingleLine", true);

			// Icon states are read from the live service at build time, so the widget only changes
			// after update is called again.
			view.setImageViewResource(R.id.w_player_play_pause,
					AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_awidget_pause
							: R.drawable.ic_awidget_play);
			view.setImageViewResource(
					R.id.w_player_shuffle,
					AudioPlayerService.sharedInstance.isRandom() ? R.drawable.ic_aplayer_shuffle_active
							: R.drawable.ic_aplayer_shuffle_normal);
			view.setImageViewResource(
					R.id.w_player_repeat,
					AudioPlayerService.sharedInstance.isLoop() ? R.drawable.ic_aplayer_repeat_active
							: R.drawable.ic_aplayer_repeat_normal);

			// The highlight background gives the buttons touch feedback only while they are
			// usable.
			view.setViewVisibility(R.id.w_player_inactive_view, View.GONE);
			view.setInt(R.id.w_player_play_pause,
					"setBackgroundResource", R.drawable.highlight);
			view.setInt(R.id.w_player_next, "setBackgroundResource",
					R.drawable.highlight);
			view.setInt(R.id.w_player_prev, "setBackgroundResource",
					R.drawable.highlight);
			view.setInt(R.id.w_player_shuffle, "setBackgroundResource",
					R.drawable.highlight);
			view.setInt(R.id.w_player_repeat, "setBackgroundResource",
					R.drawable.highlight);
		} else {
			// The RemoteViews is built fresh each time, so in this branch only the click box gets
			// an intent and the other buttons do nothing.
			view.setOnClickPendingIntent(R.id.w_player_clickbox,
					appPending);

			view.setTextViewText(R.id.w_player_title, "");
			view.setTextViewText(R.id.w_player_artist, "");
			// A color of 0 is fully transparent, which removes the highlight the active branch
			// set.
			view.setInt(R.id.w_player_play_pause,
					"setBackgroundColor", 0);
			view.setInt(R.id.w_player_next, "setBackgroundColor", 0);
			view.setInt(R.id.w_player_prev, "setBackgroundColor", 0);
			view.setInt(R.id.w_player_shuffle, "setBackgroundColor", 0);
			view.setInt(R.id.w_player_repeat, "setBackgroundColor", 0);
			view.setViewVisibility(R.id.w_player_cover, View.GONE);
			view.setViewVisibility(R.id.w_player_placeholder, View.VISIBLE);

			view.setViewVisibility(R.id.w_player_inactive_view, View.VISIBLE);
		}

		// Replaces the layout of every widget of this provider with this RemoteViews.
		appWidgetManager.updateAppWidget(new ComponentName(context,
				PlayerBigWidget.class), view);
	}
}
