/*
 * Fills its bounds with the pressed-post colour, stretched extendTop pixels above and extendBottom
 * pixels below, so one press can light a whole card.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKApplication;

/**
 * The pressed highlight of a post card: it lights the pressed row and, by extendTop and
 * extendBottom, the card's other rows above and below it.
 */
public class PostHighlightDrawable extends Drawable {
	public int extendTop, extendBottom;
	private Paint paint = new Paint();
	/**
	 * Read once per drawable from the application context's resources.
	 */
	private int color = VKApplication.context.getResources().getColor(R.color.highlight_post_pressed);

	public PostHighlightDrawable() {
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		canvas.drawRect(b.left, b.top - extendTop, b.right, b.bottom + extendBottom, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Scales the colour's own alpha rather than replacing it: a colour alpha of 128 with alpha
		// 128 gives 64.
		paint.setAlpha((color >>> 24) * alpha / 255);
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
