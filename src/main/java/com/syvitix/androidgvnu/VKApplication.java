/*
 * Runs once when the process starts, before any activity. It keeps the application context in a
 * static field, stores the screen density and size classes in Global, and restores the saved
 * session into Auth.
 */
package com.syvitix.androidgvnu;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VKApplication extends Application {
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		Global.displayDensity = getResources().getDisplayMetrics().density;
		// Thresholds are 600dp and 480dp, so a 600dp device is both a tablet and maybeTablet.
		Global.isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		Global.maybeTablet = getResources().getConfiguration().smallestScreenWidthDp >= 480;
		// The user signed in last time stays signed in.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing keys give a null token and secret and uid 0.
		Auth.setData(prefs.getString("access_token", null), prefs.getString("secret", null), prefs.getInt("uid", 0), false);
	}
}
