/*
 * An action-bar activity that closes itself as soon as it is created, showing nothing.
 */
package com.syvitix.androidgvnu;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class TestActivity extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
