/*
 * Base of the rows a post is split into. Each subclass builds its view through getType and
 * getView, and may offer images to load through getImageCount, getImageURL and setImage. setPhoto
 * is the shared helper for rows that show an owner's photo.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.syvitix.androidgvnu.R;

/**
 * One row of a post card in NewsView's list: a post is shown as a header row, its text, its
 * attachments, a footer and so on, each a PostDisplayItem of the post (postID, postOwnerID).
 * bgType picks the row's card background: 0 a middle row, 1 the first, 2 the last.
 */
public abstract class PostDisplayItem {
	public int postID, postOwnerID;
	public int bgType;
	/**
	 * False for rows whose taps go only to their own buttons, as ButtonsPostDisplayItem sets it.
	 */
	public boolean clickable = true;

	public PostDisplayItem(int postID, int postOwnerID) {
		this.postID = postID;
		this.postOwnerID = postOwnerID;
	}

	/**
	 * The kind of row, for the list to recycle views: one number per class, below 20.
	 */
	public abstract int getType();

	/**
	 * The row's view, made anew or from convertView, a view that a row of the same type made.
	 */
	public abstract View getView(Context context, View convertView);

	/**
	 * By default a row offers no images.
	 */
	public int getImageCount() {
		return 0;
	}

	public String getImageURL(int index) {
		return null;
	}

	/**
	 * Shows an image of the row in its view; a null bitmap shows the image's placeholder.
	 */
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache) {
	}

	/**
	 * Shows a user's or a group's photo in the row's ImageView of that id; without a bitmap, the
	 * placeholder of a user (id above 0) or a group.
	 */
	static void setPhoto(View view, int viewID, Bitmap bmp, int ownerID) {
		ImageView iv = (ImageView) view.findViewById(viewID);
		// Only a negative id gets the group placeholder; 0 and positive ids get the user
		// placeholder.
		if (bmp != null)
			iv.setImageBitmap(bmp);
		else
			iv.setImageResource(ownerID < 0 ? R.drawable.group_placeholder : R.drawable.user_placeholder);
	}
}
