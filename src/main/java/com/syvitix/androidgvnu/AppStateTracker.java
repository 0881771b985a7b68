/*
 * Keeps the activity that is in front in a static field; it is set on resume and cleared on pause,
 * so null means none of the app's activities is in front.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;

/**
 * Knows which of the app's activities is in front, if any.
 */
public class AppStateTracker {
	public static Activity currentActivity;

	public static void onActivityPaused() {
		currentActivity = null;
	}

	public static void onActivityResumed(Activity act) {
		currentActivity = act;
	}
}
