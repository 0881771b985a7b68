/*
 * Notified when a grid image is opened, with its index, its entry, the full list and its view.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import com.syvitix.androidgvnu.mediapicker.ui.LocalImageView;

import java.util.List;

public interface ImagesGridCallback {
    void onImageOpened(int index, ImageEntry entry, List<ImageEntry> entries, LocalImageView view);
}
