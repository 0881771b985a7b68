/*
 * Adds up layout offsets while walking up from the view to the ancestor.
 */
package com.syvitix.androidgvnu;

import android.graphics.Point;
import android.view.View;

public class ViewUtils {
	/**
	 * Where the view shows inside the ancestor: its offsets and its parents' up to the ancestor,
	 * less the parents' scrolling.
	 */
	public static Point getViewOffset(View v, View ancestor) {
		Point p = new Point();
		while (v != null && v != ancestor) {
			p.x += v.getLeft();
			p.y += v.getTop();
			// Stops at a parent that isn't a View, so an ancestor off the chain gives the offset
			// within the window's root.
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
			if (v != null) {
				p.x -= v.getScrollX();
				p.y -= v.getScrollY();
			}
		}
		return p;
	}
}
