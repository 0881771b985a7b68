/*
 * Checks that APIRequest delivers a server answer or error to its handler on the right thread and
 * that a cancelled or unreachable request reports correctly. The recorder handler appends two
 * entries per callback, the current Looper and then the result, so got.size() == 2 means exactly
 * one callback ran. StandIns.start() in setUp and server.stop() in tearDown bracket every test.
 */
package com.syvitix.androidgvnu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class APIRequestTest {
	ApiServer server;
	/**
	 * Shared by both callbacks: even indexes hold the calling thread's Looper, odd indexes hold a
	 * JSONObject on success or "code message" on failure.
	 */
	final List<Object> got = new ArrayList<Object>();

	APIRequest.APIHandler recorder = new APIRequest.APIHandler() {
		@Override
		public void success(JSONObject root) {
			got.add(Looper.myLooper());
			got.add(root);
		}

		@Override
		public void fail(int errorCode, String errorMsg) {
			got.add(Looper.myLooper());
			got.add(errorCode + " " + errorMsg);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void handlerGetsAnswerOrErrorOnTheChosenThread() throws Exception {
		// no session: the server refuses, and exec(Context) answers on the UI thread
		new APIRequest("auth.restore").param("phone", "+15550001").handler(recorder).exec(RuntimeEnvironment.getApplication());
		StandIns.await(() -> got.size() == 2);
		assertSame(Looper.getMainLooper(), got.get(0));
		assertTrue(((JSONObject) got.get(1)).getJSONObject("response").has("sid"));
		got.clear();
		StandIns.signIn("anna@example.com", "anna-pass");
		// exec() without a Context answers off the main Looper, unlike exec(Context) above.
		new APIRequest("no.such").handler(recorder).exec();
		StandIns.await(() -> got.size() == 2);
		assertNotSame(Looper.getMainLooper(), got.get(0));
		assertEquals("3 Unknown method passed", got.get(1));
	}

	@Test
	public void networkFailureIsMinusOneAndCancelledCallsNothing() throws Exception {
		APIRequest cancelled = new APIRequest("auth.restore").param("phone", "+15550001").handler(recorder);
		cancelled.cancel();
		// A cancelled request returns false from execSync and calls neither success nor fail, so
		// got stays empty.
		assertTrue(!cancelled.execSync() && got.isEmpty());
		server.stop();
		assertFalse(new APIRequest("auth.restore").handler(recorder).execSync());
		// With the server stopped, fail gets code -1 and an empty message, so the string is "-1 "
		// with a trailing space; index 1 because index 0 holds the Looper.
		assertEquals("-1 ", got.get(1));
	}
}
