/*
 * Reads the post from the intent and offers a comment field with a repost button. The repost runs
 * behind a progress dialog, and on success the activity updates the post, tells the lists and
 * closes.
 */
package com.syvitix.androidgvnu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.WallRepost;

/**
 * Reposts a post (the extra "post", a NewsEntry) to the user's wall, with a comment if one is
 * written. The lists hear of its new repost count by the broadcast POST_REPLACED.
 */
public class RepostActivity extends VKActivity {
	private NewsEntry e;
	private EditText comment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		e = getIntent().getParcelableExtra("post");
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xFFFFFFFF);
		comment = new EditText(this);
		comment.setHint(R.string.add_comment_hint);
		comment.setGravity(Gravity.TOP);
		comment.setMinLines(3);
		content.addView(comment);
		Button send = new Button(this);
		send.setText(R.string.repost);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				repost();
			}
		});
		content.addView(send);
		setContentView(content);
	}

	private void repost() {
		// Type 1 is a photo, 2 a video and anything else a wall post, so owner -5 and post 12 of
		// type 0 give "wall-5_12".
		String object = (e.type == 1 ? "photo" : e.type == 2 ? "video" : "wall") + e.ownerID + "_" + e.postID;
		// The comment goes through Global.replaceMentions before it is sent.
		new WallRepost(object, Global.replaceMentions(comment.getText().toString())).setCallback(new WallRepost.Callback() {
			@Override
			public void success(int postID, int reposts, int likes) {
				// The server's repost count is stored on this same entry before it is broadcast,
				// so receivers get the updated number.
				e.numRetweets = reposts;
				e.flag(4, true);
				Toast.makeText(RepostActivity.this, R.string.repost_done, Toast.LENGTH_SHORT).show();
				// The broadcast requires the ACCESS_DATA permission, so only receivers holding it
				// get the entry.
				sendBroadcast(new Intent("com.syvitix.androidgvnu.POST_REPLACED").putExtra("entry", e), "com.syvitix.androidgvnu.permission.ACCESS_DATA");
				finish();
			}

			@Override
			public void fail(int ecode, String emsg) {
				// On failure the activity stays open and the comment is kept.
				Toast.makeText(RepostActivity.this, ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
