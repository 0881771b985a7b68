/*
 * Wraps another drawable and draws it at its intrinsic size, against the left edge and centred
 * vertically in this drawable's bounds. It reports left padding equal to the icon width plus a
 * scaled gap, so content sits to its right. State, opacity and intrinsic size come from the
 * wrapped drawable; alpha and colour filter are ignored.
 */
package com.syvitix.androidgvnu;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class IconBgDrawable extends Drawable {
    private Drawable drawable;

    public IconBgDrawable(Drawable d) {
        drawable = d;
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);

        int bw = drawable.getIntrinsicWidth();
        int bh = drawable.getIntrinsicHeight();

        int rh = bounds.height();

        // With a 40px-high bounds at top 0 and a 24px icon, the icon spans 8 to 32.
        Rect r = new Rect(bounds.left, bounds.top + rh/2 - bh/2, bounds.left + bw, bounds.top + rh/2 + bh/2);

        Log.d("vk", "bounds " + r);

        drawable.setBounds(r);
    }

    @Override
    public void setBounds(int l, int t, int r, int b) {
        int bw = drawable.getIntrinsicWidth();
        int bh = drawable.getIntrinsicHeight();

        // The bounds are grown downward so they are never shorter than the icon; with t=0, b=10
        // and bh=24, b becomes 24.
        if (b - t < bh) {
            b = t + bh;
        }

        int rh = b - t;

        super.setBounds(l, t, r, b);
        drawable.setBounds(l, rh/2 + t - bh/2, l + bw, rh/2 + t + bh/2);
        drawable.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public boolean getPadding(Rect rect) {
        // Only left padding is set; the other three sides are zeroed.
        rect.left = drawable.getIntrinsicWidth() + Global.scale(5);
        rect.bottom = rect.right = rect.top = 0;
        return true;
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so setState calls reach the wrapped drawable.
        return true;
    }

    @Override
    public boolean setState(int[] stateSet) {
        return drawable.setState(stateSet);
    }

    @Override
    public int getChangingConfigurations() {
        return drawable.getChangingConfigurations();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }
}
