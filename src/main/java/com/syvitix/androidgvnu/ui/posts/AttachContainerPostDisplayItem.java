/*
 * Lays a post's attachments out in a FlowLayout row and lets the image loader fill those that
 * carry an image URL. The images list, built once in the constructor, numbers the image-bearing
 * attachments for getImageCount, getImageURL and setImage. The view's children, by contrast,
 * follow the order of atts.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.syvitix.androidgvnu.Attachment;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.ImageAttachment;
import com.syvitix.androidgvnu.ui.FlowLayout;

import java.util.ArrayList;

/**
 * A post's documents that are images, and its points on the map, side by side; the documents
 * show their images.
 */
public class AttachContainerPostDisplayItem extends PostDisplayItem {
	private ArrayList<Attachment> atts;
	/**
	 * The attachments that show an image, in order: the row's images.
	 */
	private ArrayList<Attachment> images = new ArrayList<Attachment>();

	public AttachContainerPostDisplayItem(int postID, int ownerID, ArrayList<Attachment> atts) {
		super(postID, ownerID);
		this.atts = atts;
		for (Attachment a : atts)
			if (a instanceof ImageAttachment && ((ImageAttachment) a).getImageURL() != null)
				images.add(a);
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public View getView(Context context, View convertView) {
		// A recycled layout may still hold another post's attachment views; releaseViews returns
		// the pooled ones and empties it before this post's views are added.
		FlowLayout v = (FlowLayout) (convertView != null ? convertView : new FlowLayout(context, null));
		ThumbsBlockPostDisplayItem.releaseViews(v);
		for (Attachment a : atts)
			v.addView(a.getViewForList(context, null), new FlowLayout.LayoutParams(Global.scale(6), Global.scale(4)));
		return v;
	}

	@Override
	public int getImageCount() {
		return images.size();
	}

	@Override
	public String getImageURL(int index) {
		return ((ImageAttachment) images.get(index)).getImageURL();
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache) {
		// Maps an image index to its child: with atts holding a document without an image and then
		// one with an image, image 0 is child 1.
		View av = ((ViewGroup) view).getChildAt(atts.indexOf(images.get(index)));
		if (av == null)
			return;
		if (bmp != null)
			((ImageAttachment) images.get(index)).setImage(av, bmp, fromCache);
		else
			((ImageAttachment) images.get(index)).clearImage(av);
	}
}
