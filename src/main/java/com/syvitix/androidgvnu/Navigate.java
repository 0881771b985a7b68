/*
 * Starts one host activity for any screen. The host gets the fragment's class name, its arguments
 * and the overlay choice as extras, and the caller may swap the window transition right after the
 * start.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens a screen of the fragments package by its class name, in a FragmentWrapperActivity (the
 * photo viewer in PhotoViewerActivity).
 */
public class Navigate {
	public static void to(String fragmentName, Bundle args, Activity act) {
		// The short form uses no overlay and keeps the default transition.
		to(fragmentName, args, act, false, -1, -1);
	}

	/**
	 * overlayBar lays the fragment under the action bar; the animations apply unless -1.
	 */
	public static void to(String fragmentName, Bundle args, Activity act, boolean overlayBar, int enterAnim, int exitAnim) {
		// the photo viewer has a host of its own, which waits for the viewer's way out
		Intent intent = new Intent(act, "PhotoViewerFragment".equals(fragmentName) ? PhotoViewerActivity.class : FragmentWrapperActivity.class);
		// The extra names "class", "args" and "overlaybar" are the host's contract; renaming one
		// here breaks every screen it opens.
		intent.putExtra("class", fragmentName);
		intent.putExtra("args", args);
		intent.putExtra("overlaybar", overlayBar);
		act.startActivity(intent);
		// overridePendingTransition must follow startActivity directly to affect this start.
		// exitAnim is used only when enterAnim is set.
		if (enterAnim != -1)
			act.overridePendingTransition(enterAnim, exitAnim);
	}
}
