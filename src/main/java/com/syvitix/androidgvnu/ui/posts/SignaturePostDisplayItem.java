/*
 * Shows a group post's signature row by delegating view creation and recycling entirely to the
 * SignatureLinkAttachment.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.view.View;

import com.syvitix.androidgvnu.SignatureLinkAttachment;

/**
 * The signature under a group's post: who wrote it; a tap opens the writer's profile.
 */
public class SignaturePostDisplayItem extends PostDisplayItem {
	private SignatureLinkAttachment sig;

	public SignaturePostDisplayItem(int postID, int ownerID, SignatureLinkAttachment sig) {
		super(postID, ownerID);
		this.sig = sig;
	}

	@Override
	public int getType() {
		return 7;
	}

	@Override
	public View getView(Context context, View convertView) {
		// convertView is passed on as is; the attachment decides whether it can reuse it.
		return sig.getViewForList(context, convertView);
	}
}
