/*
 * Streams a video over HTTP and plays it through native decoding, drawing frames to a
 * SurfaceHolder and audio to an AudioTrack. run() on its own thread starts a download thread that
 * feeds bytes into the native input buffer, then blocks in doPlay until playback ends. Once
 * initFormat receives the stream format, it starts a render thread woken through frameReady, an
 * audio thread that drains a circular byte buffer filled by writeAudio, an fps timer and a
 * position reporter. Setting isCompleted at the end of run stops every loop. seekHTTP restarts the
 * download at a byte offset and waits on bufferLock until the new stream is ready.
 */
package com.syvitix.androidgvnu.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.view.SurfaceHolder;

import com.syvitix.androidgvnu.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Обертка для нативного плеера
 */
public class NativeVideoPlayer implements Runnable {
	/**
	 * Total byte length of the stream; taken only from the first connection, so later ranged
	 * requests do not overwrite it.
	 */
	private int contentLength;
	private SurfaceHolder holder;
	private Context context;
	private String file;
	private int width;
	private int height;
	private Bitmap bitmap;
	private URLConnection connection;
	private boolean useGL = false;
	public Callback callback;
	private boolean isMono;
	private int frameCounter;
	private int minAudioBufferSize = 0;
	private boolean needStopBuffering = false;

	/**
	 * Byte offset the current download started from, sent as a Range header when greater than
	 * zero.
	 */
	private int bufferingOffset = 0;
	private AudioTrack audioTrack;
	private float audioDelay = 0;
	private long lastDelayUpdate = 0;
	/**
	 * Read and write indices into the circular audio buffer; equal indices are treated as a fully
	 * wrapped buffer by the delay math.
	 */
	private int bufReadPos;
	private int bufWritePos;
	private byte[] buffer;

	private boolean buffering = false;
	/**
	 * Bytes downloaded since the last openInput; seekHTTP resets it to zero.
	 */
	private int bufsize;
	private boolean isCompleted = false;

	private int fps;
	private Object frameLock;
	/**
	 * Guards bufferSignal, which the download thread sets once the input buffer is ready, the old
	 * stream has stopped, or an error occurs.
	 */
	private Object bufferLock;
	private boolean bufferSignal = false;
	private Timer fpsTimer;
	/**
	 * Once per second, fps takes the number of frames drawn since the previous tick.
	 */
	private TimerTask fpsTimerTask = new TimerTask() {
		@Override
		public void run() {
			fps = frameCounter;
			frameCounter = 0;
		}
	};

	public interface Callback {
		public void nativePlayerReady(int width, int height);

		public void nativePlayerError(int error);

		public void nativePlayerBufferingUpdate(int percents);

		public void nativePlayerCompleted();

		public void nativePlayerPositionUpdate(int position);
	}

	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("vkplayer");
	}

	public NativeVideoPlayer(Context ctx) {
		this.context = ctx;
		this.frameLock = new Object();
		this.bufferLock = new Object();
	}

	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		// SDK levels above 9 use a 32-bit surface, matching the 4-bytes-per-pixel path in the
		// render thread.
		if (Integer.parseInt(Build.VERSION.SDK) > 9) {
			surfaceHolder.setFormat(PixelFormat.RGBA_8888);
		}
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

			public void surfaceCreated(SurfaceHolder holder) {
			}

			// Redraws the last decoded frame scaled to the new surface size, so a resize does not
			// leave the surface blank until the next frame.
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (bitmap != null) {
					Paint bpaint = new Paint();
					bpaint.setFilterBitmap(true);
					Canvas c = holder.lockCanvas();
					if (c != null) {
						Rect srcRect = new Rect(0, 0, NativeVideoPlayer.this.width, NativeVideoPlayer.this.height);
						c.drawBitmap(bitmap, srcRect, new Rect(0, 0, c.getWidth(), c.getHeight()), bpaint);
						holder.unlockCanvasAndPost(c);
					}
				}
			}
		});
	}

	public void setDataSource(String source) {
		file = source;
	}

	/**
	 * Runs run() on a new thread; the source must be set first, otherwise openInput fails and
	 * reports error -1.
	 */
	public void start() {
		new Thread(this).start();

	}

	private void startRenderThread() {
		new Thread(new Runnable() {
			public void run() {
				// Negative frame dimensions are reported as error 1 and the thread exits without
				// drawing.
				if (width < 0 || height < 0) {
					if (callback != null) {
						callback.nativePlayerError(1);
					}
					return;
				}
				try {
					int bpp;
					if (Integer.parseInt(Build.VERSION.SDK) > 9) {
						bpp = 4;
					} else {
						bpp = 2;
					}
					// Holds one frame of width*height*bpp bytes; for example, 640x360 at 4 bytes
					// per pixel needs 921,600 bytes.
					IntBuffer ibuf = ByteBuffer.allocateDirect(width * height * bpp).asIntBuffer();
					bitmap = Bitmap.createBitmap(width, height, bpp == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
					float scale = (float) context.getResources().getDisplayMetrics().heightPixels / height;
					Log.d("vk", "scale=" + scale);

					Paint bpaint = new Paint();
					bpaint.setFilterBitmap(true);
					Rect srcRect = new Rect(0, 0, width, height);
					Paint fpaint = new Paint();
					fpaint.setTextSize(15);
					fpaint.setColor(0xffff00ff);
					while (!isCompleted) {
						try {
							synchronized (frameLock) {
								// The isCompleted check keeps the thread from waiting after run
								// has already sent its final notifyAll.
								if (!isCompleted) frameLock.wait();
							}
						} catch (Exception x) {
						}
						if (holder == null || isCompleted) continue;

						Canvas c = holder.lockCanvas();
						if (c != null) {
							// Rewinding before the native fill and before the bitmap copy makes
							// both start at pixel 0.
							ibuf.rewind();
							renderToBuffer(ibuf, bpp);
							ibuf.rewind();
							bitmap.copyPixelsFromBuffer(ibuf);
							c.drawBitmap(bitmap, srcRect, new Rect(0, 0, c.getWidth(), c.getHeight()), bpaint);
							holder.unlockCanvasAndPost(c);
							// Counted only for frames actually posted, so fps reflects drawn
							// frames.
							frameCounter++;
						}
					}
				} catch (Exception x) {
					Log.w("vk", x);
					if (callback != null) {
						callback.nativePlayerError(1);
					}
				}
			}
		}).start();
	}

	private void frameReady() {
		synchronized (frameLock) {
			frameLock.notify();
		}
	}

	private void signalBufferLock() {
		synchronized (bufferLock) {
			bufferSignal = true;
			bufferLock.notify();
		}
	}

	/**
	 * Opens the connection on the calling thread and then reads the body on a separate download
	 * thread.
	 */
	private void openInput() {
		try {
			URL url = new URL(file);
			connection = url.openConnection();
			if (bufferingOffset > 0) {
				connection.setRequestProperty("Range", "bytes=" + bufferingOffset + "-");
			}
			connection.setUseCaches(false);
			connection.connect();
			new Thread(new Runnable() {
				public void run() {
					try {
						buffering = true;
						int prevReported = 0;
						InputStream is = connection.getInputStream();
						try {
							Log.d("vk", connection.getHeaderField("content-range"));
						} catch (Exception x) {
						}
						if (contentLength == 0) {
							contentLength = connection.getContentLength();
							setContentLength(contentLength);
						}
						// getRamSize returns kB, so the cap is 13% of RAM in bytes: 2,000,000 kB
						// gives 260,000 * 1024 = 266,240,000 bytes, or the content length if
						// smaller.
						initInputBuffer(Math.min(contentLength, (int)(getRamSize() * 0.13f) * 1024));
						// Wakes a seekHTTP caller waiting for the new input buffer.
						synchronized (bufferLock) {
							bufferSignal = true;
							bufferLock.notify();
						}
						byte[] buf = new byte[4096];
						while (true) {
							int count = is.read(buf);
							// needStopBuffering lets seekHTTP end this loop before the stream runs
							// out.
							if (count <= 0 || needStopBuffering) {
								break;
							}
							NativeVideoPlayer.this.writeInput(buf, count);
							bufsize += count;
							// Progress counts the seek offset too: an offset of 5,000,000 plus
							// 1,000,000 downloaded out of 12,000,000 gives 50.
							int percents = (int) (((float) (bufferingOffset + bufsize) / contentLength) * 100);
							if (percents != prevReported) {
								prevReported = percents;
								if (callback != null) {
									callback.nativePlayerBufferingUpdate(percents);
								}
							}
						}
						is.close();
						// Clears the flag and signals seekHTTP that the old stream has closed.
						if (needStopBuffering) {
							needStopBuffering = false;
							synchronized (bufferLock) {
								bufferSignal = true;
								bufferLock.notify();
							}
						}
					} catch (Exception x) {
						Log.w("VK_FFPlayer", x);
						// Errors also signal bufferLock, so a waiting seekHTTP is released.
						signalBufferLock();
						if (callback != null) {
							callback.nativePlayerError(-1);
						}
					}
					buffering = false;
				}
			}).start();
		} catch (Exception x) {
			Log.w("VK_FFPlayer", x);
			signalBufferLock();
			if (callback != null) {
				callback.nativePlayerError(-1);
			}
		}
	}

	private void initFormat(int rate, int channels, int width, int height) {
		Log.d("VK_FFPlayer", "initaudio " + rate);
		this.width = width;
		this.height = height;
		startRenderThread();
		// The minimum buffer is scaled by 1.5; minAudioBufferSize is stored before the 2048
		// fallback, so it keeps a zero or negative result.
		int bufsize = AudioTrack.getMinBufferSize(rate, channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		bufsize *= 1.5;
		minAudioBufferSize = bufsize;
		if (bufsize <= 0) {
			bufsize = 2048;
		}
		try {
			Log.d("VK_FFPlayer", "bufsize=" + bufsize);
			// The ring holds 50 chunks of bufsize bytes.
			buffer = new byte[bufsize * 50];
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
			audioTrack.play();
		} catch (Exception x) {
			if (audioTrack != null) {
				try {
					audioTrack.stop();
					audioTrack.release();
				} catch (Exception x2) {
				}
			}
			if (callback != null) {
				callback.nativePlayerError(1);
			}
			return;
		}
		// Each wakeup writes exactly this many bytes to the AudioTrack.
		final int bufferBytes = bufsize;
		new Thread(new Runnable() {
			public void run() {
				byte[] b = new byte[bufferBytes];
				try {
					while (!isCompleted) {
						try {
							synchronized (audioTrack) {
								if (!isCompleted) audioTrack.wait();
							}
						} catch (Exception x) {
						}
						if (isCompleted) break;
						if (bufWritePos > bufReadPos) {
							// Delay is the unread bytes plus one chunk, over rate*2*channels bytes
							// per second. At 44100 Hz mono, 44100 unread bytes give about 0.5 s.
							audioDelay = (float) (bufWritePos - bufReadPos + bufferBytes) / (rate * 2 * channels);
						} else {
							// Wrapped case: unread bytes run from bufReadPos to the end of the
							// ring and then from 0 to bufWritePos.
							audioDelay = (float) (buffer.length - bufReadPos + bufWritePos + bufferBytes) / (rate * 2 * channels);
						}
						// Drop stale audio when playback lags too far behind
						if (audioDelay > 0.7) {
							// Moves the reader to one chunk behind the writer, wrapping negative
							// indices to the end of the ring.
							bufReadPos = bufWritePos - bufferBytes;
							if (bufReadPos < 0) {
								bufReadPos += buffer.length;
							}
						}
						// At most every 10 seconds, sends the audio delay to native code in
						// frames: at 25 fps, a delay of 0.4 s gives 10 frames.
						if (System.currentTimeMillis() - lastDelayUpdate > 10000) {
							if ((int) (fps * audioDelay) > 0) {
								setDelay((int) (fps * audioDelay));
								lastDelayUpdate = System.currentTimeMillis();
							}
						}
						// The copy is contiguous unless the chunk crosses the end of the ring, in
						// which case the remainder comes from index 0.
						if (bufReadPos + bufferBytes < buffer.length) {
							System.arraycopy(buffer, bufReadPos, b, 0, bufferBytes);
							bufReadPos += bufferBytes;
						} else {
							int r1 = buffer.length - bufReadPos;
							int r2 = bufferBytes-r1;
							System.arraycopy(buffer, bufReadPos, b, 0, r1);
							System.arraycopy(buffer, 0, b, r1, r2);
							bufReadPos = r2;
						}
						audioTrack.write(b, 0, bufferBytes);
					}
				} catch (Exception x) {
				}
				try {
					audioTrack.stop();
					audioTrack.release();
				} catch (Exception x) {

				}
			}
		}).start();
		// Ready is reported only after the render and audio threads have started.
		if (callback != null) {
			callback.nativePlayerReady(width, height);
		}
		// The timer is created once per player, even if initFormat runs again.
		if (fpsTimer == null) {
			fpsTimer = new Timer(true);
			fpsTimer.schedule(fpsTimerTask, 1000, 1000);
		}
		startUpdatingPosition();
	}


	/**
	 * Copies incoming PCM into the ring with wraparound; it requires initFormat to have created
	 * buffer and audioTrack.
	 */
	protected void writeAudio(byte[] data, int size) {
		if (bufWritePos + size < buffer.length) {
			System.arraycopy(data, 0, buffer, bufWritePos, size);
			bufWritePos += size;
		} else {
			int r1 = buffer.length - bufWritePos;
			int r2 = size-r1;
			System.arraycopy(data, 0, buffer, bufWritePos, r1);
			System.arraycopy(data, r1, buffer, 0, r2);
			bufWritePos = r2;
		}
		// Wakes the audio thread only once more than minAudioBufferSize unread bytes are buffered.
		if ((bufWritePos > bufReadPos && bufWritePos - bufReadPos > minAudioBufferSize) ||
				(bufWritePos <= bufReadPos && bufWritePos + buffer.length - bufReadPos > minAudioBufferSize)) {
			synchronized (audioTrack) {
				audioTrack.notify();
			}
		}
	}


	private int getBufferedSize() {
		return bufsize;
	}


	private native void renderFrame();

	private native void renderToBuffer(IntBuffer buf, int bpp);

	private native void doPlay(String source, int openGL, boolean performSetup);

	private native void surfaceResized(int width, int height);

	private native void initInputBuffer(int contentLength);

	private native void writeInput(byte[] data, int length);

	private native void setContentLength(int contentLength);

	public native void stop();

	private void startUpdatingPosition() {
		new Thread(new Runnable() {
			public void run() {
				while (!isCompleted) {
					if (callback != null && isPlaying()) {
						callback.nativePlayerPositionUpdate((int) getPosition());
					}
					try {
						Thread.sleep(1000);
					} catch (Exception x) {
					}
				}
			}
		}).start();
	}

	public native boolean isPlaying();

	/**
	 * Needs audioTrack from initFormat; the AudioTrack and the native decoder are paused together.
	 */
	public void pause() {
		audioTrack.pause();
		nativePause();
	}

	public void resume() {
		audioTrack.play();
		nativeResume();
	}

	private native void nativePause();

	private native void nativeResume();

	public native double getPosition();

	public native void setDelay(int frames);

	public native void seek(int ms);


	// /proc/meminfo system file

	private int getRamSize() {
		// Parses the first line of /proc/meminfo: "MemTotal:  2000000 kB" splits to "2000000",
		// which is returned in kB; on an IOException it returns 1000.
		RandomAccessFile reader;
		String load;
		int kilo = 1000;
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			load = reader.readLine();

			String[] kiloTrim = load.split(" kB");
			String[] readableKB = kiloTrim[0].split(" ");

			kilo = Integer.parseInt(readableKB[readableKB.length - 1]);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return kilo;
	}

	public void run() {
		try {

			isCompleted = false;
			openInput();
			// doPlay blocks until playback finishes; the second argument is 1 on SDK levels above
			// 9 and 0 otherwise.
			doPlay(file, Integer.parseInt(Build.VERSION.SDK) <= 9 ? 0 : 1, false);
			Log.i("VK_FFplayer", "Completed!!!");

			if (callback != null) {
				callback.nativePlayerCompleted();
			}

			// Setting the flag before notifyAll lets the woken render and audio threads see it and
			// leave their loops.
			isCompleted = true;
			if (fpsTimer != null)
				fpsTimer.cancel();
			synchronized (frameLock) {
				frameLock.notifyAll();
			}
			synchronized (audioTrack) {
				audioTrack.notifyAll();
			}
			audioTrack.stop();
			audioTrack.release();
		} catch (Exception e) {}
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	/**
	 * position is a byte offset; values outside 0 to contentLength are ignored.
	 */
	private void seekHTTP(int position) {
		Log.i("vk", "SEEK HTTP -> " + position);
		if (position < contentLength && position >= 0) {
			// An active download is told to stop, and the call blocks until that thread signals it
			// has closed or failed.
			if (buffering) {
				synchronized (this.bufferLock) {
					bufferSignal = false;
				}
				needStopBuffering = true;

				synchronized (this.bufferLock) {
					try {
						while (!bufferSignal) {
							this.bufferLock.wait();
						}
					} catch (Exception e) {

					}
				}
			}

			// Restarts from the new offset, then blocks until the new download has set up its
			// input buffer or reported an error.
			this.bufferingOffset = position;
			bufsize = 0;
			synchronized (this.bufferLock) {
				bufferSignal = false;
			}
			openInput();

			synchronized (this.bufferLock) {
				try {
					while (!bufferSignal) {
						this.bufferLock.wait();
					}
				} catch (Exception e) {

				}
			}
		}
	}
}
