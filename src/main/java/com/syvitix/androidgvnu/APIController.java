/*
 * Holds the threads that API work runs on and the address that requests go to. Work given to
 * runInApi runs one task at a time, in the order it was queued, on a single thread. Work given to
 * runInBg goes to a cached pool that starts new threads as needed, so those tasks wait neither for
 * each other nor for the API queue.
 */
package com.syvitix.androidgvnu;

import android.os.Build;
import android.preference.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads the API work runs on: one for the requests, a pool for other background work.
 */
public class APIController {
	/**
	 * The User-Agent of the app's own HTTP clients (the uploads).
	 */
	public static final String USER_AGENT = "SocialAndroid/1.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	/**
	 * Logs each API call's method and answer, and each file an upload sends.
	 */
	public static boolean API_DEBUG = false;
	/**
	 * One thread, so a slow API call delays every call queued after it.
	 */
	private static final ExecutorService apiThread = Executors.newSingleThreadExecutor();
	private static final ExecutorService bgThreads = Executors.newCachedThreadPool();

	/**
	 * The server's address, from the setting "api_server".
	 */
	public static String getServer() {
		// The setting is read on every call, so a changed server applies to the next request; the
		// app's string resource is used while the setting is unset.
		return PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getString("api_server", VKApplication.context.getString(R.string.api_server));
	}

	public static void runInApi(Runnable r) {
		apiThread.execute(r);
	}

	public static void runInBg(Runnable r) {
		bgThreads.execute(r);
	}
}
