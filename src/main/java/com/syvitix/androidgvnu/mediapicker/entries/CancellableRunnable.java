/*
 * Wraps work in a Runnable that skips the work once cancel has been called.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

public abstract class CancellableRunnable {
    private boolean isCanceled = false;
    private Runnable runnable;
    public void cancel() {
        isCanceled = true;
    }
    public abstract void run();

    public boolean getIsCanceled() {
        return isCanceled;
    }

    /**
     * The run-once wrapper marks itself canceled before running, so the work runs at most once.
     */
    public Runnable toOnceRunnable() {
        // Both converters share one cached wrapper, so whichever is called first decides whether
        // later calls get run-once or repeatable behaviour.
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (!isCanceled) {
                        isCanceled = true;
                        CancellableRunnable.this.run();
                    }
                }
            };
        }
        return runnable;
    }
    public Runnable toRunnable() {
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (!isCanceled) {
                        CancellableRunnable.this.run();
                    }
                }
            };
        }
        return runnable;
    }
}
