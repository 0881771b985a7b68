package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Notified with the corner Y coordinate whenever the background updates.
 */
public interface IVBackgroundListener {
    public void onUpdated(float cornerY);
}
