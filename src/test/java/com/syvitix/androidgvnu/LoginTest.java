/*
 * Covers sign-in through LoginActivity, the validation page and RestoreActivity against an
 * ApiServer started for each test. Tests fill the fields, press the button, and wait through
 * StandIns.await for the activity to finish or for an alert to appear. Global.uid tells who is
 * signed in, with 0 for nobody. Because Robolectric only records started intents, the tests build
 * each next activity from the recorded intent and pass results back themselves with receiveResult.
 */
package com.syvitix.androidgvnu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	ApiServer server;
	/**
	 * Kept so signInStoresTheUser can return the login result to this launcher with the same
	 * intent it started.
	 */
	MainActivity main;
	Intent login;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The launcher sends a new user to LoginActivity and returns its activity. */
	private LoginActivity openLogin() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login = shadowOf(main).getNextStartedActivity();
		// With nobody signed in, the first activity the launcher starts must be LoginActivity.
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
	}

	/**
	 * Sets both fields and clicks the button; whether a request goes out is up to LoginActivity.
	 */
	private void type(LoginActivity act, String login, String pass) {
		((EditText) act.findViewById(R.id.auth_login)).setText(login);
		((EditText) act.findViewById(R.id.auth_pass)).setText(pass);
		act.findViewById(R.id.auth_btn).performClick();
	}

	@Test
	public void signInStoresTheUser() throws Exception {
		final LoginActivity act = openLogin();
		type(act, "anna@example.com", "anna-pass");
		StandIns.await(() -> act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(1, Global.uid);
		// Delivers the result to the launcher's onActivityResult; after an OK result the launcher
		// must stay open.
		shadowOf(main).receiveResult(login, shadowOf(act).getResultCode(), null);
		assertFalse(main.isFinishing());
		// the next start is signed in: the launcher stays on its sections
		Global.uid = 0;
		// Zeroing uid and calling the application's onCreate again stands for a new start. uid
		// coming back as 1 shows the sign-in was saved, not only held in memory.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(1, Global.uid);
		// A signed-in launcher starts nothing, so getNextStartedActivity returns null.
		assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		final LoginActivity act = openLogin();
		type(act, "anna@example.com", "nope");
		AlertDialog d = StandIns.awaitAlert();
		String msg = shadowOf(d).getMessage().toString();
		// The alert's message starts with the auth_error string and carries the server's text
		// after it.
		assertTrue(msg, msg.startsWith(act.getString(R.string.auth_error)));
		assertTrue(msg, msg.contains("Username or password is incorrect"));
		// The button must be enabled again after the failure so the user can retry.
		assertTrue(act.findViewById(R.id.auth_btn).isEnabled());
		assertEquals(0, Global.uid);
	}

	@Test
	public void emptyFieldSendsNothing() throws Exception {
		LoginActivity act = openLogin();
		type(act, "anna@example.com", "");
		assertTrue(act.findViewById(R.id.auth_btn).isEnabled());
		// Relies on Robolectric clearing its latest dialog between tests.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertFalse(act.isFinishing());
	}

	@Test
	public void unconfirmedAccountSignsInThroughValidationPage() throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		type(login.get(), "vera@example.com", "vera-pass");
		// peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
		// still returns it.
		StandIns.await(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
		Intent open = shadowOf(login.get()).getNextStartedActivity();
		ValidationActivity val = Robolectric.buildActivity(ValidationActivity.class, open).setup().get();
		WebView web = (WebView) ((ViewGroup) val.findViewById(android.R.id.content)).getChildAt(0);
		// the page the WebView loads redirects to the session
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Robolectric's WebView loads nothing, so the test fetches the loaded URL itself with
		// redirects off. It then hands the Location target to the WebViewClient's onPageStarted,
		// as a real WebView would on that navigation.
		conn.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().onPageStarted(web, conn.getHeaderField("Location"), null);
		assertEquals(Activity.RESULT_OK, shadowOf(val).getResultCode());
		// The validation result intent is passed back to LoginActivity, which must finish with uid
		// 9.
		shadowOf(login.get()).receiveResult(open, Activity.RESULT_OK, shadowOf(val).getResultIntent());
		StandIns.await(() -> login.get().isFinishing());
		assertEquals(9, Global.uid);
	}

	@Test
	public void restoreSendsThePhone() throws Exception {
		RestoreActivity act = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		((EditText) act.findViewById(R.id.restore_phone)).setText("+10000000");
		act.findViewById(R.id.restore_btn).performClick();
		assertTrue(shadowOf(StandIns.awaitAlert()).getMessage().toString().contains("phone"));
		((EditText) act.findViewById(R.id.restore_phone)).setText("+15550001");
		act.findViewById(R.id.restore_btn).performClick();
		StandIns.await(() -> act.isFinishing());
		// The second number succeeds with result code 1, which is Activity.RESULT_FIRST_USER, not
		// RESULT_OK (-1). The first number only brings an alert that mentions the phone.
		assertEquals(1, shadowOf(act).getResultCode());
	}
}
