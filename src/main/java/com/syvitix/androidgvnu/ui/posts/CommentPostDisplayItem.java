/*
 * Fills the ncomment layout from strings and counts fixed at construction. It supplies one image
 * to the image loader, the writer's photo.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.R;

/**
 * The last comment of a post (in the comments feed): how many comments it has, who wrote the last
 * one (photo and name), its text and its time.
 */
public class CommentPostDisplayItem extends PostDisplayItem {
	private String text, userName, userPhoto;
	private int numComments, time;

	public CommentPostDisplayItem(int postID, int ownerID, String text, String userName, String userPhoto, int numComments, int time) {
		super(postID, ownerID);
		this.text = text;
		this.userName = userName;
		this.userPhoto = userPhoto;
		this.numComments = numComments;
		this.time = time;
	}

	@Override
	public int getType() {
		return 10;
	}

	@Override
	public View getView(Context context, View convertView) {
		// In the comment text, HTML is replaced first, then mentions written as [id123|Name] are
		// cut down to Name before emoji replacement.
		View v = convertView != null ? convertView : View.inflate(context, R.layout.ncomment, null);
		((TextView) v.findViewById(R.id.ncomm_comment)).setText(Global.replaceEmoji(Global.replaceHTML(text).replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2")));
		((TextView) v.findViewById(R.id.ncomm_user)).setText(userName);
		((TextView) v.findViewById(R.id.ncomm_time)).setText(Global.langDate(context.getResources(), time));
		// A count above 1 uses the plural form; 1, 0 or a negative count all show the
		// single-comment string.
		if (numComments > 1)
			((TextView) v.findViewById(R.id.ncomm_ntext)).setText(Global.langPlural(R.array.ncomments_last, numComments, context.getResources()));
		else
			((TextView) v.findViewById(R.id.ncomm_ntext)).setText(R.string.comments_one_comment);
		return v;
	}

	@Override
	public int getImageCount() {
		return 1;
	}

	@Override
	public String getImageURL(int index) {
		return userPhoto;
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache) {
		// Passes owner id 1, which is not negative, so without a bitmap the user placeholder is
		// shown.
		setPhoto(view, R.id.ncomm_photo, bmp, 1);
	}
}
