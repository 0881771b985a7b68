/*
 * Wraps a result handler that can run at once, be posted to the main thread, or be posted to an
 * optional handler. It also records whether any delivery was started.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.os.Handler;
import android.os.Looper;

public abstract class ActionCallback<T> {
    private Handler handler;
    private boolean hasExecuted;
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    public abstract void run(T target);
    public void exec(final T result) {
        // Set before running, so getHasExecuted reports true even if run throws.
        hasExecuted = true;
        run(result);
    }
    public void post(final T result) {
        hasExecuted = true;
        // The 1 ms delay on the main looper makes delivery asynchronous, even when post is called
        // from the main thread.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionCallback.this.run(result);
            }
        }, 1);
    }
    public void postBack(final T result) {
        hasExecuted = true;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActionCallback.this.run(result);
                }
            });
        } else {
            post(result);
        }
    }
    public boolean getHasExecuted() {
        return hasExecuted;
    }
}
