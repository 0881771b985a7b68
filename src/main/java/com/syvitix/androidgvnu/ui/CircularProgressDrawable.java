/*
 * One Paint serves the disc, the track and the arc, switching style and colour between them. Each
 * setter changes a field and calls invalidateSelf so the host redraws.
 */
package com.syvitix.androidgvnu.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.syvitix.androidgvnu.Global;

/**
 * A ProgressBar's progress as a ring: the track in one colour and, over it, an arc in the other
 * that grows clockwise from the top with the level (0..10000, as ProgressBar sets it).
 */
public class CircularProgressDrawable extends Drawable {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int trackColor = 0xfff0f0f0, arcColor = 0xffbfbfbf;
	private int thickness = Global.scale(3);
	private boolean pad = true, dimBackground = true;

	public CircularProgressDrawable() {
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setColors(int track, int arc) {
		trackColor = track;
		arcColor = arc;
		invalidateSelf();
	}

	/** The ring's width, in dp. */
	public void setThickness(int dp) {
		thickness = Global.scale(dp);
		invalidateSelf();
	}

	/** Whether the ring keeps a margin of its own width inside the bounds. */
	public void setPad(boolean pad) {
		this.pad = pad;
		invalidateSelf();
	}

	/** Whether a translucent dark disc is drawn under the ring. */
	public void setDimBackground(boolean dim) {
		dimBackground = dim;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas c) {
		RectF r = new RectF(getBounds());
		// The ring stays circular: the bounds shrink to a centred square of their shorter side, so
		// 100×60 becomes a centred 60×60.
		float side = Math.min(r.width(), r.height());
		r.set(r.centerX() - side / 2, r.centerY() - side / 2, r.centerX() + side / 2, r.centerY() + side / 2);
		if (dimBackground) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x80000000);
			c.drawOval(r, paint);
			// Back to STROKE, which the track and arc below need.
			paint.setStyle(Paint.Style.STROKE);
		}
		// Half the stroke keeps the stroke inside the square; pad adds one more thickness, so a 6
		// px ring is inset 3 px, or 9 px with pad.
		float inset = thickness / 2f + (pad ? thickness : 0);
		r.inset(inset, inset);
		paint.setStrokeWidth(thickness);
		paint.setColor(trackColor);
		c.drawOval(r, paint);
		paint.setColor(arcColor);
		// Starts at -90 degrees, the top; level 5000 sweeps 180 degrees.
		c.drawArc(r, -90, 360f * getLevel() / 10000, false, paint);
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Returning true tells Drawable that the look changed.
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
