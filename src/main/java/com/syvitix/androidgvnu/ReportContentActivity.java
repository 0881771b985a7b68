/*
 * Shows the report reasons as a single-choice list above a send button. Sending passes the type,
 * owner and item from the intent, plus the picked position, to ReportContent, and the screen
 * closes on success.
 */
package com.syvitix.androidgvnu;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.ReportContent;

/**
 * Reports an item (extras "itemID", "ownerID", "type": "post", "photo" or "video") for the reason
 * the user picks.
 */
public class ReportContentActivity extends VKActivity {
	private ListView reasons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.report_content);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xFFFFFFFF);
		reasons = new ListView(this);
		reasons.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		reasons.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.report_reasons)));
		// The first reason starts checked, so getCheckedItemPosition has a position to return when
		// send is tapped.
		reasons.setItemChecked(0, true);
		// A height of 0 with weight 1 lets the list take all the space above the button.
		content.addView(reasons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button send = new Button(this);
		send.setText(R.string.report_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		content.addView(send);
		setContentView(content);
	}

	private void send() {
		// The reason sent is the list position, so the third reason is 2. Missing owner or item
		// extras give 0, and a missing type gives null.
		new ReportContent(getIntent().getStringExtra("type"), getIntent().getIntExtra("ownerID", 0), getIntent().getIntExtra("itemID", 0), reasons.getCheckedItemPosition())
				.setCallback(new ReportContent.Callback() {
					@Override
					public void success() {
						Toast.makeText(ReportContentActivity.this, R.string.report_sent, Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void fail(int ecode, String emsg) {
						// On failure the screen stays open, so the user can send again.
						Toast.makeText(ReportContentActivity.this, ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).wrapProgress(this).exec(this);
	}
}
