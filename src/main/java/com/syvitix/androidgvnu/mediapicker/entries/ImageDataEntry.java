/*
 * Holds an image id with its loaded bitmap, the load time in milliseconds, and a temporary flag.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.graphics.Bitmap;

public class ImageDataEntry {
    private int imageId;
    private int ms;
    /**
     * 1 when temporary, 0 otherwise; set through setIsTemp, with no getter in this class.
     */
    private byte temp;
    private Bitmap bitmap;
    public ImageDataEntry(int id) {
        imageId = id;
    }

    public void setIsTemp(boolean value) {
        temp = (byte) (value ? 1 : 0);
    }
    public void setImageId(int id) {
        imageId = id;
    }
    public int getImageId() {
        return imageId;
    }
    public void setBitmap(Bitmap b) {
        bitmap = b;
    }
    public Bitmap getBitmap() {
        return bitmap;
    }
    public void setLoadedIn(int loadedInMs) {
        ms = loadedInMs;
    }
    public int getLoadedIn() {
        return ms;
    }

}
