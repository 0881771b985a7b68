/*
 * Turns a post's thumbnail attachments into one FlowLayout of views sized ahead of time by
 * ZhukovLayout. The constructor tags videos with the referer and lays the thumbnails out once for
 * the card width. getView adds one view per thumbnail in list order and wires plain photos to
 * openPhotos. setImage and openPhotos both rely on child i matching thumbs entry i. releaseViews
 * is shared with the other rows that use pooled attachment views.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvitix.androidgvnu.AlbumAttachment;
import com.syvitix.androidgvnu.Attachment;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.ImageAttachment;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.Photo;
import com.syvitix.androidgvnu.PhotoAttachment;
import com.syvitix.androidgvnu.ThumbAttachment;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.VideoAttachment;
import com.syvitix.androidgvnu.ZhukovLayout;
import com.syvitix.androidgvnu.fragments.PhotoViewerFragment;
import com.syvitix.androidgvnu.ui.FlowLayout;

import java.util.ArrayList;

/**
 * A post's photos, videos and albums as thumbnails laid out by ZhukovLayout to fill the card's
 * width. A tap on a photo opens the viewer with the post's photos; a video opens the player (its
 * view does), an album its photos.
 */
public class ThumbsBlockPostDisplayItem extends PostDisplayItem {
	private NewsEntry e;
	private ArrayList<ThumbAttachment> thumbs;
	private boolean photosMode;

	/**
	 * photosMode: the photos feed, where a photo not loaded yet is dark.
	 */
	public ThumbsBlockPostDisplayItem(NewsEntry e, ArrayList<ThumbAttachment> thumbs, boolean photosMode, String referer) {
		super(e.postID, e.ownerID);
		this.e = e;
		this.thumbs = thumbs;
		this.photosMode = photosMode;
		ArrayList<Attachment> atts = new ArrayList<Attachment>();
		for (ThumbAttachment t : thumbs) {
			// ZhukovLayout works on Attachments, so each thumbnail is added under that type.
			atts.add((Attachment) t);
			if (t instanceof VideoAttachment)
				((VideoAttachment) t).referer = referer;
		}
		// the card's width inside its margins and padding, less a pixel or two that the rounding
		// of the thumbnails' sizes may add to a row
		DisplayMetrics metrics = VKApplication.context.getResources().getDisplayMetrics();
		// Example: on a 720px wide screen where Global.scale(36) is 72 and Global.scale(604) is
		// 1208, w is 646 and the height limit is 430.
		int w = Math.min(metrics.widthPixels - Global.scale(36) - 2, Global.scale(604));
		ZhukovLayout.processThumbs(w, (int) (w * 0.666f), atts);
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public View getView(final Context context, View convertView) {
		FlowLayout v = (FlowLayout) (convertView != null ? convertView : new FlowLayout(context, null));
		releaseViews(v);
		final ArrayList<Photo> photos = new ArrayList<Photo>();
		for (ThumbAttachment t : thumbs) {
			View tv = ((Attachment) t).getViewForList(context, null);
			// Albums are photo attachments too, but they are left out of the viewer list and keep
			// their own view's behaviour.
			if (t instanceof PhotoAttachment && !(t instanceof AlbumAttachment)) {
				// The photo's index among photos only: with thumbs video, photo, photo, the two
				// photos get 0 and 1.
				final int index = photos.size();
				photos.add(new Photo((PhotoAttachment) t));
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openPhotos(view, photos, index);
					}
				});
			}
			v.addView(tv);
		}
		return v;
	}

	/**
	 * Hands the pooled views of an earlier post back to Attachment's pool.
	 */
	static void releaseViews(ViewGroup v) {
		// Only children tagged with a String go back to the pool, under that tag; all children are
		// removed after the loop so indexes stay valid while it runs.
		for (int i = 0; i < v.getChildCount(); i++)
			if (v.getChildAt(i).getTag() instanceof String)
				Attachment.reuseView(v.getChildAt(i), (String) v.getChildAt(i).getTag());
		v.removeAllViews();
	}

	private void openPhotos(View view, ArrayList<Photo> photos, int index) {
		ViewGroup block = (ViewGroup) view.getParent();
		// Walks children and thumbs together, giving each photo, in order, its on-screen
		// rectangle; p stops the walk once every photo has one.
		for (int i = 0, p = 0; i < block.getChildCount() && p < photos.size(); i++) {
			if (!(thumbs.get(i) instanceof PhotoAttachment) || thumbs.get(i) instanceof AlbumAttachment)
				continue;
			View c = block.getChildAt(i);
			int[] pos = new int[2];
			c.getLocationOnScreen(pos);
			photos.get(p++).viewBounds = new Rect(pos[0], pos[1], pos[0] + c.getWidth(), pos[1] + c.getHeight());
		}
		// The tapped view's bitmap, if it has one, is left in PhotoViewerFragment.sharedThumb for
		// the viewer.
		Drawable d = ((ImageView) view).getDrawable();
		if (d instanceof BitmapDrawable)
			PhotoViewerFragment.sharedThumb = ((BitmapDrawable) d).getBitmap();
		Bundle args = new Bundle();
		args.putInt("orientation", view.getResources().getConfiguration().orientation);
		args.putParcelableArrayList("list", photos);
		args.putInt("position", index);
		// For entry types 6 and 7 the whole entry is also passed as feed_entry.
		if (e.type == 6 || e.type == 7)
			args.putParcelable("feed_entry", e);
		Navigate.to("PhotoViewerFragment", args, (Activity) view.getContext(), true, -1, -1);
	}

	@Override
	public int getImageCount() {
		return thumbs.size();
	}

	@Override
	public String getImageURL(int index) {
		return thumbs.get(index).getThumbURL();
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache) {
		// Image index i is thumbs entry i and child i; a child that is not there is skipped.
		View tv = ((ViewGroup) view).getChildAt(index);
		if (tv == null)
			return;
		// Without a bitmap, a plain ImageView gets a flat colour, darker in photos mode; other
		// views clear through their attachment.
		if (bmp != null)
			((ImageAttachment) thumbs.get(index)).setImage(tv, bmp, fromCache);
		else if (tv instanceof ImageView)
			((ImageView) tv).setImageDrawable(new ColorDrawable(photosMode ? 0xff121212 : 0xfff2f2f2));
		else
			((ImageAttachment) thumbs.get(index)).clearImage(tv);
	}
}
