/*
 * Runs the photo albums screen, the full-screen photo viewer and the horizontal photo strip under
 * Robolectric against an ApiServer. Before each test, setUp starts a fresh server and signs a seed
 * user in, and tearDown stops the server afterwards. The static helpers open the albums screen
 * through the launcher, find its list, drive an album's long-tap menu, find a pager page's image
 * and fake a left swipe. The app loads everything asynchronously, so each test waits on
 * StandIns.await or awaitRows before it checks the UI or the server's stored rows.
 */
package com.syvitix.androidgvnu;

import static com.syvitix.androidgvnu.fragments.FriendsTest.awaitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvitix.androidgvnu.api.PhotoAlbum;
import com.syvitix.androidgvnu.api.PhotosGetAll;
import com.syvitix.androidgvnu.ui.HorizontalListView;
import com.syvitix.androidgvnu.ui.PhotoFeedView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** The launcher's Photos section (albums), the photo viewer and the photo strip, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	/**
	 * A new server for each test, built in setUp and stopped in tearDown, so no test sees
	 * another's albums or photos.
	 */
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		// start has to come before signIn, because start writes the api_server preference that the
		// sign-in request is sent to.
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the launcher, taps its row at position 14 and builds the FragmentWrapperActivity from
	 * the intent that tap started. Each call makes a new screen that loads its albums from the
	 * server again, which the tests use to check what the server now stores.
	 */
	static Activity openSection() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(NewsTest.find(main.getWindow().getDecorView(), ListView.class)).performItemClick(14);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static ListView albums(Activity act) {
		// Looks inside the PhotoAlbumsView first and only then for a ListView, so the news page's
		// list in the same window is not the one found.
		return NewsTest.find(NewsTest.find(act.getWindow().getDecorView(), PhotoAlbumsView.class), ListView.class);
	}

	/** A long tap on the album, and the item picked from its menu. */
	static void albumAction(ListView list, int position, int item) {
		// The listener is called directly with a null view and id 0, so it gets only the position
		// of the tapped album.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		// The latest alert dialog is the menu the long tap opened; in these tests item 0 opens the
		// edit dialog and item 1 asks to delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void albumsAreCreatedEditedAndDeleted() throws Exception {
		Activity act = openSection();
		// page 0: the friends' new photos
		NewsView news = NewsTest.find(act.getWindow().getDecorView(), NewsView.class);
		// The news page is waited for first, so the count checked at the end of the test is that
		// of a loaded feed.
		StandIns.await(() -> news.getCount() > 0);
		ListView list = albums(act);
		awaitRows(list, "Summer");
		// The create menu item is clicked while the pager shows page 1.
		NewsTest.find(act.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
		shadowOf(act).clickMenuItem(R.id.create);
		// awaitAlert passes over progress dialogs, so this is the title dialog itself.
		AlertDialog create = StandIns.awaitAlert();
		((EditText) create.findViewById(R.id.create_album_title)).setText("Winter");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The new album is listed before Summer.
		awaitRows(list, "Winter, Summer");
		// the next photos.getAlbums has it
		awaitRows(albums(openSection()), "Winter, Summer");
		// Position 0 is Winter, and the edit dialog it opens must come with the current title
		// filled in.
		albumAction(list, 0, 0);
		AlertDialog edit = StandIns.awaitAlert();
		assertEquals("Winter", ((EditText) edit.findViewById(R.id.create_album_title)).getText().toString());
		((EditText) edit.findViewById(R.id.create_album_title)).setText("Winter sea");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitRows(list, "Winter sea, Summer");
		// The rename is checked in the server's stored albums, not only in the list.
		assertEquals("Winter sea", server.row("albums", 2, 0, "").getString("title"));
		// Position 1 is Summer; the delete takes effect only after the confirmation on the next
		// line.
		albumAction(list, 1, 1);
		StandIns.awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitRows(list, "Winter sea");
		awaitRows(albums(openSection()), "Winter sea");
		// the photos feed's cursor ended with its one entry
		assertEquals(1, news.getCount());
	}

	@Test
	public void selectAlbumReturnsTheTappedAlbumAndAnUntitledAlbumIsRefused() throws Exception {
		// With select_album set, the list fragment named by the "class" extra runs as a picker
		// instead of a manager.
		Bundle args = new Bundle();
		args.putBoolean("select_album", true);
		Activity act = Robolectric.buildActivity(FragmentWrapperActivity.class, new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
				.putExtra("class", "PhotoAlbumsListFragment").putExtra("args", args)).setup().get();
		ListView list = albums(act);
		awaitRows(list, "Summer");
		shadowOf(act).clickMenuItem(R.id.create);
		// The dialog is confirmed with its title left empty, so the app shows the error toast and
		// adds no row.
		StandIns.awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.await(() -> act.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		awaitRows(list, "Summer");
		// no edit or delete while choosing
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		// In picker mode a tap finishes the activity and returns the tapped album in the "album"
		// extra.
		list.performItemClick(null, 0, 0);
		assertTrue(act.isFinishing());
		assertEquals("Summer", ((PhotoAlbum) shadowOf(act).getResultIntent().getParcelableExtra("album")).title);
	}

	/**
	 * Finds page number item among the pages the pager holds as children, using the fact that the
	 * pager lays them side by side: in a pager 480 px wide, page 1 has left 480. A page the pager
	 * does not hold raises an AssertionError.
	 */
	static ImageView image(ViewPager pager, int item) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == item * pager.getWidth())
				return NewsTest.find(pager.getChildAt(i), ImageView.class);
		throw new AssertionError("no page " + item);
	}

	/**
	 * Fakes a finger dragging from right to left across the middle of the view. For a view 480 px
	 * wide: down at 470, moves at 440, 410 and so on down to 20 (15 moves, each 10 ms later), and
	 * up at 10. The advancing times give the pager a speed to fling with.
	 */
	static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		int y = v.getHeight() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() - 10, y, 0));
		for (int x = v.getWidth() - 40; x > 10; x -= 30)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, y, 0));
	}

	@Test
	public void viewerOpensAtTheTappedPhotoOfAPostAndSwipesToTheNext() throws Exception {
		// NewsTest.open shows the feed, which reaches 8 posts once it has loaded.
		NewsActivity act = NewsTest.open();
		NewsView nv = NewsTest.news(act);
		StandIns.await(() -> nv.getCount() == 8);
		List<PhotoAttachment.FixedSizeImageView> photos = new ArrayList<PhotoAttachment.FixedSizeImageView>();
		// Starts from one photo thumbnail of Boris Ivanov's post and takes its parent, so that all
		// photos of that post are found in order; the loop skips any other views in that parent.
		ViewGroup thumbs = (ViewGroup) NewsTest.find(NewsTest.row(nv, "Boris Ivanov", R.id.video_preview), PhotoAttachment.FixedSizeImageView.class).getParent();
		for (int i = 0; i < thumbs.getChildCount(); i++)
			if (thumbs.getChildAt(i) instanceof PhotoAttachment.FixedSizeImageView)
				photos.add((PhotoAttachment.FixedSizeImageView) thumbs.getChildAt(i));
		// Tapping the first thumbnail must open the viewer at index 0.
		photos.get(0).performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), intent.getComponent().getClassName());
		PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
		ViewPager pager = NewsTest.find(viewer.getWindow().getDecorView(), ViewPager.class);
		// Index and title are joined into one string so that a failure shows both; the title
		// counts from 1, hence "1 of 2" at index 0.
		assertEquals("0 1 of 2", pager.getCurrentItem() + " " + viewer.getSupportActionBar().getTitle());
		// The swipe is made only after the first bitmap has loaded.
		StandIns.await(() -> image(pager, 0).getDrawable() instanceof BitmapDrawable);
		swipeLeft(pager);
		StandIns.await(() -> pager.getCurrentItem() == 1 && image(pager, 1).getDrawable() instanceof BitmapDrawable);
		assertEquals("2 of 2", viewer.getSupportActionBar().getTitle());
		// back: the photo goes back into its thumbnail, then the viewer closes
		viewer.onBackPressed();
		// The close is waited for, not asserted at once, because the looper must first run the
		// return into the thumbnail.
		StandIns.await(() -> viewer.isFinishing());
	}

	@Test
	public void photoStripShowsPhotosWithoutTheirLargeSize() throws Exception {
		// Five photos, each with an "m" size; only the even ones (0, 2, 4) also have an "x" size,
		// so photos 1 and 3 lack it.
		Vector<Photo> photos = new Vector<Photo>();
		for (int i = 0; i < 5; i++) {
			JSONArray sizes = new JSONArray().put(new JSONObject().put("type", "m").put("src", server.url() + "files/u1.png").put("width", 130).put("height", 98));
			if (i % 2 == 0)
				sizes.put(new JSONObject().put("type", "x").put("src", server.url() + "files/u1.png").put("width", 604).put("height", 453));
			// The pids run from 100 to 104.
			photos.add(new Photo(new JSONObject().put("pid", 100 + i).put("sizes", sizes)));
		}
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PhotoFeedView strip = new PhotoFeedView(host);
		// The total passed equals the list's size, so the strip has nothing more to load. The 2 is
		// the same value the next test gives as owner_id to the server's photos.
		strip.init(photos, 2, photos.size());
		host.setContentView(strip);
		HorizontalListView list = NewsTest.find(strip, HorizontalListView.class);
		// All five must be shown, including the two with no "x" size.
		StandIns.await(() -> list.getAdapter().getCount() == 5);
	}

	@Test
	public void photoStripLoadsMoreAtItsEndAndOpensTheViewer() throws Exception {
		// Adds 39 photos for owner 2 in album 0, one second apart, their files cycling through u1
		// to u9. Together with what the server already holds, the owner has 40, as the later
		// counts show.
		for (int i = 0; i < 39; i++)
			server.insert("photos", new JSONObject().put("owner_id", 2).put("album_id", 0).put("date", 1690001000 + i).put("file", "u" + (1 + i % 9) + ".png")
					.put("width", 800).put("height", 600).put("likes", new org.json.JSONArray()));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PhotoFeedView strip = new PhotoFeedView(host);
		final Vector<Photo> first = new Vector<Photo>();
		final int[] total = {0};
		// execSync returns only after the callback has run, so first and total are filled when
		// init is called: 25 photos and a total of 40.
		new PhotosGetAll(2, 0, 25).setCallback(new PhotosGetAll.Callback() {
			@Override
			public void success(int count, Vector<Photo> photos) {
				total[0] = count;
				first.addAll(photos);
			}

			@Override
			public void fail(int ecode, String emsg) {
			}
		}).execSync();
		strip.init(first, 2, total[0]);
		host.setContentView(strip);
		HorizontalListView list = NewsTest.find(strip, HorizontalListView.class);
		// whole rows only while more are to come
		StandIns.await(() -> list.getAdapter().getCount() == 24);
		// a tap opens the viewer there, which loads the rest of the owner's photos
		list.performItemClick(null, 23, 0);
		// The viewer is built from the intent that the tap started in the host.
		PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		ViewPager pager = NewsTest.find(viewer.getWindow().getDecorView(), ViewPager.class);
		// The viewer opens at the tapped index, and its title counts from 1, hence "24 of 40".
		assertEquals(23, pager.getCurrentItem());
		// The viewer fetches the 15 photos it does not have yet.
		StandIns.await(() -> pager.getAdapter().getCount() == 40);
		assertEquals("24 of 40", viewer.getSupportActionBar().getTitle());
		// the strip's end: 25 more asked for, the 15 left shown
		list.setSelection(23);
		StandIns.await(() -> list.getAdapter().getCount() == 40);
		list.performItemClick(null, 39, 0);
		Intent last = shadowOf(host).getNextStartedActivity();
		// The last item's intent carries index 39, the whole list of 40 and the total of 40.
		assertEquals("39 40 40", last.getBundleExtra("args").getInt("position") + " " + last.getBundleExtra("args").getParcelableArrayList("list").size() + " "
				+ last.getBundleExtra("args").getInt("total"));
	}
}
