/*
 * Shows a centered spinner sized through Global.scale as a list footer; setVisible hides the
 * spinner, while the frame itself stays attached to the list.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syvitix.androidgvnu.Global;

/**
 * A list footer with a spinner, shown while more rows may come.
 */
public class LoadMoreFooterView extends FrameLayout {
	private ProgressBar progress;

	public LoadMoreFooterView(Context context) {
		super(context);
		progress = new ProgressBar(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30), Gravity.CENTER);
		// The margins keep the spinner clear of the rows and the list edge, adding
		// Global.scale(10) above and below.
		lp.topMargin = lp.bottomMargin = Global.scale(10);
		addView(progress, lp);
	}

	public void setVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden spinner and its margins take up no height.
		progress.setVisibility(visible ? VISIBLE : GONE);
	}
}
