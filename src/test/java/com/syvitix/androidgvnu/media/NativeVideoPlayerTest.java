/*
 * Plays an ".flv" file served by ApiServer through NativeVideoPlayer's public calls and records
 * what comes out. play supplies a surface holder whose canvas counts drawn bitmaps and samples
 * their top-left pixel, and a callback that logs events to a synchronized list. The speaker
 * listener on ShadowAudioTrack collects the written PCM bytes and their format. Tests then assert
 * on the order of events, on frames, pixels and samples, on pause and seek behaviour, and on every
 * playback thread ending once playback ends.
 */
package com.syvitix.androidgvnu.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.syvitix.androidgvnu.StandIns;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.ApiServer;

/**
 * ".flv" playback through NativeVideoPlayer's public calls (the video screen's PlayerWrapper plays it
 * in VideoTest), over the native stand-ins, from the API stand-in's sample.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoPlayerTest {
	ApiServer server;
	/**
	 * The player calls back from its own threads while the test thread reads, hence the
	 * synchronized list.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	final ByteArrayOutputStream audio = new ByteArrayOutputStream();
	String audioFormat;
	int frames, pixel;

	/**
	 * ShadowAudioTrack listeners are static, so this one is added in setUp and removed in
	 * tearDown; otherwise it would keep writing into a finished test.
	 */
	final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			// Overwritten on each write, so it holds the format of the last buffer written.
			audioFormat = format.getSampleRate() + " Hz, " + format.getChannelCount() + " channel";
			audio.write(data, 0, data.length);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		server.stop();
	}

	/** Starts the file on a surface that notes the pictures drawn, with a callback that notes the events. */
	NativeVideoPlayer play(String file) {
		NativeVideoPlayer player = new NativeVideoPlayer(RuntimeEnvironment.getApplication());
		final Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				frames++;
				pixel = bitmap.getPixel(0, 0);
			}
		};
		player.setSurfaceHolder(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		});
		player.callback = new NativeVideoPlayer.Callback() {
			public void nativePlayerReady(int width, int height) {
				events.add("ready " + width + "x" + height);
			}

			public void nativePlayerError(int error) {
				events.add("error " + error);
			}

			public void nativePlayerBufferingUpdate(int percents) {
			}

			public void nativePlayerCompleted() {
				events.add("completed");
			}

			public void nativePlayerPositionUpdate(int position) {
				events.add("position " + position);
			}
		};
		// The source is set before start, as start plays whatever was set.
		player.setDataSource(server.url() + "files/" + file);
		player.start();
		return player;
	}

	@Test
	public void playsToItsEnd() throws Exception {
		// A snapshot of the threads alive before playback, so playbackThreads reports only the
		// threads that playback started.
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		final NativeVideoPlayer player = play("sample.flv");
		StandIns.await(() -> player.isCompleted());
		// ready first and completed last; between them the once-a-second reports, rising past 0 s (each comes
		// just before or after a tag's time, the first may come before the start), and the last tag, 2.8 s, played
		String reports = events.toString();
		// The first pattern fixes the order: ready first, then whole-second position reports that
		// never go back, then completed last. The second pattern requires at least one report past
		// 0 s.
		assertTrue(reports, reports.matches("\\[ready 32x24(, position 0)*(, position 1)*(, position 2)*, completed\\]")
				&& reports.matches(".*position [12].*"));
		// getPosition is in seconds, while seek takes milliseconds.
		assertEquals(2.8, player.getPosition(), 0);
		// the white pictures of the stream, and its square wave on a track of the stream's format
		assertTrue(frames >= 10);
		assertEquals(Color.WHITE, pixel);
		assertEquals("11025 Hz, 1 channel", audioFormat);
		byte[] pcm = audio.toByteArray();
		// More than 11025 bytes means more than 5512 16-bit mono samples, which is about half a
		// second at 11025 Hz.
		assertTrue(pcm.length > 11025);
		// A little-endian 16-bit sample: the low byte is masked with 0xff so its sign doesn't
		// spread into the high bits. Sample 0 is +8000 and sample 12 (bytes 24 and 25) is -8000,
		// so the wave has flipped by then.
		assertEquals(8000, (short) (pcm[0] & 0xff | pcm[1] << 8));
		assertEquals(-8000, (short) (pcm[24] & 0xff | pcm[25] << 8));
		// the threads that the playback started end with it
		StandIns.await(() -> playbackThreads(started).isEmpty());
	}

	/** The live threads, not among those given, that run the player's code or a Timer. */
	static List<String> playbackThreads(Set<Thread> before) {
		List<String> left = new ArrayList<String>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : e.getValue())
				if (!before.contains(e.getKey()) && (f.getClassName().startsWith(NativeVideoPlayer.class.getName()) || f.getClassName().equals("java.util.TimerThread"))) {
					left.add(e.getKey().getName());
					// One matching frame is enough; stopping here keeps a thread from being listed
					// once for every matching frame.
					break;
				}
		return left;
	}

	@Test
	public void pausesSeeksAndStops() throws Exception {
		final NativeVideoPlayer player = play("sample.flv");
		// Waits until 0.4 s has actually played, so that the pause below freezes a position past
		// the start.
		StandIns.await(() -> events.contains("ready 32x24") && player.getPosition() >= 0.4);
		player.pause();
		double at = player.getPosition();
		Thread.sleep(500);
		assertFalse(player.isPlaying());
		// Half a second after pause the position has not moved at all, which the zero tolerance
		// enforces.
		assertEquals(at, player.getPosition(), 0);
		player.resume();
		StandIns.await(() -> player.isPlaying());
		// 2400 ms, which later reads back as at least 2.4 s.
		player.seek(2400);
		StandIns.await(() -> player.getPosition() >= 2.4);
		player.seek(0);
		StandIns.await(() -> player.getPosition() < 1);
		// stop ends playback before the file's end, and still reports completed as the last event.
		player.stop();
		StandIns.await(() -> player.isCompleted());
		assertEquals("completed", events.get(events.size() - 1));
	}

	@Test
	public void missingFileIsAnError() throws Exception {
		final NativeVideoPlayer player = play("missing.flv");
		// A missing file gives error -1 and no ready and no position reports.
		StandIns.await(() -> events.contains("error -1"));
		// the player waits for its stream until it is stopped
		assertFalse(player.isCompleted());
		player.stop();
		StandIns.await(() -> player.isCompleted());
		// Exactly these two events: nothing is reported between the error and the stop.
		assertEquals("[error -1, completed]", events.toString());
	}
}
