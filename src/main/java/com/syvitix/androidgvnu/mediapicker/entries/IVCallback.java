/*
 * A host must implement the four abstract events. The prepare-dismiss, zoom and click hooks
 * default to doing nothing, so a host overrides only the ones it needs.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.view.View;

/**
 * What the viewer tells its host: the image shown (null when the list changed), a style applied,
 * its dismissal, and its background's opacity (0 to 1).
 */
public abstract class IVCallback {
    public abstract void onPositionChanged(int position, ImageEntry image);

    public abstract void onImageStyled(ImageEntry image);

    public abstract void onDismiss();

    public abstract void onBackgroundUpdate(float alpha);

    public void onPrepareDismiss() {
    }

    public void onZoomChanged(float zoom, float centerX, float centerY) {
    }

    public void onClick(View view) {
    }
}
