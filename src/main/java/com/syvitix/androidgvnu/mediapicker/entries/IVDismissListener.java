package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Two-step dismissal notice: one call before dismissing and one after.
 */
public interface IVDismissListener {
    public void onPrepareDismiss();
    public void onDismiss();
}
