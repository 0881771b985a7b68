/*
 * Draws an extra copy of the current section's title row over the top of the list, after the
 * children are drawn. The title view comes from the unwrapped MultiSectionAdapter and is recycled
 * in the pinned field from frame to frame.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * RefreshableListView for a MultiSectionAdapter: the title of the section at the top stays pinned
 * there, pushed up by the next section's title.
 */
public class PinnedHeaderListView extends RefreshableListView {
	private View pinned;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	@Override
	public void dispatchDraw(Canvas c) {
		super.dispatchDraw(c);
		ListAdapter a = getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (!(a instanceof MultiSectionAdapter) || first < 0 || first >= a.getCount() || getChildCount() == 0)
			return;
		MultiSectionAdapter adapter = (MultiSectionAdapter) a;
		int[] s = adapter.resolveIndex(first);
		if (!adapter.isSectionHeaderVisible(s[0]))
			return;
		// When s[1] is -1 the first visible row is used itself; otherwise the row s[1] + 1 above
		// it is used, e.g. first 7 and s[1] 2 give row 4.
		pinned = adapter.getView(s[1] == -1 ? first : first - s[1] - 1, pinned, this);
		pinned.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinned.layout(0, 0, pinned.getMeasuredWidth(), pinned.getMeasuredHeight());
		int top = 0;
		if (getChildCount() > 1 && first + 1 < a.getCount() && a.getItemViewType(first + 1) == 1)
			top = Math.min(0, getChildAt(1).getTop() - pinned.getMeasuredHeight());
		c.save();
		c.translate(getPaddingLeft(), top);
		pinned.draw(c);
		c.restore();
	}
}
