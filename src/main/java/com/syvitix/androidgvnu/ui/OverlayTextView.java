package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * A TextView that draws a drawable over its background, following the view's state (pressed,
 * focused), under its text so that the text stays readable.
 */
public class OverlayTextView extends TextView {
	private Drawable overlay;

	public OverlayTextView(Context context) {
		super(context);
	}

	public void setOverlay(int resId) {
		if (overlay != null)
			overlay.setCallback(null);
		overlay = getResources().getDrawable(resId);
		overlay.setCallback(this);
		overlay.setState(getDrawableState());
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
		if (overlay != null) {
			overlay.setBounds(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
			overlay.draw(canvas);
		}
		super.onDraw(canvas);
	}
}
