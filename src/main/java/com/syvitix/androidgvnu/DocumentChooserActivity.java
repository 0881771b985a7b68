/*
 * Builds its own list and Attach button in code and walks the external storage folder by folder.
 * open replaces the list's adapter and clears the checks, so choices never carry over from one
 * folder to another. onBackPressed climbs toward root until it is reached. done collects the
 * checked rows that are files and returns them as the result.
 */
package com.syvitix.androidgvnu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Chooses files of the device's storage to upload as documents: a folder opens in place (Back
 * goes up again), a file is checked, at most the extra "limit" of them, and Attach hands them back
 * as "documents", each a PendingDocumentAttachment with its file's uri and a new upload id.
 */
public class DocumentChooserActivity extends VKActivity {
	private File root, folder;
	private File[] files;
	private ListView list;
	private int limit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.docs);
		// Without the extra, only one file may be chosen.
		limit = getIntent().getIntExtra("limit", 1);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xFFFFFFFF);
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has already toggled the row when this runs, so a count above limit
				// means this check was one too many, and it is undone. For example, with limit 2,
				// checking a third file unchecks it at once. A folder row opens instead, and open
				// drops its check along with the others.
				if (files[position].isDirectory())
					open(files[position]);
				else if (list.getCheckedItemCount() > limit)
					list.setItemChecked(position, false);
			}
		});
		content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button attach = new Button(this);
		attach.setText(R.string.attach);
		attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		content.addView(attach);
		setContentView(content);
		root = Environment.getExternalStorageDirectory();
		open(root);
	}

	/** Lists the folder: its folders first, then its files, each by name. */
	private void open(File dir) {
		folder = dir;
		File[] all = dir.listFiles();
		// listFiles gives null for a folder that can't be read; such a folder then shows as empty.
		files = all != null ? all : new File[0];
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Folders sort before files, and names compare without regard to case, so folder
				// "b/" comes before file "a.txt", and "Apple" before "banana".
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
			names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
		list.clearChoices();
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}

	@Override
	public void onBackPressed() {
		// At the root, Back leaves the screen without setting a result.
		if (!folder.equals(root))
			open(folder.getParentFile());
		else
			super.onBackPressed();
	}

	private void done() {
		ArrayList<PendingDocumentAttachment> docs = new ArrayList<PendingDocumentAttachment>();
		// Checks refer to positions in the current folder only; the isFile test leaves out any
		// folder row that is still checked.
		for (int i = 0; i < files.length; i++)
			if (list.isItemChecked(i) && files[i].isFile())
				docs.add(new PendingDocumentAttachment(Uri.fromFile(files[i]).toString(), UploaderService.getNewID()));
		setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("documents", docs));
		finish();
	}
}
