package com.syvitix.androidgvnu.media.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

import com.syvitix.androidgvnu.StandIns;
import com.syvitix.androidgvnu.api.VoipInit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.ApiServer;

/**
 * The RTMP client against the RTMP stand-in that voip.init hands out: calls, a stream published
 * from the microphone and camera and played on the other side, and a server that goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class RTMPClientTest {
	ApiServer server;
	/** voip.init's answer: the server, the stream and the salt. */
	final String[] init = new String[3];

	/** Notes what the client is told. */
	static class Listener implements RTMPClient.RPCListener {
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

		public void onCommand(String cmd, Object[] args) {
			heard.add(cmd + Arrays.toString(args));
		}

		public void onInVideoStarted() {
			heard.add("video");
		}

		public void onConnectionSuddenlyClosed() {
			heard.add("closed");
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
		new VoipInit().setCallback(new VoipInit.Callback() {
			public void success(String serverURL, String streamID, String sessionSalt) {
				init[0] = serverURL;
				init[1] = streamID;
				init[2] = sessionSalt;
			}

			public void fail(int ecode, String emsg) {
			}
		}).execSync();
		// the microphone gives silence at its pace: 16 kHz, 16-bit, mono
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 32);
				} catch (InterruptedException x) {
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		server.stop();
	}

	/** Runs a call that waits for the server's answer, failing after 10 s (it would wait forever). */
	static <T> T answered(Callable<T> call) throws Exception {
		ExecutorService waiting = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		try {
			return waiting.submit(call).get(10, TimeUnit.SECONDS);
		} finally {
			waiting.shutdown();
		}
	}

	RTMPClient connect(Listener listener) throws Exception {
		RTMPClient client = new RTMPClient();
		client.setRPCListener(listener);
		return answered(() -> {
			client.connect(init[0], init[1], init[2]);
			return client;
		});
	}

	static int createStream(RTMPClient client) throws Exception {
		return answered(() -> ((Double) client.invoke("createStream", 0, 3, (Object) null)[1]).intValue());
	}

	@Test
	public void publishedStreamIsPlayedOnTheOtherSide() throws Exception {
		Listener callerHeard = new Listener(), calleeHeard = new Listener();
		RTMPClient caller = connect(callerHeard), callee = connect(calleeHeard);
		int out = createStream(caller), in = createStream(callee);
		assertEquals(1, out);
		answered(() -> {
			callee.play(init[1], in);
			return null;
		});
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(32, 24);
		params.set("preview-frame-rate-values", "15,30");
		camera.setParameters(params);
		caller.setCamera(camera);
		caller.publish(init[1], out);
		caller.send("mute", out, "mic");
		for (int i = 0; i < 4; i++) {
			shadowOf(camera).invokePreviewCallback(new byte[32 * 24 * 3 / 2]);
			Thread.sleep(80);
		}
		StandIns.await(() -> callee.ipcount >= 2 && calleeHeard.heard.contains("mute[mic]"));
		assertTrue(calleeHeard.heard.contains("video"));
		// each picture whole: the FLV video header byte and the camera's frame (read once: pictures may still come in)
		assertEquals(0, callee.ivpsize % (1 + 32 * 24 * 3 / 2));
		assertEquals("[]", callerHeard.heard.toString());
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		caller.disconnect();
		callee.disconnect();
		// the player gives the audio mode back when it stops
		StandIns.await(() -> audio.getMode() == AudioManager.MODE_NORMAL);
	}

	@Test
	public void nextCallConnectsAndHearsTheServerGo() throws Exception {
		RTMPClient caller = connect(new Listener());
		caller.publish(init[1], createStream(caller));
		caller.disconnect();
		// the publish raised the chunk size; a new connection starts from the protocol's own
		Listener heard = new Listener();
		RTMPClient next = connect(heard);
		assertEquals(1, createStream(next));
		// an answer with the command object alone leaves the connection up
		assertEquals(1, answered(() -> next.invoke("deleteStream", 0, 3, null, 1)).length);
		assertEquals(2, createStream(next));
		server.rtmp.stop();
		StandIns.await(() -> heard.heard.contains("closed"));
	}
}
