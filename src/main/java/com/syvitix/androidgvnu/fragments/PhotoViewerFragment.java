package com.syvitix.androidgvnu.fragments;

import android.graphics.Bitmap;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The photo viewer (args: list, position, orientation, feed_entry, bg_color). Here it holds only
 * what the screens that open it hand over: the thumbnail of the tapped photo, shown while the
 * photo loads.
 */
public class PhotoViewerFragment extends SherlockFragment {
	public static Bitmap sharedThumb;
}
