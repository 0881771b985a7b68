/*
 * Shows the author of a reposted original, and when it was posted, in the post_repost layout. The
 * author's photo is the row's one image.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.R;

/**
 * The source of a repost: the original's author (photo and name) and its time; for a photo or a
 * video (time -1 or -2), the word for it.
 */
public class RepostPostDisplayItem extends PostDisplayItem {
	private String name, photo;
	/**
	 * uid picks the photo placeholder; time is a timestamp, or -1 and -2 for a photo or a video.
	 */
	private int uid, time;

	/**
	 * origPostID, origType and e tell the original post; the row shows only its author and time.
	 */
	public RepostPostDisplayItem(int postID, int ownerID, String name, String photo, int uid, int time, int origPostID, int origType, NewsEntry e) {
		super(postID, ownerID);
		this.name = name;
		this.photo = photo;
		this.uid = uid;
		this.time = time;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public View getView(Context context, View convertView) {
		View v = convertView != null ? convertView : View.inflate(context, R.layout.post_repost, null);
		((TextView) v.findViewById(R.id.post_retweet_name)).setText(name);
		String t;
		// A time of 0, or any negative value other than -1 and -2, leaves the time line empty.
		if (time == -1)
			t = context.getString(R.string.photo);
		else if (time == -2)
			t = context.getString(R.string.video);
		else if (time > 0)
			t = Global.langDateRelative(time, context.getResources());
		else
			t = "";
		((TextView) v.findViewById(R.id.post_retweet_time)).setText(t);
		return v;
	}

	@Override
	public int getImageCount() {
		return 1;
	}

	@Override
	public String getImageURL(int index) {
		return photo;
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache) {
		// A negative uid gets the group placeholder; any other uid gets the user placeholder.
		setPhoto(view, R.id.post_retweet_photo, bmp, uid);
	}
}
