package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Notified with the background's opacity (0 to 1) whenever the background updates.
 */
public interface IVBackgroundListener {
    public void onUpdated(float alpha);
}
