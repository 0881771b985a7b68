/*
 * Wraps one attachment's list view in a FrameLayout row. When the attachment is an ImageAttachment
 * with an image URL, it exposes that single image to the loader and forwards the bitmap to it.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvitix.androidgvnu.Attachment;
import com.syvitix.androidgvnu.ImageAttachment;

/**
 * One attachment of a post in its list view: a link, a poll, a document, a place, a sticker...
 */
public class CommonAttachmentPostDisplayItem extends PostDisplayItem {
	private Attachment att;

	public CommonAttachmentPostDisplayItem(int postID, int ownerID, Attachment att) {
		super(postID, ownerID);
		this.att = att;
	}

	@Override
	public int getType() {
		return 6;
	}

	@Override
	public View getView(Context context, View convertView) {
		FrameLayout v = (FrameLayout) (convertView != null ? convertView : new FrameLayout(context));
		// Returns the pooled views of whatever attachment last used this frame before adding the
		// new one.
		ThumbsBlockPostDisplayItem.releaseViews(v);
		View av = att.getViewForList(context, null);
		// Keeps the size the attachment view asked for; without layout params it fills the width
		// and wraps its height.
		v.addView(av, new FrameLayout.LayoutParams(av.getLayoutParams() != null ? av.getLayoutParams().width : ViewGroup.LayoutParams.MATCH_PARENT,
				av.getLayoutParams() != null ? av.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT));
		return v;
	}

	@Override
	public int getImageCount() {
		return att instanceof ImageAttachment && ((ImageAttachment) att).getImageURL() != null ? 1 : 0;
	}

	@Override
	public String getImageURL(int index) {
		return ((ImageAttachment) att).getImageURL();
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache) {
		// The attachment view is the frame's only child, since getView adds exactly one.
		View av = ((ViewGroup) view).getChildAt(0);
		if (bmp != null)
			((ImageAttachment) att).setImage(av, bmp, fromCache);
		else
			((ImageAttachment) att).clearImage(av);
	}
}
