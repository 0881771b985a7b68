/*
 * Draws one state-aware drawable on top of a TextView's own content, after the text is drawn.
 * setOverlay loads the drawable and registers the view as its callback. drawableStateChanged keeps
 * the drawable's state in step with the view's, so a press lights it. onDraw sets its bounds each
 * time it draws, from either the view's padding or the separate overlay padding.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with a drawable drawn over it, in the view's state (a pressed highlight): over the
 * whole view, or inside its padding (setPadOverlay), or inside the given overlay padding.
 */
public class OverlayTextView extends TextView {
	private Drawable overlay;
	private boolean padOverlay;
	private int padLeft, padTop, padRight, padBottom;

	public OverlayTextView(Context context) {
		super(context);
	}

	public OverlayTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOverlay(int drawableRes) {
		overlay = getResources().getDrawable(drawableRes);
		// With the view as callback and verifyDrawable accepting it, the drawable's own
		// invalidations redraw this view.
		overlay.setCallback(this);
		overlay.setState(getDrawableState());
		invalidate();
	}

	public void setPadOverlay(boolean pad) {
		padOverlay = pad;
		invalidate();
	}

	public void setOverlayPadding(int left, int top, int right, int bottom) {
		padLeft = left;
		padTop = top;
		padRight = right;
		padBottom = bottom;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (overlay != null) {
			overlay.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == overlay || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (overlay == null)
			return;
		if (padOverlay)
			overlay.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		else
			overlay.setBounds(padLeft, padTop, getWidth() - padRight, getHeight() - padBottom);
		canvas.save();
		// View.draw has already shifted the canvas by the negative scroll before onDraw; undoing
		// that keeps the overlay fixed to the view while scrolled text moves under it.
		canvas.translate(getScrollX(), getScrollY());
		overlay.draw(canvas);
		canvas.restore();
	}
}
