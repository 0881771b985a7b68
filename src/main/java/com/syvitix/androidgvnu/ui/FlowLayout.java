/*
 * onMeasure and onLayout share one pass, place, which walks the visible children in order with an
 * x/y cursor; measuring keeps only the height. The width is taken from the spec as is. Children
 * must carry FlowLayout.LayoutParams, which checkLayoutParams requires and generateLayoutParams
 * supplies.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right: a child that doesn't fit starts a new row, and so
 * does the child after one whose params say breakAfter. Each child keeps its params' spacing to
 * its right and below it. A floating child stands at the left of the rows that follow it, which
 * start at its right until they pass its bottom.
 */
public class FlowLayout extends ViewGroup {
	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int horizontalSpacing, verticalSpacing;
		public boolean breakAfter, floating;

		public LayoutParams() {
			this(0, 0);
		}

		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}
	}

	/**
	 * Called before a new set of children comes in; the layout keeps nothing of the old ones, so it
	 * only lays out again.
	 */
	public void resetParams() {
		requestLayout();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Foreign params keep only width and height; spacing starts at 0 and both flags at false.
		LayoutParams lp = new LayoutParams(0, 0);
		lp.width = p.width;
		lp.height = p.height;
		return lp;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i).getVisibility() != GONE)
				measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		// The height is what the children take, adjusted to the height spec by resolveSize.
		setMeasuredDimension(width, resolveSize(place(width, false), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l, true);
	}

	/**
	 * Places the children (or only works out where) and returns the height they take.
	 */
	private int place(int width, boolean layout) {
		int left = getPaddingLeft(), right = width - getPaddingRight();
		int x = left, y = getPaddingTop(), rowH = 0, floatRight = left, floatBottom = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// start is where the current row begins: beside a floating child while y is above its
			// bottom, otherwise at the left padding.
			int start = y < floatBottom ? floatRight : left;
			// Wraps only if the row already holds a child, so a child wider than the row is still
			// placed, alone. With right at 300, x at 250 and w 80, the child moves to the next
			// row.
			if (x > start && x + w > right) {
				y += rowH;
				rowH = 0;
				x = y < floatBottom ? floatRight : left;
			}
			if (layout)
				child.layout(x, y, x + w, y + h);
			if (lp.floating) {
				// A floating child adds nothing to the row height; its bottom, spacing included,
				// is tracked on its own, and the rows after it start at its right.
				floatRight = x + w + lp.horizontalSpacing;
				floatBottom = y + h + lp.verticalSpacing;
				x = floatRight;
			} else {
				x += w + lp.horizontalSpacing;
				rowH = Math.max(rowH, h + lp.verticalSpacing);
			}
			if (lp.breakAfter) {
				y += rowH;
				rowH = 0;
				x = y < floatBottom ? floatRight : left;
			}
		}
		// Rows can end above a floating child's bottom, so the greater of the two counts.
		return Math.max(y + rowH, floatBottom) + getPaddingBottom();
	}
}
