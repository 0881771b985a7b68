/*
 * Subclasses describe rows by position and image index; ListImageLoaderWrapper reads counts and
 * URLs when it starts a load and calls imageLoaded from a background task.
 */
package com.syvitix.androidgvnu.ui;

import android.graphics.Bitmap;

/**
 * Names the images of a list's rows for ListImageLoaderWrapper; item is the row's adapter position.
 */
public abstract class ListImageLoaderAdapter {
	public abstract int getItemCount();

	public abstract int getImageCountForItem(int item);

	/**
	 * May be null: nothing is loaded then.
	 */
	public abstract String getImageURL(int item, int image);

	/**
	 * Called on a loader thread once an image is fetched.
	 */
	public abstract void imageLoaded(int item, int image, Bitmap bitmap);
}
