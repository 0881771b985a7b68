/*
 * Callbacks from a gallery view for entering and leaving select mode, hovering over an item, and
 * picking a single image from a touch event.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.view.MotionEvent;
import android.view.View;

public interface GalleryCallback {
    public void onSelectModeStarted(View fragment);
    public void onSelectModeClosed(View fragment);
    public void onItemOvered(View fragment, int index, View itemView);
    public boolean selectSingleImage(View fragment, MotionEvent e);
}
