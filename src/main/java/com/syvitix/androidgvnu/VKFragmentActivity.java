/*
 * Base for the app's fragment activities. It gives them a transparent window background and an Up
 * arrow that acts as Back, and reports each pause and resume to AppStateTracker.
 */
package com.syvitix.androidgvnu;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class VKFragmentActivity extends SherlockFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the theme's window background for every subclass.
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		// Up arrow is shown only when another activity sits below this one in the task.
		if(!isTaskRoot() && getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up acts exactly like Back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
	        // Other items go through the normal handling of the base class and its subclasses.
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Every subclass reports pause and resume to AppStateTracker, so overrides must call
		// super.
		AppStateTracker.onActivityPaused();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppStateTracker.onActivityResumed(this);
	}
}
