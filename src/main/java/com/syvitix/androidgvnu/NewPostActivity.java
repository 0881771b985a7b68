package com.syvitix.androidgvnu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.WallEdit;
import com.syvitix.androidgvnu.cache.NewsfeedCache;
import com.syvitix.androidgvnu.cache.UserWallCache;

/**
 * Edits a post (the extra "edit", a NewsEntry): its text, saved with wall.edit. The lists hear of
 * the edited post by the broadcast POST_REPLACED.
 */
public class NewPostActivity extends VKActivity {
	private NewsEntry e;
	private EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		e = getIntent().getParcelableExtra("edit");
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xFFFFFFFF);
		text = new EditText(this);
		text.setText(e.text);
		text.setGravity(Gravity.TOP);
		text.setMinLines(4);
		content.addView(text);
		Button save = new Button(this);
		save.setText(R.string.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		content.addView(save);
		setContentView(content);
	}

	private void save() {
		final String newText = Global.replaceMentions(text.getText().toString());
		new WallEdit(e.postID, e.ownerID, newText).setCallback(new WallEdit.Callback() {
			@Override
			public void success() {
				e.text = newText;
				e.makeDisplayable();
				if (e.ownerID == Global.uid) {
					UserWallCache.remove(e.postID, NewPostActivity.this);
					UserWallCache.add(e, NewPostActivity.this);
				}
				NewsfeedCache.remove(e.ownerID, e.postID, NewPostActivity.this);
				NewsfeedCache.add(e, NewPostActivity.this);
				Toast.makeText(NewPostActivity.this, R.string.post_edit_saved, Toast.LENGTH_SHORT).show();
				sendBroadcast(new Intent("com.syvitix.androidgvnu.POST_REPLACED").putExtra("entry", e));
				finish();
			}

			@Override
			public void fail(int errorCode, String errorMessage) {
				Toast.makeText(NewPostActivity.this, errorCode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
