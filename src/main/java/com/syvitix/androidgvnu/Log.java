/*
 * Passes each level's call straight to android.util.Log with the same arguments, so the app logs
 * through one class.
 */
package com.syvitix.androidgvnu;

/**
 * The app's log: a thin wrapper over android.util.Log.
 */
public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, Throwable x) {
		android.util.Log.w(tag, x);
	}

	public static void w(String tag, String msg, Throwable x) {
		android.util.Log.w(tag, msg, x);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable x) {
		android.util.Log.e(tag, msg, x);
	}
}
