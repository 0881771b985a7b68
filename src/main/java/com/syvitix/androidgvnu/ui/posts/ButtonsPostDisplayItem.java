/*
 * Shows the publish and delete buttons row for one entry. Publish hands the entry to
 * Posts.publishPostponed. Delete runs a WallDelete request and, on success, broadcasts the
 * deletion with the owner id, post id and entry, limited to receivers holding the app's
 * ACCESS_DATA permission.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.api.WallDelete;
import com.syvitix.androidgvnu.data.Posts;

/**
 * The buttons under a post suggested to a group, for its admins: publish it, or delete it. Either
 * way the lists hear of it by broadcast (NEW_POST_ADDED, POST_DELETED).
 */
public class ButtonsPostDisplayItem extends PostDisplayItem {
	private NewsEntry e;

	public ButtonsPostDisplayItem(NewsEntry e) {
		super(e.postID, e.ownerID);
		this.e = e;
		// The row as a whole does not take taps; only its buttons react.
		clickable = false;
	}

	@Override
	public int getType() {
		return 9;
	}

	@Override
	public View getView(final Context context, View convertView) {
		View v = convertView != null ? convertView : View.inflate(context, R.layout.post_buttons, null);
		// Listeners are set on every call because convertView may come from another entry's row.
		v.findViewById(R.id.post_btn_publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Posts.publishPostponed(e, (Activity) context, null);
			}
		});
		v.findViewById(R.id.post_btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				delete(context);
			}
		});
		return v;
	}

	private void delete(final Context context) {
		// The request runs from the given context, and its callbacks use that same context for the
		// broadcast and the toast.
		new WallDelete(e.ownerID, e.postID, e.type).setCallback(new WallDelete.Callback() {
			@Override
			public void success() {
				Intent intent = new Intent("com.syvitix.androidgvnu.POST_DELETED");
				intent.putExtra("owner_id", e.ownerID);
				intent.putExtra("post_id", e.postID);
				intent.putExtra("post", e);
				context.sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
			}

			@Override
			public void fail(int ecode, String emsg) {
				// An error code of -1 shows err_text; any other code shows the general error text.
				Toast.makeText(context, ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(context).exec(context);
	}
}
