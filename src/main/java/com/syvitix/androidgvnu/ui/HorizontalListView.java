/*
 * A ListView whose only change is a -90 degree turn set in its constructor.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.widget.ListView;

/**
 * A list turned a quarter to the left: its first row is at the left and it scrolls sideways. Its
 * rows are turned too, so their content must be turned back (PhotoFeedView does), and its host
 * lays it out as a square.
 */
public class HorizontalListView extends ListView {
	public HorizontalListView(Context context) {
		super(context);
		// The turn is about the view's centre, so a square keeps its footprint.
		setRotation(-90);
	}
}
