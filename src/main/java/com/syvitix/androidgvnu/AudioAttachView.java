/*
 * The list view of an audio attachment, kept in step with AudioPlayerService. setData fills the
 * text, copies the attachment's playlist and position, and registers the view with the service
 * only when its file is the one the service holds. While the view is on screen it also listens to
 * the service's play-state callbacks and switches its icon on the UI thread. A tap sends the whole
 * playlist and this file's position to the service as a new playlist.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The root of R.layout.attach_audio: an audio file's play button, artist, title and length. A tap
 * has AudioPlayerService play the playlist from this file on; the service tells the view when it
 * plays or stops (setPlaying): through its attach views while the view shows the service's current
 * file, and through the attach view callbacks while the view is on screen.
 */
public class AudioAttachView extends LinearLayout implements View.OnClickListener, AudioPlayerService.AttachViewCallback {
	public AudioFile[] playlist;
	public int playlistPos;
	/**
	 * Where it is played from, for the player's statistics.
	 */
	public String referer;

	public AudioAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	void setData(AudioAttachment att) {
		((TextView) findViewById(R.id.attach_title)).setText(att.artist);
		((TextView) findViewById(R.id.attach_subtitle)).setText(att.title);
		((TextView) findViewById(R.id.attach_duration)).setText(String.format("%d:%02d", att.duration / 60, att.duration % 60));
		playlist = att.playlist;
		playlistPos = att.playlistPos;
		referer = att.referer;
		// A recycled view may still be registered for another file, so it is removed before it is
		// reset.
		if (AudioPlayerService.sharedInstance != null)
			AudioPlayerService.sharedInstance.removeAttachView(this);
		// The icon is reset to play first; it shows pause again only through the service once the
		// view has been re-added.
		setPlaying(false);
		// playlistPos must be a valid index into playlist whenever playlist is set.
		AudioFile f = playlist != null ? playlist[playlistPos] : null;
		if (f != null && AudioPlayerService.sharedInstance != null && f.equals(AudioPlayerService.sharedInstance.getCurrentFile()))
			AudioPlayerService.sharedInstance.addAttachView(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Callbacks are registered only while the view is attached, so a view that is off screen
		// gets no updates.
		AudioPlayerService.addAttachViewCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AudioPlayerService.removeAttachViewCallback(this);
		if (AudioPlayerService.sharedInstance != null)
			AudioPlayerService.sharedInstance.removeAttachView(this);
	}

	/**
	 * The service's file started (or loads) or stopped; the callbacks come on any thread.
	 */
	@Override
	public void onPlayStateChanged(int oid, int aid, final int state) {
		AudioFile f = playlist != null ? playlist[playlistPos] : null;
		// State changes of other files are ignored; a match needs both the owner and the id.
		if (f == null || f.oid != oid || f.aid != aid)
			return;
		// The callback may come on a service thread, so the icon change is posted to the view's UI
		// thread.
		post(new Runnable() {
			@Override
			public void run() {
				// Loading counts as playing, so the pause icon shows while the file is still
				// starting.
				setPlaying(state == AudioPlayerService.STATE_PLAYING || state == AudioPlayerService.STATE_INITING);
			}
		});
	}

	public void setPlaying(boolean playing) {
		((ImageView) findViewById(R.id.audio_play)).setImageResource(playing ? R.drawable.ic_audio_pause : R.drawable.ic_audio_play);
	}

	/**
	 * Starts the player service (AudioPlayerService) with a new playlist: action 2, the files in
	 * "list", this one's place in "position".
	 */
	@Override
	public void onClick(View v) {
		if (playlist == null)
			return;
		Intent intent = new Intent().setClassName(getContext(), "com.syvitix.androidgvnu.AudioPlayerService");
		intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
		intent.putExtra("list", playlist);
		intent.putExtra("position", playlistPos);
		intent.putExtra("referer", referer);
		getContext().startService(intent);
	}
}
