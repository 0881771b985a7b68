/*
 * Forwards position changes to onPositionChanged and drops repeated calls with the same position.
 * The first call always goes through, because the last position starts at -1.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

public abstract class IVNavigationListener {
    private int lastCallbackPosition = -1;
    public abstract void onPositionChanged(int position, ImageEntry image);

    public void changePosition(int position, ImageEntry imageAtPosition) {
        if (position != lastCallbackPosition) {
            lastCallbackPosition = position;
            onPositionChanged(position, imageAtPosition);
        }
    }
}
