/*
 * Shared setup and waiting for the Robolectric tests. start registers an empty media store, builds
 * an ApiServer and writes its URL into the app's api_server preference; signIn signs a seed user
 * in through Auth. await runs the main looper together with the real clock until a condition
 * holds, and awaitAlert uses it to wait for a dialog. start has to be called before signIn,
 * because the sign-in request goes to whatever api_server names.
 */
package com.syvitix.androidgvnu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;
import standin.MediaStoreProvider;

/**
 * Starts the API stand-in, points the app's setting at it, and waits for the app's work.
 */
public class StandIns {
	/**
	 * Every call builds a new server, which the caller has to stop.
	 */
	public static ApiServer start() throws Exception {
		// the device's media store, empty
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ApiServer server = new ApiServer();
		// commit rather than apply, so the address is stored before any request reads it.
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", server.url()).commit();
		return server;
	}

	/** Signs a seed user in through Auth, as LoginActivity does. */
	public static void signIn(String login, String pass) throws Exception {
		// -1 means no answer yet; any code that authDone passes ends the wait, and the code is not
		// checked here.
		final int[] result = {-1};
		Auth.authorizeAsync(login, pass, new Auth.AuthResultReceiver() {
			@Override
			public void authDone(int r, java.util.HashMap<String, String> extra) {
				result[0] = r;
			}
		});
		await(() -> result[0] != -1);
	}

	/** Waits for an alert dialog other than a progress dialog. */
	public static AlertDialog awaitAlert() throws Exception {
		// A ProgressDialog is also an AlertDialog, so without this check a loading dialog could be
		// returned in place of the one the test wants.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the UI thread's queue, its clock going with real time, until the condition holds (10 s at most). */
	public static void await(Callable<Boolean> done) throws Exception {
		// The deadline is measured on the wall clock: 10000 ms from now.
		long end = System.currentTimeMillis() + 10000;
		// the queue runs before each check, so what other threads posted meanwhile is in place when the condition is read
		do {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// The sleep lets the app's background threads run; idleFor then moves the looper's
			// clock forward by the same 10 ms, so delayed posts come due at about real time.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		} while (!done.call());
		// Once the condition holds, whatever is still queued is run, so the caller sees the last
		// step's effects in place.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
