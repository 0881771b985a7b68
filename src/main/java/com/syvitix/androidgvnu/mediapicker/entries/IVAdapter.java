package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Data source for an image viewer, giving indexed image entries, a count and a check for whether a
 * position is available.
 */
public abstract class IVAdapter {
    public abstract ImageEntry getItemAt(int index);
    public abstract boolean isPositionAvailable(int index);
    public abstract int getCount();
}
