/*
 * Item with an image URL whose bitmap can be set on or cleared from a view.
 */
package com.syvitix.androidgvnu;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageAttachment {
    public String getImageURL();
    public void setImage(View v, Bitmap bmp, boolean newImage);
    public void clearImage(View v);
}
