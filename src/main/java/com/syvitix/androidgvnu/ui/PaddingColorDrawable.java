/*
 * A solid-colour drawable whose drawn area is narrowed by a fixed padding on the left and right
 * whenever bounds are set; top and bottom pass through unchanged.
 */
package com.syvitix.androidgvnu.ui;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class PaddingColorDrawable extends ColorDrawable {

    private int pad;

    public PaddingColorDrawable() {}

    public PaddingColorDrawable(int color, int padding) {
        super(color);
        this.pad = padding;
    }

    public void setBounds(int left, int top, int right, int bottom){
        super.setBounds(left + pad, top, right - pad, bottom);
    }

    public void setBounds(Rect bounds){
        // Works on a copy so the caller's Rect keeps its original values.
        Rect r = new Rect(bounds);
        r.left += pad;
        r.right -= pad;
        super.setBounds(r.left, r.top, r.right, r.bottom);
    }
}
