/*
 * Drives the app's photo upload paths end to end under Robolectric against the ApiServer. A share
 * intent, a caller's intent or the post editor starts an activity, and the gallery picker's result
 * is fed back to it. The UploaderService that the activity started is then run by upload until it
 * stops itself. Each test checks the server's state, either through photos, which turns
 * photos.getAll items into "caption widthxheight" strings, or through newsfeed.get. setUp starts a
 * new server and writes two image files into the public pictures directory, and tearDown stops the
 * server, so every test begins from the same data.
 */
package com.syvitix.androidgvnu;

import static com.syvitix.androidgvnu.fragments.FriendsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvitix.androidgvnu.data.Posts;
import com.syvitix.androidgvnu.mediapicker.GalleryPickerActivity;
import com.syvitix.androidgvnu.mediapicker.GalleryPickerTest;
import com.syvitix.androidgvnu.ui.FlowLayout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/** Sharing images to an album, sending one photo with its caption, a photo added to an edited post, and the upload service's failure and retry, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadsTest {
	/**
	 * Started again for every test. Tests read it through call and table, and change rows got from
	 * row directly; the app's later API calls see those changes.
	 */
	ApiServer server;
	/**
	 * Made in setUp. beach is used inside the styled impick URI, forest is sent as a plain file,
	 * and the broken file is written next to beach.
	 */
	File beach, forest;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The two files get different fill arguments, so their contents differ.
		beach = GalleryPickerTest.image(new File(pictures, "beach.jpg"), 0xff806020);
		forest = GalleryPickerTest.image(new File(pictures, "forest.jpg"), 0xff206020);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the upload service as the app started it, until its queue is done; returns its notification. */
	static Notification upload(Intent started, int notification) throws Exception {
		// startCommand delivers the app's own intent with flags 0 and start id 1, and the service
		// then works through its queue on its own.
		UploaderService service = Robolectric.buildService(UploaderService.class, started).create().startCommand(0, 1).get();
		// Polls until the service has called stopSelf, so the notification read next is the final
		// one and not a progress one.
		StandIns.await(() -> shadowOf(service).isStoppedBySelf());
		// The id is chosen by the caller: these tests read 324 after a successful run and 325
		// after the refused upload.
		return shadowOf((NotificationManager) VKApplication.context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notification);
	}

	/** The album's photos as photos.getAll gives them: "caption widthxheight", newest first. */
	String photos(int album) throws Exception {
		// Owner 1 is the user signed in by sendSingle and by the shared-images test.
		return photos(1, album);
	}

	String photos(int owner, int album) throws Exception {
		// owner is passed both as owner_id and as call's third argument, so the listing is made as
		// that user.
		JSONArray items = ((JSONObject) server.call("photos.getAll", Collections.singletonMap("owner_id", "" + owner), owner)).getJSONArray("items");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < items.length(); i++) {
			JSONObject ph = items.getJSONObject(i);
			// Index 2 of sizes gives the size shown. A photo with an empty caption comes out as "
			// 400x300", with the leading space.
			JSONObject x = ph.getJSONArray("sizes").getJSONObject(2);
			// Every photo of the owner is fetched and filtered here, so the server's order is kept
			// within the album.
			if (ph.getInt("aid") == album)
				b.append(b.length() > 0 ? ", " : "").append(ph.getString("text")).append(" ").append(x.getInt("width")).append("x").append(x.getInt("height"));
		}
		// An album without photos gives the empty string.
		return b.toString();
	}

	@Test
	public void sharedImagesGoToTheChosenAlbum() throws Exception {
		ArrayList<Uri> shared = new ArrayList<Uri>();
		shared.add(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"));
		shared.add(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"));
		// Two media store URIs in one ACTION_SEND_MULTIPLE intent, so one run uploads more than
		// one file.
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
		// the manifest makes the app a target for shared images
		String target = VKApplication.context.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name;
		// Resolving through the package manager tests the manifest's intent filter rather than
		// naming the activity.
		assertEquals(SendToAlbumActivity.class.getName(), target);
		SendToAlbumActivity act = Robolectric.buildActivity(SendToAlbumActivity.class, share.setClassName(VKApplication.context, target)).setup().get();
		// nobody is signed in: the sign-in comes first
		Intent login = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		StandIns.signIn("anna@example.com", "anna-pass");
		// The sign-in result must come back as RESULT_OK after signIn, or the album dialog never
		// opens.
		shadowOf(act).receiveResult(login, Activity.RESULT_OK, null);
		AlertDialog albums = StandIns.awaitAlert();
		// The signed-in user's first album is listed first, and the click on item 0 chooses it.
		assertEquals("Summer", albums.getListView().getAdapter().getItem(0));
		shadowOf(albums).clickOnItem(0);
		// the picker shows the shared images, both selected; its Done hands them back
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, pick).setup().get();
		StandIns.await(() -> picker.findViewById(289) != null);
		((View) picker.findViewById(289).getParent()).performClick();
		// The picker finishes with RESULT_OK, and its result intent is forwarded to the waiting
		// activity below.
		GalleryPickerTest.result(picker, Activity.RESULT_OK);
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The activity finishes once it has handed the files to the service.
		assertTrue(act.isFinishing());
		// The intent the activity started is run here, so the service gets exactly what the app
		// put in it.
		Notification done = upload(shadowOf(act).getNextStartedService(), 324);
		assertEquals(act.getString(R.string.photos_upload_ok_long), shadowOf(done).getContentText());
		// The two shared images come first, each with an empty caption, ahead of the album's two
		// older photos.
		assertEquals(" 400x300,  400x300,  453x604, Beach 604x453", photos(1));
	}

	@Test
	public void sharedImageGoesToANewAlbumWhenThereIsNone() throws Exception {
		// This user has no album, so the dialog's only first entry is the "new album" item.
		StandIns.signIn("boris@example.com", "boris-pass");
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"));
		SendToAlbumActivity act = Robolectric.buildActivity(SendToAlbumActivity.class, share.setClass(VKApplication.context, SendToAlbumActivity.class)).setup().get();
		AlertDialog albums = StandIns.awaitAlert();
		assertEquals(act.getString(R.string.new_album), albums.getListView().getAdapter().getItem(0));
		shadowOf(albums).clickOnItem(0);
		// the album is made, then the picker shows the image
		StandIns.await(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, pick).setup().get();
		GalleryPickerTest.viewer(picker);
		GalleryPickerTest.press(picker.findViewById(292));
		GalleryPickerTest.result(picker, Activity.RESULT_OK);
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		upload(shadowOf(act).getNextStartedService(), 324);
		// Row 1 of the albums table is the album made here; its title and owner id 2 are checked
		// together.
		JSONObject album = server.table("albums").getJSONObject(1);
		assertEquals("Shared photos of 2", album.getString("title") + " of " + album.getInt("owner_id"));
		// The new album holds just the one shared image, with an empty caption.
		assertEquals(" 400x300", photos(2, album.getInt("id")));
	}

	/** SendSinglePhotoActivity as a caller starts it, for the user's album 1. */
	SendSinglePhotoActivity sendSingle(String file) throws Exception {
		// Signs in first, because the activity sends for the signed-in user.
		StandIns.signIn("anna@example.com", "anna-pass");
		HashMap<String, String> params = new HashMap<String, String>();
		// req_params goes in as a HashMap extra, and aid 1 selects album 1; info is the label
		// passed with it.
		params.put("aid", "1");
		Intent intent = new Intent(VKApplication.context, SendSinglePhotoActivity.class).putExtra("file", file).putExtra("req_params", params)
				.putExtra("info", "Summer");
		// visible() attaches the window, so that send can find the Send button among its
		// touchables.
		return Robolectric.buildActivity(SendSinglePhotoActivity.class, intent).setup().visible().get();
	}

	/** Types the caption and taps Send; returns what the activity started. */
	static Intent send(SendSinglePhotoActivity act, String caption) {
		((EditText) act.findViewById(R.id.photo_descr)).setText(caption);
		// Finds the Send button by its text. When several views match, the last one wins; when
		// none matches, send stays null and performClick throws.
		View send = null;
		for (View v : act.getWindow().getDecorView().getRootView().getTouchables())
			if (v instanceof android.widget.TextView && act.getString(R.string.send).equals(((android.widget.TextView) v).getText().toString()))
				send = v;
		send.performClick();
		// The activity closes right after handing the photo to the service.
		assertTrue(act.isFinishing());
		return shadowOf(act).getNextStartedService();
	}

	@Test
	public void styledPhotoIsSentWithItsCaption() throws Exception {
		// The crop parameters after the file path make a square picture: the image shown below and
		// the uploaded size are both checked as square.
		String styled = "impick://" + beach + "?crop=50.0,0.0,350.0,300.0,400.0,300.0,0.0,0.0,1.0";
		SendSinglePhotoActivity act = sendSingle(styled);
		// the styled picture: the cropped square
		ImageView image = (ImageView) act.findViewById(R.id.photo_image);
		// The image is decoded off the main thread, so the test waits until a BitmapDrawable is
		// set.
		StandIns.await(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
		// The hint is hidden once a picture is shown.
		assertEquals(View.GONE, act.findViewById(R.id.photo_hint).getVisibility());
		Notification done = upload(send(act, "Dunes"), 324);
		assertEquals(act.getString(R.string.photo_upload_ok_long), shadowOf(done).getContentText());
		// The new captioned photo comes first at 300x300, ahead of the album's two older photos.
		assertEquals("Dunes 300x300,  453x604, Beach 604x453", photos(1));
		// the server serves the stored file back at its address
		String src = ((JSONObject) server.call("photos.getAll", Collections.singletonMap("owner_id", "1"), 1)).getJSONArray("items")
				.getJSONObject(0).getJSONArray("sizes").getJSONObject(0).getString("src");
		try (InputStream in = new URL(src).openStream()) {
			// Reading four bytes shows that the address gives back a body that is not empty.
			assertTrue(in.read(new byte[4]) == 4);
		}
	}

	@Test
	public void undecodablePhotoLeavesTheImageEmpty() throws Exception {
		File broken = new File(beach.getParentFile(), "broken.jpg");
		// Plain text bytes under a .jpg name, so the decode fails.
		Files.write(broken.toPath(), "not an image".getBytes());
		SendSinglePhotoActivity act = sendSingle("file://" + broken);
		// the decode runs on its own thread; what it posts runs while this waits
		long start = System.currentTimeMillis();
		StandIns.await(() -> System.currentTimeMillis() - start > 1000);
		// A failed decode leaves the ImageView without a drawable.
		assertEquals(null, ((ImageView) act.findViewById(R.id.photo_image)).getDrawable());
		// The activity stays open after the failure.
		assertTrue(!act.isFinishing());
	}

	@Test
	public void refusedUploadIsRetriedFromItsNotification() throws Exception {
		SendSinglePhotoActivity act = sendSingle("file://" + forest);
		Intent started = send(act, "Pines");
		// the album isn't the user's for now: the server refuses its upload address
		JSONObject album = server.row("albums", 1, 0, "");
		album.put("owner_id", 2);
		// The failure notification is read under its own id, 325.
		Notification failed = upload(started, 325);
		assertEquals(act.getString(R.string.uploading_photo_err_notify), shadowOf(failed).getContentText());
		// The refused upload added nothing to album 1.
		assertEquals(" 453x604, Beach 604x453", photos(1));
		// The owner is restored before the retry, so this time the server gives the upload
		// address.
		album.put("owner_id", 1);
		// The failure notification's content intent carries the retry request, with action RETRY.
		Intent retry = shadowOf(failed.contentIntent).getSavedIntent();
		assertEquals("RETRY", retry.getAction());
		// The retry intent starts the service again and runs it to the end.
		upload(retry, 324);
		// Pines is now the newest photo, after being refused once.
		assertEquals("Pines 400x300,  453x604, Beach 604x453", photos(1));
	}

	/** The photos on the card of the feed's first post with photos. */
	static int cardPhotos(NewsView nv) {
		// Looks at the rows in feed order and counts the children of the first FlowLayout; returns
		// 0 when no row has one.
		for (View v : NewsTest.rows(nv))
			if (v instanceof FlowLayout)
				return ((FlowLayout) v).getChildCount();
		return 0;
	}

	@Test
	public void photoAddedToAnEditedPostIsUploadedAndPostedWithIt() throws Exception {
		StandIns.signIn("anna@example.com", "anna-pass");
		// Posts.feed is static, so a feed left by an earlier test would otherwise be shown here.
		Posts.feed.clear();
		// Anna's post with her photo 2, new enough to be edited
		server.row("posts", 10, 0, "").put("date", System.currentTimeMillis() / 1000 - 60).put("attachments", new JSONArray("[{type:photo,photo:2}]"));
		NewsActivity act = NewsTest.open();
		NewsView nv = NewsTest.news(act);
		// Waits until the feed has its eight entries before reading the card.
		StandIns.await(() -> nv.getCount() == 8);
		assertEquals(1, cardPhotos(nv));
		NewsTest.menu(nv, "Anna Petrova", R.string.edit);
		NewPostActivity edit = Robolectric.buildActivity(NewPostActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		// "add photo": the forest picked in the picker
		for (View v : edit.getWindow().getDecorView().getTouchables())
			if (v instanceof Button && edit.getString(R.string.add_photo).equals(((Button) v).getText().toString()))
				v.performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, pick).setup().get();
		GalleryPickerTest.albums(picker);
		GalleryPickerTest.check(GalleryPickerTest.openAlbum(picker, 0, 2), 1);
		((View) picker.findViewById(289).getParent()).performClick();
		GalleryPickerTest.result(picker, Activity.RESULT_OK);
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The editor's first EditText gets the new text, and its first Button sends the edit.
		NewsTest.find(edit.getWindow().getDecorView(), EditText.class).setText("Selling my old red bike");
		NewsTest.find(edit.getWindow().getDecorView(), Button.class).performClick();
		assertTrue(edit.isFinishing());
		// The edit goes through the upload service: the photo is uploaded first and then the post
		// is changed.
		Notification done = upload(shadowOf(edit).getNextStartedService(), 324);
		assertEquals(edit.getString(R.string.wall_ok_long), shadowOf(done).getContentText());
		// POST_REPLACED: the card shows both photos and the new text
		StandIns.await(() -> cardPhotos(nv) == 2);
		assertTrue(NewsTest.texts(nv).contains("Selling my old red bike"));
		// wall.edit carried the post's photo and the uploaded one, a wall photo of Anna's: the next newsfeed.get has both
		JSONObject item = ((JSONObject) server.call("newsfeed.get", new HashMap<String, String>(), 1)).getJSONArray("items").getJSONObject(0);
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < item.getJSONArray("attachments").length(); i++) {
			JSONObject ph = item.getJSONArray("attachments").getJSONObject(i).getJSONObject("photo");
			ids.append(" photo" + ph.getInt("owner_id") + "_" + ph.getInt("pid") + " in " + ph.getInt("aid"));
		}
		// The post keeps its old photo first, followed by the uploaded one in a different album;
		// each is formatted as photo, owner, underscore, pid, then its album.
		assertEquals("10: photo1_2 in 1 photo1_4 in -7", item.getInt("post_id") + ":" + ids);
	}
}
