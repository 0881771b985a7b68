/*
 * The full-screen player, which mirrors AudioPlayerService. While it is resumed it registers
 * itself as the service's player view, and the service calls its PlayerCallback methods to show
 * the position, buffering, play state, track info and number. Those calls may come from any
 * thread, so each one posts its change to the UI thread. The buttons call the service directly,
 * and a seek is sent only when the finger leaves the bar. If the service is gone or holds no file
 * when the screen resumes, the screen closes.
 */
package com.syvitix.androidgvnu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.androidgvnu.cache.AlbumArtRetriever;

/**
 * The player: the track that AudioPlayerService plays, its cover, number in the playlist and
 * position, with play/pause, previous, next, repeat and shuffle. It shows the service's player
 * view while it is in front, and closes when nothing plays.
 */
public class AudioPlayerActivity extends VKActivity implements AudioPlayerService.PlayerCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private SeekBar seek;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		seek = (SeekBar) findViewById(R.id.aplayer_seek);
		// Progress runs from 0 to 1000, the same scale the service takes in seek and passes to
		// setPosition.
		seek.setMax(1000);
		seek.setOnSeekBarChangeListener(this);
		for (int id : new int[] {R.id.aplayer_prev, R.id.aplayer_play_pause, R.id.aplayer_next, R.id.aplayer_repeat, R.id.aplayer_shuffle})
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so the screen closes whenever there is nothing to show.
		if (AudioPlayerService.sharedInstance == null || AudioPlayerService.sharedInstance.getCurrentFile() == null) {
			finish();
			return;
		}
		// Registered here and unregistered in onPause, so the service updates the screen only
		// while it is in front.
		AudioPlayerService.sharedInstance.registerPlayerView(this);
		updateModes();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (AudioPlayerService.sharedInstance != null)
			AudioPlayerService.sharedInstance.unregisterPlayerView(this);
	}

	/**
	 * Assumes the service exists; both callers check that before calling it.
	 */
	private void updateModes() {
		((ImageView) findViewById(R.id.aplayer_repeat)).setImageResource(AudioPlayerService.sharedInstance.isLoop() ? R.drawable.ic_aplayer_repeat_active : R.drawable.ic_aplayer_repeat_normal);
		((ImageView) findViewById(R.id.aplayer_shuffle)).setImageResource(AudioPlayerService.sharedInstance.isRandom() ? R.drawable.ic_aplayer_shuffle_active : R.drawable.ic_aplayer_shuffle_normal);
	}

	@Override
	public void onClick(View v) {
		AudioPlayerService s = AudioPlayerService.sharedInstance;
		if (s == null)
			return;
		if (v.getId() == R.id.aplayer_prev)
			s.prevTrack();
		else if (v.getId() == R.id.aplayer_play_pause)
			s.togglePlayPause();
		else if (v.getId() == R.id.aplayer_next)
			s.nextTrack();
		else if (v.getId() == R.id.aplayer_repeat)
			s.setLoop(!s.isLoop());
		else if (v.getId() == R.id.aplayer_shuffle)
			s.setRandom(!s.isRandom());
		// Runs after every button, so the repeat and shuffle icons always show the service's
		// current modes.
		updateModes();
	}

	@Override
	public void setPosition(final int progress, final long msec) {
		// The service calls these from its own thread, so views change only inside runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				seek.setProgress(progress);
				((TextView) findViewById(R.id.aplayer_time)).setText(String.format("%d:%02d", msec / 60000, msec / 1000 % 60));
			}
		});
	}

	@Override
	public void setBuffered(final int percent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				seek.setSecondaryProgress(percent);
			}
		});
	}

	@Override
	public void setPlaying(final boolean playing) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ImageView) findViewById(R.id.aplayer_play_pause)).setImageResource(playing ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
			}
		});
	}

	@Override
	public void displayInfo(final AudioFile f) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.aplayer_artist)).setText(f.artist);
				((TextView) findViewById(R.id.aplayer_title)).setText(f.title);
				((ImageView) findViewById(R.id.aplayer_cover)).setImageResource(R.drawable.aplayer_cover_placeholder);
			}
		});
		// The cover arrives later on the retriever's callback, so it too is posted to the UI
		// thread.
		AlbumArtRetriever.getCoverImage(f.aid, f.oid, 0, new AlbumArtRetriever.ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bmp, int oid, int aid) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ImageView) findViewById(R.id.aplayer_cover)).setImageBitmap(bmp);
					}
				});
			}

			@Override
			public void notAvailable(int oid, int aid) {
			}
		});
	}

	@Override
	public void setNumber(final int n, final int total) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.aplayer_number)).setText(n + " / " + total);
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (AudioPlayerService.sharedInstance != null)
			AudioPlayerService.sharedInstance.seek(seekBar.getProgress());
	}
}
