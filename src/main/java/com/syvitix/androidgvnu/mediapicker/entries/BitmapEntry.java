/*
 * Holds a bitmap in an Entry container, plus a failure flag that setFailed sets and nothing in the
 * class clears.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.graphics.Bitmap;

public class BitmapEntry extends Entry<Bitmap> {

    private boolean failed;

    public BitmapEntry() {
        super();
    }

    public BitmapEntry(Bitmap data) {
        super();
        set(data);
    }

    public void setFailed() {
        failed = true;
    }

    public boolean getFailed() {
        return failed;
    }
}
