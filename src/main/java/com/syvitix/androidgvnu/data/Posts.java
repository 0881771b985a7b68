/*
 * Holds static feed state that outlives one view: three entry lists, the scroll item and its
 * offset, the paging offset and the cursor string. publishPostponed runs WallPost behind a
 * progress indicator. On success it rewrites the entry in place before the toast and the
 * broadcast, so the broadcast carries the new id, flags and time.
 */
package com.syvitix.androidgvnu.data;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.api.WallPost;

import java.util.ArrayList;

/**
 * The news feed as a NewsView left it (NewsView.beforeDestroy), for the next one to show at once:
 * its posts, the ones loaded ahead and the new ones not shown yet, the scroll position and the
 * next page's cursor. And the publishing of postponed and suggested posts.
 */
public class Posts {
	public static ArrayList<NewsEntry> feed = new ArrayList<NewsEntry>(), preloadedFeed = new ArrayList<NewsEntry>(), newNews = new ArrayList<NewsEntry>();
	public static int feedItem, feedItemOffset, feedOffset;
	public static String feedFrom;

	/**
	 * Publishes a postponed or suggested post now (wall.post). The lists hear of it by the
	 * broadcast NEW_POST_ADDED with the published post; then onDone runs, when given.
	 */
	public static void publishPostponed(final NewsEntry e, final Activity act, final Runnable onDone) {
		new WallPost(e.ownerID, e.postID).setCallback(new WallPost.Callback() {
			@Override
			public void success(int postID) {
				// The entry changes in place, so any list holding it sees the published post id.
				e.postID = postID;
				e.flag(2048, false);
				e.flag(4096, false);
				e.time = (int) (System.currentTimeMillis() / 1000) + Global.timeDiff;
				Toast.makeText(act, R.string.wall_ok, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent("com.syvitix.androidgvnu.NEW_POST_ADDED");
				intent.putExtra("entry", e);
				// Only receivers that hold the app's ACCESS_DATA permission get the broadcast.
				act.sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
				if (onDone != null)
					onDone.run();
			}

			@Override
			public void fail(int ecode, String emsg) {
				// Error code -1 shows one message and any other code shows another; onDone never
				// runs on failure.
				Toast.makeText(act, ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(act).exec(act);
	}
}
