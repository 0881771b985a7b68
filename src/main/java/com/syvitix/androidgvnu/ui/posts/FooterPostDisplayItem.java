/*
 * Builds the counters row of an entry and keeps the view it last built, so that later like results
 * can refill it. getView tags the view with this item, and update reposts getView onto the view's
 * thread, redrawing only while the tag still points here. like changes the entry's liked flag and
 * count first, then sends one WallLike at a time. It resends if the user toggled again meanwhile,
 * and undoes the change on failure.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.RepostActivity;
import com.syvitix.androidgvnu.api.WallLike;

/**
 * A post's last row: its comments, likes and reposts, each a button with its count. Comments
 * opens the post at its comments, likes likes or unlikes it at once and then tells the server
 * (the server's counts come back), reposts opens RepostActivity. It shows the entry as it is now,
 * so a changed count shows when the list draws it again.
 */
public class FooterPostDisplayItem extends PostDisplayItem {
	private NewsEntry e;
	private boolean commentsMode, canLike;
	private boolean liking;
	/**
	 * The last view this item filled; it may since have been recycled for another row, which the
	 * tag check in update detects.
	 */
	private View view;

	/**
	 * In the comments feed there is no repost button; canLike is false for an item that can't be
	 * liked or reposted (a board topic).
	 */
	public FooterPostDisplayItem(NewsEntry e, boolean commentsMode, boolean canLike) {
		super(e.postID, e.ownerID);
		this.e = e;
		this.commentsMode = commentsMode;
		this.canLike = canLike;
	}

	@Override
	public int getType() {
		return 8;
	}

	@Override
	public View getView(final Context context, View convertView) {
		View v = convertView != null ? convertView : View.inflate(context, R.layout.post_footer, null);
		view = v;
		// The tag records which item owns the recycled view, for update to check.
		v.setTag(this);
		setCount((TextView) v.findViewById(R.id.post_comments), e.numComments);
		setCount((TextView) v.findViewById(R.id.post_likes), e.numLikes);
		setCount((TextView) v.findViewById(R.id.post_reposts), e.numRetweets);
		// Flag 8 is the liked state that like toggles; flag 4 selects the repost button.
		v.findViewById(R.id.post_likes).setSelected(e.flag(8));
		v.findViewById(R.id.post_reposts).setSelected(e.flag(4));
		v.findViewById(R.id.post_likes).setVisibility(canLike ? View.VISIBLE : View.GONE);
		// Reposts show only for likeable entries of type 0 outside comments mode.
		v.findViewById(R.id.post_reposts).setVisibility(canLike && !commentsMode && e.type == 0 ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.post_comments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle args = new Bundle();
				args.putParcelable("entry", e);
				args.putBoolean("comment", true);
				Navigate.to("PostViewFragment", args, (Activity) context);
			}
		});
		v.findViewById(R.id.post_likes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				like(!e.flag(8));
			}
		});
		v.findViewById(R.id.post_reposts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, RepostActivity.class).putExtra("post", e));
			}
		});
		return v;
	}

	/**
	 * A count of 0 shows the icon alone.
	 */
	private static void setCount(TextView v, int n) {
		v.setText(n > 0 ? n + "" : "");
		v.setCompoundDrawablePadding(n > 0 ? Global.scale(6) : 0);
	}

	/**
	 * Shows the entry again in the view, unless the view shows another post by now.
	 */
	private void update() {
		final View v = view;
		if (v != null)
			v.post(new Runnable() {
				@Override
				public void run() {
					if (v.getTag() == FooterPostDisplayItem.this)
						getView(v.getContext(), v);
				}
			});
	}

	/**
	 * As NewsItemView's like: one request at a time; a change made meanwhile is sent when it ends,
	 * and a failure takes the change back.
	 */
	private void like(final boolean liked) {
		e.flag(8, liked);
		e.numLikes += liked ? 1 : -1;
		update();
		// A request is already running: the local change stays, and that request's success handler
		// sees the flag differ and sends it.
		if (liking)
			return;
		liking = true;
		new WallLike(liked, e.ownerID, e.postID, false, e.type, 0, "").setCallback(new WallLike.Callback() {
			@Override
			public void success(int likes, int reposts, int postID) {
				liking = false;
				e.numLikes = likes;
				// The repost count is taken only from the reply to a like.
				if (liked)
					e.numRetweets = reposts;
				// Example: like(true) is sent, then the user taps again so the flag is false; on
				// success the flags differ, so like(false) runs, counting down and sending the
				// unlike.
				if (e.flag(8) != liked) {
					view.post(new Runnable() {
						@Override
						public void run() {
							like(e.flag(8));
						}
					});
				} else {
					update();
				}
			}

			@Override
			public void fail(int ecode, String emsg) {
				liking = false;
				// Undoes this request's change: for liked true it sets the flag back to false and
				// takes one like off.
				e.flag(8, !liked);
				e.numLikes += liked ? -1 : 1;
				view.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(view.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				});
				update();
			}
		}).exec();
	}
}
