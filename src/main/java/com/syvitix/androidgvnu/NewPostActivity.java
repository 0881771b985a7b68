/*
 * Builds its form in code: a text field filled from the post, a save button and an add-photo
 * button. files and attachments start with the post's media and grow with picked images. save
 * chooses between handing everything to the upload service and a direct text-only edit.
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

import com.syvitix.androidgvnu.api.WallEdit;
import com.syvitix.androidgvnu.cache.NewsfeedCache;
import com.syvitix.androidgvnu.cache.UserWallCache;
import com.syvitix.androidgvnu.mediapicker.GalleryPickerActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits a post (the extra "edit", a NewsEntry): its text, saved with wall.edit, and photos added
 * from the picker. A post with media goes to UploaderService, which uploads the new photos and
 * sends wall.edit with the media ids of all. The lists hear of the edited post by the broadcast
 * POST_REPLACED.
 */
public class NewPostActivity extends VKActivity {
	private static final int PICK_RESULT = 101;
	private NewsEntry e;
	private EditText text;
	/**
	 * The post's media, kept as "A" and their media id (the keys of attachments), then the picked
	 * images' files.
	 */
	private ArrayList<String> files = new ArrayList<String>();
	private HashMap<String, Attachment> attachments = new HashMap<String, Attachment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "edit" extra is required, because e is dereferenced at once.
		e = getIntent().getParcelableExtra("edit");
		// Only these five kinds count as media. Others, such as links, stay in e.attachments and
		// are never put in files.
		for (Attachment a : e.attachments)
			if (a instanceof PhotoAttachment || a instanceof VideoAttachment || a instanceof AudioAttachment || a instanceof DocumentAttachment || a instanceof PollAttachment) {
				// The key is "A" followed by the attachment's string form, and it is used both as
				// the file entry and as the map key.
				files.add("A" + a);
				attachments.put("A" + a, a);
			}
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
		Button addPhoto = new Button(this);
		addPhoto.setText(R.string.add_photo);
		addPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(NewPostActivity.this, GalleryPickerActivity.class), PICK_RESULT);
			}
		});
		content.addView(addPhoto);
		setContentView(content);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Picked file paths go after the kept media, so kept media keep their order first. A
		// cancelled pick adds nothing.
		if (reqCode == PICK_RESULT && resCode == RESULT_OK)
			files.addAll(data.getStringArrayListExtra("images"));
	}

	private void save() {
		// Mentions are converted before either path, so both send the same message text.
		final String newText = Global.replaceMentions(text.getText().toString());
		// Any kept media sends the post down the upload path even when nothing new was picked. For
		// example, a post with one photo and no picks has files ["A…"], size 1.
		if (files.size() > 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("owner_id", "" + e.ownerID);
			params.put("post_id", "" + e.postID);
			params.put("message", newText);
			params.put("_edit", "1");
			// the service adds the kept media back to the entry after the new photos
			e.attachments.removeAll(attachments.values());
			// each file a wall photo (type 0)
			startService(new Intent(this, UploaderService.class).putExtra("multiattach", true).putExtra("files", files.toArray(new String[0]))
					.putExtra("types", new int[files.size()]).putExtra("req_params", params).putExtra("attachments", attachments).putExtra("info", e));
			// The screen closes at once; the service reports the result later.
			finish();
			return;
		}
		// This path is taken only when the post has no media at all, so only the text changes.
		new WallEdit(e.postID, e.ownerID, newText).setCallback(new WallEdit.Callback() {
			@Override
			public void success() {
				// The entry and the caches change only after the server accepts the edit, so a
				// failure leaves them as they were.
				e.text = newText;
				e.makeDisplayable();
				// The user's wall cache holds only posts on the user's own wall.
				if (e.ownerID == Global.uid) {
					// Removing before adding replaces the stale cached copy instead of leaving
					// two.
					UserWallCache.remove(e.postID, NewPostActivity.this);
					UserWallCache.add(e, NewPostActivity.this);
				}
				NewsfeedCache.remove(e.ownerID, e.postID, NewPostActivity.this);
				NewsfeedCache.add(e, NewPostActivity.this);
				Toast.makeText(NewPostActivity.this, R.string.post_edit_saved, Toast.LENGTH_SHORT).show();
				// Only receivers holding this permission get the edited entry.
				sendBroadcast(new Intent("com.syvitix.androidgvnu.POST_REPLACED").putExtra("entry", e), "com.syvitix.androidgvnu.permission.ACCESS_DATA");
				finish();
			}

			@Override
			public void fail(int errorCode, String errorMessage) {
				// Error code -1 shows R.string.err_text and any other code R.string.error. The
				// screen stays open so the user can retry.
				Toast.makeText(NewPostActivity.this, errorCode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
