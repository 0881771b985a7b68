/*
 * Shows a single audio attachment as a list row by delegating the view to the attachment.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.view.View;

import com.syvitix.androidgvnu.AudioAttachView;
import com.syvitix.androidgvnu.AudioAttachment;

/**
 * One of a post's audio files, its AudioAttachView playing the post's audio files from it on.
 */
public class AudioPostDisplayItem extends PostDisplayItem {
	private AudioAttachment att;

	public AudioPostDisplayItem(int postID, int ownerID, AudioAttachment att) {
		super(postID, ownerID);
		this.att = att;
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public View getView(Context context, View convertView) {
		// A recycled view of any other class is not passed on, so the attachment makes a new
		// AudioAttachView.
		return att.getViewForList(context, convertView instanceof AudioAttachView ? convertView : null);
	}
}
