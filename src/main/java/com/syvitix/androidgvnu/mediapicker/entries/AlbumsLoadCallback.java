/*
 * Ties a load callback to a view, so tasks can be posted on that view after a delay; posting is
 * skipped when no view is bound.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.view.View;

public abstract class AlbumsLoadCallback {
    public View bindedView;
    public AlbumsLoadCallback(View view) {
        bindedView = view;
    }

    public abstract void prepareListAnimation();
    public void post(Runnable task, int delayMs) {
        if (bindedView != null)
            bindedView.postDelayed(task, delayMs);
    }
}
