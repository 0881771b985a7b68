/*
 * A mutable box whose value is null until set, and get returns whatever was set last.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

/**
 * Holds one value that a callback can set.
 */
public class Entry<T> {
    private T value;

    public Entry() {
    }

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
