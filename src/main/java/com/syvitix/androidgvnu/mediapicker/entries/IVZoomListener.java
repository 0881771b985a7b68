package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Receives a zoom level together with the zoom's center point.
 */
public interface IVZoomListener {
    public void onZoomChanged(float zoom, float centerX, float centerY);
}
