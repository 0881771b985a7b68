/*
 * Draws its own CircularProgressDrawable over its whole area; setProgress maps a 0..1 fraction to
 * the drawable's level and redraws.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A progress ring (CircularProgressDrawable) filled to a fraction, 0..1.
 */
public class CircularProgressBar extends View {
	private CircularProgressDrawable ring = new CircularProgressDrawable();

	public CircularProgressBar(Context context) {
		super(context);
	}

	public void setProgress(double progress) {
		// 0.25 gives level 2500, a quarter ring; the cast truncates.
		ring.setLevel((int) (progress * 10000));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		ring.setBounds(0, 0, getWidth(), getHeight());
		ring.draw(c);
	}
}
