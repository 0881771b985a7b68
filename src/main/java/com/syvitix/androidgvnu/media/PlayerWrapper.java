/*
 * Wraps two players behind one set of controls and one listener. init picks the player:
 * MediaPlayer with asynchronous prepare, or NativeVideoPlayer for a ".flv" source on a
 * SurfaceView. The surface callbacks registered in the constructors attach the surface whenever it
 * appears, either before or after init. Both players' callbacks set the shared ready flag, which
 * gates play, pause and seek. stopAndRelease sets released, and after that position updates,
 * posted errors and native completion or error are no longer delivered.
 */
package com.syvitix.androidgvnu.media;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.syvitix.androidgvnu.Log;

import java.io.IOException;

/**
 * The video screen's player: the system's MediaPlayer on a TextureView or a SurfaceView, or, for a
 * ".flv" source on a SurfaceView, the software NativeVideoPlayer. Its listener hears the same
 * states from either, on any thread. Play, pause and seek wait for ready; a finished ".flv"
 * starts again on play.
 */
public class PlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, NativeVideoPlayer.Callback {

	public interface PlayerStateListener {
		public void onPlayerReady(int width, int height);

		public void onUpdatePlaybackPosition(int sec);

		public void onPlaybackCompleted();

		/**
		 * -1 network, 0 the system's player, 1 a stream that can't be decoded.
		 */
		public void onError(int code);

		public void onUpdateBuffered(int percent);

		/**
		 * Sent when MediaPlayer reports that buffering has started, meaning playback has stalled.
		 * onPlaybackResumed follows when buffering ends.
		 */
		public void onEndOfBuffer();

		public void onPlaybackResumed();
	}

	private Activity activity;
	private SurfaceHolder holder;
	/**
	 * Lets init attach the holder only while its surface is valid. Otherwise surfaceCreated
	 * attaches it later.
	 */
	private boolean surfaceReady;
	/**
	 * The TextureView's surface. init prefers it over the holder when both could apply.
	 */
	private Surface surface;
	private MediaPlayer player;
	private NativeVideoPlayer nativePlayer;
	private PlayerStateListener listener;
	private String source;
	/**
	 * ready is false until onPrepared or nativePlayerReady runs. released is set once and never
	 * cleared.
	 */
	private boolean ready, released;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Tells the MediaPlayer's position once a second while it plays.
	 */
	private Runnable positionUpdater = new Runnable() {
		// Reschedules itself every 1000 ms on the main looper until released. It reports whole
		// seconds, so a position of 65400 ms is sent as 65.
		public void run() {
			if (released)
				return;
			if (player.isPlaying() && listener != null)
				listener.onUpdatePlaybackPosition(player.getCurrentPosition() / 1000);
			handler.postDelayed(this, 1000);
		}
	};

	public PlayerWrapper(Activity act, TextureView view) {
		activity = act;
		view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			// Covers a texture that arrives after init, so the already-created MediaPlayer gets
			// the surface late.
			public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
				surface = new Surface(texture);
				if (player != null && !released)
					player.setSurface(surface);
			}

			public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
			}

			// Returning true lets the system release the texture itself.
			public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
				return true;
			}

			public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			}
		});
		// If the view is already available, the listener above won't fire, so the surface has to
		// be made now.
		if (view.isAvailable())
			surface = new Surface(view.getSurfaceTexture());
	}

	public PlayerWrapper(Activity act, SurfaceHolder surfaceHolder) {
		activity = act;
		holder = surfaceHolder;
		// The holder may already be valid before the callback is added, and surfaceCreated would
		// then never come.
		surfaceReady = holder.getSurface() != null && holder.getSurface().isValid();
		holder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder h) {
				surfaceReady = true;
				if (player != null && !released)
					player.setDisplay(h);
			}

			public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder h) {
				surfaceReady = false;
			}
		});
	}

	public void setListener(PlayerStateListener l) {
		listener = l;
	}

	public void init(String url) {
		source = url;
		// Only the SurfaceHolder path can use the native player. The test is a substring match, so
		// "clip.flv?x=1" counts as well.
		if (holder != null && url.contains(".flv")) {
			startNative();
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnInfoListener(this);
		try {
			player.setDataSource(url);
			if (surface != null)
				player.setSurface(surface);
			else if (holder != null && surfaceReady)
				player.setDisplay(holder);
			// Returns at once. The result arrives later in onPrepared or onError.
			player.prepareAsync();
		} catch (IOException x) {
			Log.w("vk", x);
			postError(-1);
		} catch (Exception x) {
			Log.w("vk", x);
			postError(0);
		}
	}

	/**
	 * An error of init reaches the listener that is set after it.
	 */
	private void postError(final int code) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null && !released)
					listener.onError(code);
			}
		});
	}

	/**
	 * Always builds a fresh NativeVideoPlayer from source, and ready stays false until it calls
	 * back nativePlayerReady.
	 */
	private void startNative() {
		ready = false;
		nativePlayer = new NativeVideoPlayer(activity);
		nativePlayer.setSurfaceHolder(holder);
		nativePlayer.callback = this;
		nativePlayer.setDataSource(source);
		nativePlayer.start();
	}

	public void play() {
		if (!ready)
			return;
		if (nativePlayer == null)
			player.start();
		else if (nativePlayer.isCompleted())
			startNative();
		else
			nativePlayer.resume();
	}

	public void pause() {
		if (!ready)
			return;
		if (nativePlayer == null)
			player.pause();
		else if (!nativePlayer.isCompleted())
			nativePlayer.pause();
	}

	public void seek(int sec) {
		if (!ready)
			return;
		// Converts seconds to milliseconds, so 90 becomes 90000.
		if (nativePlayer == null)
			player.seekTo(sec * 1000);
		else if (!nativePlayer.isCompleted())
			nativePlayer.seek(sec * 1000);
	}

	public void stopAndRelease() {
		released = true;
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			// stop can throw in some player states. The exception is ignored so that release still
			// runs.
			try {
				player.stop();
			} catch (Exception x) {
			}
			player.release();
		}
		// A native player that has already completed is not stopped a second time.
		if (nativePlayer != null && !nativePlayer.isCompleted())
			nativePlayer.stop();
	}

	public String getDataSource() {
		return source;
	}

	public boolean isHardwareAccelerated() {
		return nativePlayer == null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		ready = true;
		if (listener != null)
			listener.onPlayerReady(mp.getVideoWidth(), mp.getVideoHeight());
		// Starts the once-a-second position loop, which only the MediaPlayer path uses.
		handler.post(positionUpdater);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (listener != null)
			listener.onPlaybackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w("vk", "MediaPlayer error " + what + ", " + extra);
		// IO and timeout errors map to -1, unsupported and malformed streams map to 1, and
		// everything else maps to 0.
		if (listener != null)
			listener.onError(extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT ? -1
					: extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_MALFORMED ? 1 : 0);
		// Returning true marks the error as handled, so MediaPlayer won't also call onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (listener != null)
			listener.onUpdateBuffered(percent);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (listener == null)
			return false;
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
			listener.onEndOfBuffer();
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
			listener.onPlaybackResumed();
		return false;
	}

	@Override
	public void nativePlayerReady(int width, int height) {
		// No position loop is started here, because the native player reports its position through
		// nativePlayerPositionUpdate.
		ready = true;
		if (listener != null)
			listener.onPlayerReady(width, height);
	}

	@Override
	public void nativePlayerError(int error) {
		if (listener != null && !released)
			listener.onError(error);
	}

	@Override
	public void nativePlayerBufferingUpdate(int percents) {
		if (listener != null)
			listener.onUpdateBuffered(percents);
	}

	@Override
	public void nativePlayerCompleted() {
		// a stop of stopAndRelease ends the stream too: that is no completion to tell
		if (listener != null && !released)
			listener.onPlaybackCompleted();
	}

	@Override
	public void nativePlayerPositionUpdate(int position) {
		if (listener != null)
			listener.onUpdatePlaybackPosition(position);
	}
}
