/*
 * Tests the Documents screen: listing the signed-in user's documents with type and size, opening
 * an image in the photo viewer, downloading other files, deleting through a confirm dialog and
 * uploading a file picked in DocumentChooserActivity. Each test reaches the screen through
 * BlacklistTest.open and reads rows through rows(), which waits for a given count first.
 * serverDocs() reads the server's list straight through server.call, so each change is checked
 * both on screen and on the server.
 */
package com.syvitix.androidgvnu;

import static com.syvitix.androidgvnu.fragments.FriendsTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/** The launcher's Documents section against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static Activity open() {
		return BlacklistTest.open(16, FragmentWrapperActivity.class);
	}

	/** The rows once there are so many: "title: type, info", comma separated. */
	static String rows(ListView list, int count) throws Exception {
		// The adapter holds one row beyond the documents, so three documents mean a count of 4.
		StandIns.await(() -> list.getAdapter().getCount() - 1 == count);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) {
			View v = list.getAdapter().getView(i, null, list);
			b.append(i > 0 ? ", " : "").append(((TextView) v.findViewById(R.id.docs_item_title)).getText()).append(": ")
					.append(((TextView) v.findViewById(R.id.docs_item_type)).getText()).append(", ").append(((TextView) v.findViewById(R.id.docs_item_info)).getText());
		}
		return b.toString();
	}

	/** The user's documents as the server lists them now, by title. */
	String serverDocs() throws Exception {
		// Reads the documents of owner 1 from the server directly, bypassing the app.
		JSONArray items = ((JSONObject) server.call("execute.getDocs", Collections.singletonMap("owner_id", "1"), 1)).getJSONArray("items");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < items.length(); i++)
			b.append(i > 0 ? ", " : "").append(items.getJSONObject(i).getString("title"));
		return b.toString();
	}

	@Test
	public void documentsShowWithTheirSizesAndOpen() throws Exception {
		// Inserted before the screen opens, so the first load includes it; it lists first and its
		// 2048 bytes show as "2.0 KB", while 98 bytes show as "98 B".
		server.insert("docs", new JSONObject().put("owner_id", 1).put("title", "Map.png").put("ext", "png").put("size", 2048).put("file", "u4.png"));
		Activity act = open();
		ListView list = BlacklistTest.list(act);
		assertEquals("Map.png: PNG, png, 2.0 KB, Gift: PNG, png, 98 B, Report.pdf: PDF, pdf, 1.2 KB", rows(list, 3));
		// an image opens in the photo viewer
		list.performItemClick(null, 0, 0);
		Intent viewer = shadowOf(act).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(server.url() + "files/u4.png Map.png", viewer.getBundleExtra("args").getString("doc_url") + " " + viewer.getBundleExtra("args").getString("doc_title"));
		// another file is downloaded into Downloads
		list.performItemClick(null, 2, 0);
		DownloadManager.Request req = shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertEquals(server.url() + "files/u1.png", shadowOf(req).getUri().toString());
		// The download goes to the public Downloads folder under the server file's name.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "u1.png").getPath(), shadowOf(req).getDestination().getPath());
	}

	@Test
	public void deletedDocumentLeavesTheListAndTheServer() throws Exception {
		Activity act = open();
		ListView list = BlacklistTest.list(act);
		rows(list, 2);
		// A long click opens the item dialog, whose item 1 leads to the delete confirmation.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog confirm = StandIns.awaitAlert();
		assertEquals(act.getString(R.string.document_delete_confirm), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// rows waits for the count to drop to one before reading, so the deletion has reached the
		// list.
		assertEquals("Gift: PNG, png, 98 B", rows(list, 1));
		assertEquals("Birthday card", serverDocs());
	}

	@Test
	public void chosenFileIsUploadedAndShowsFirst() throws Exception {
		// "Buy milk\n" is 9 bytes, which the list later shows as "9 B".
		File notes = new File(Environment.getExternalStorageDirectory(), "Documents/notes.txt");
		notes.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(notes)) {
			out.write("Buy milk\n".getBytes("UTF-8"));
		}
		Activity act = open();
		ListView list = BlacklistTest.list(act);
		rows(list, 2);
		shadowOf(act).clickMenuItem(R.id.add);
		// The add menu item starts the chooser for a result; its intent is kept to pair with the
		// result below.
		Intent choose = shadowOf(act).getNextStartedActivityForResult().intent;
		DocumentChooserActivity chooser = Robolectric.buildActivity(DocumentChooserActivity.class, choose).setup().get();
		// the storage's folders, then its files; the folder opens, its file is checked
		ListView files = find(chooser.getWindow().getDecorView(), ListView.class);
		@SuppressWarnings("unchecked")
		int folder = ((ArrayAdapter<String>) files.getAdapter()).getPosition("Documents/");
		shadowOf(files).performItemClick(folder);
		assertEquals("notes.txt", files.getAdapter().getItem(0));
		shadowOf(files).performItemClick(0);
		// The chooser's first Button confirms the checked file.
		find(chooser.getWindow().getDecorView(), Button.class).performClick();
		// Hands the chooser's result back to the Documents screen, which then starts the upload
		// service.
		shadowOf(act).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		UploadsTest.upload(shadowOf(act).getNextStartedService(), 324);
		assertEquals("notes.txt: TXT, txt, 9 B, Gift: PNG, png, 98 B, Report.pdf: PDF, pdf, 1.2 KB", rows(list, 3));
		// The new upload is first both on screen and on the server.
		assertEquals("notes.txt, Birthday card, Report.pdf", serverDocs());
	}
}
