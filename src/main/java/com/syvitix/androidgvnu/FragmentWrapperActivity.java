/*
 * Creates a fragment by name from the intent and puts it in the content area; if the name can't be
 * found or created, the activity finishes.
 */
package com.syvitix.androidgvnu;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Window;
import com.syvitix.androidgvnu.fragments.BackListener;

/**
 * Hosts one fragment of the fragments package, named by the extra "class", with the extra
 * "args" as its arguments. Back goes to the fragment first when it is a BackListener.
 */
public class FragmentWrapperActivity extends VKFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before super.onCreate sets up the window.
		if (getIntent().getBooleanExtra("overlaybar", false))
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		// After a restart, the fragment manager restores the fragment itself, so adding another
		// here would leave two.
		if (savedInstanceState != null)
			return;
		Fragment f;
		try {
			f = (Fragment) Class.forName("com.syvitix.androidgvnu.fragments." + getIntent().getStringExtra("class")).newInstance();
		} catch (ClassNotFoundException x) {
			// Screens of the larger program that this one doesn't hold.
			Log.i("vk", "Screen " + getIntent().getStringExtra("class") + " is not in this program");
			finish();
			return;
		} catch (Exception x) {
			Log.w("vk", x);
			finish();
			return;
		}
		f.setArguments(getIntent().getBundleExtra("args"));
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The fragment returns true when it has handled Back itself.
		if (f instanceof BackListener && ((BackListener) f).onBackPressed())
			return;
		super.onBackPressed();
	}
}
