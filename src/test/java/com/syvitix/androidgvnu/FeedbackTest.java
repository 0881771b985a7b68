/*
 * Drives the launcher's Feedback section against an ApiServer from StandIns.start(), with an
 * account signed in before each test. Each test opens the section from MainActivity's list, waits
 * through StandIns.await, and reads the rows back through lines(), which turns every adapter view
 * into one string that can be compared. NotificationsView keeps its list, offset and cursor in
 * static fields, and LongPollService keeps its counter statically. Because these outlive a test,
 * newProcess() resets them after sign-in and before the first open, and again wherever a test
 * wants a second start with nothing held in memory.
 */
package com.syvitix.androidgvnu;

import static com.syvitix.androidgvnu.NewsTest.find;
import static com.syvitix.androidgvnu.NewsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.RefreshableListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** The launcher's Feedback section (FeedbackFragment: NotificationsView and the comments feed), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * The ten rows the seeded server gives this account, in the order the section draws them.
	 * Several tests compare whole lists against it, so a change to the seed data or to the
	 * grouping shows up here first.
	 */
	static final List<String> SEED = Arrays.asList("Elena Volkova: Is it still for sale? / Selling my old bike",
			"Igor Morozov: Thanks to Anna Petrova for the talk at the conference", "Boris Ivanov: At the old pier / Where is it?",
			"Igor Morozov shared your post Hello world", "Dmitri Kuznetsov and 2 others liked your post Hello world", "VIEWED",
			"Boris Ivanov liked your photo", "Boris Ivanov liked your video Sunset timelapse", "Igor Morozov followed you",
			"Fedor Sokolov accepted your friend request");
	/**
	 * Started in setUp and stopped in tearDown, so one test's inserts and row edits never reach
	 * another.
	 */
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
		// Runs after sign-in, so no list, cursor or counter left by an earlier test in the same
		// JVM reaches this one.
		newProcess();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The notifications and their paging cursor as a new process has them. */
	static void newProcess() throws Exception {
		NotificationsView.reset();
		// Both fields are written by reflection with a null target, which works only because they
		// are static. Field.set with null on a primitive field throws IllegalArgumentException, so
		// "from" must stay a reference type, while "offset" gets 0.
		for (String name : new String[] { "offset", "from" }) {
			Field f = NotificationsView.class.getDeclaredField(name);
			// Lets the write through whatever access modifier the fields carry.
			f.setAccessible(true);
			f.set(null, name.equals("offset") ? (Object) 0 : null);
		}
		// Puts the unread counter at a known 0, so a test that sets it can see the section change
		// it.
		LongPollService.numNotifications = 0;
	}

	/** Opens the launcher's Feedback section. */
	static FragmentWrapperActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The shadow's performItemClick fires the item listener for position 11 without layout,
		// and the intent that click started becomes the FragmentWrapperActivity's intent on the
		// next line.
		shadowOf(find(main.getWindow().getDecorView(), ListView.class)).performItemClick(11);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static NotificationsView notifications(FragmentWrapperActivity act) {
		// find walks the decor view depth-first and returns the first NotificationsView, or null
		// if there is none.
		return find(act.getWindow().getDecorView(), NotificationsView.class);
	}

	/** The rows as the adapter draws them: a user row's title, a comment's writer, text and item, a post's author and text. */
	static List<String> lines(NotificationsView nv) {
		ListView list = find(nv, ListView.class);
		// The cast expects the ListView to wrap its adapter for headers or footers. Reading the
		// wrapped adapter makes position 0 the first data row, as in SEED.
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter build a fresh view for every row, so rows never
			// share a recycled view and the list needs no layout pass.
			View v = a.getView(i, null, list);
			// The checks run in this order and the first match wins. A row that is itself a
			// TextView, such as "Show 3 more notifications", is taken whole. A post_view row gives
			// author and text, an nc_comment_text row gives writer, text and item, and any other
			// row gives only its nc_user_name.
			if (v instanceof TextView)
				lines.add(((TextView) v).getText().toString());
			else if (v.findViewById(R.id.post_view) != null)
				lines.add(text(v, R.id.poster_name_view) + ": " + text(v, R.id.post_view));
			else if (v.findViewById(R.id.nc_comment_text) != null)
				lines.add(text(v, R.id.nc_user_name) + ": " + text(v, R.id.nc_comment_text) + " / " + text(v, R.id.nc_link));
			else
				lines.add(text(v, R.id.nc_user_name));
		}
		return lines;
	}

	@Test
	public void notificationsListGroupedAsTheServerSendsThemAndClearTheCounter() throws Exception {
		// Set before the section opens, so the assertions below can see loading the list bring it
		// back to 0.
		LongPollService.numNotifications = 3;
		NotificationsView nv = notifications(open());
		// The counter and the broadcast are checked only after the rows match, so they reflect a
		// finished load.
		StandIns.await(() -> lines(nv).equals(SEED));
		assertEquals(0, LongPollService.numNotifications);
		boolean sent = false;
		// Every broadcast the application sent is scanned. One intent with the COUNTERS_UPDATED
		// action anywhere in the list passes, whatever else was sent.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			sent |= "com.syvitix.androidgvnu.COUNTERS_UPDATED".equals(i.getAction());
		assertTrue(sent);
	}

	@Test
	public void filterOfLikesShowsOnlyLikes() throws Exception {
		FragmentWrapperActivity act = open();
		NotificationsView nv = notifications(act);
		// the page, and the refresh after it
		RefreshableListView list = find(nv, RefreshableListView.class);
		// Both conditions are needed: the rows can already equal SEED while the refresh is still
		// running, and the filter must not be applied before that refresh ends.
		StandIns.await(() -> lines(nv).equals(SEED) && !list.isRefreshing());
		shadowOf(act).clickMenuItem(R.id.filter);
		AlertDialog filter = StandIns.awaitAlert();
		// Clicks items 0, 1, 2, 4 and 5 of the dialog's list and leaves item 3 alone. After
		// confirming, only the four like rows of SEED remain, in their seeded order.
		for (int i : new int[] { 0, 1, 2, 4, 5 })
			shadowOf(filter.getListView()).performItemClick(i);
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.await(() -> lines(nv).equals(Arrays.asList("Dmitri Kuznetsov and 2 others liked your post Hello world", "VIEWED",
				"Boris Ivanov liked your photo", "Boris Ivanov liked your video Sunset timelapse")));
		// The choice must persist under the key "notifications_filter" in the preferences this
		// call opens, as "likes".
		assertEquals("likes", act.getSharedPreferences((String) null, Context.MODE_PRIVATE).getString("notifications_filter", null));
	}

	@Test
	public void commentsTabLoadsTheCommentsFeedOnce() throws Exception {
		FragmentWrapperActivity act = open();
		ViewPager pager = find(act.getWindow().getDecorView(), ViewPager.class);
		// The comments feed is the NewsView inside the pager, taken before its page has been
		// shown.
		NewsView comments = find(pager, NewsView.class);
		// Waiting for all ten notifications first gives any eager load time to run. The comments
		// feed must still be empty then, so it loads only when its page is selected.
		StandIns.await(() -> NotificationsView.notifications.size() == 10);
		assertEquals(0, comments.getCount());
		pager.setCurrentItem(1);
		StandIns.await(() -> comments.getCount() == 1);
		assertEquals("[Sunset at the bay, and the cat saw it too]", NewsTest.texts(comments).toString());
		// a comment on Anna's own post: the feed has two posts now, but coming back doesn't load it again
		server.row("posts", 1, 0, "").put("comments", new JSONArray().put(new JSONObject().put("from_id", 2).put("text", "Hi").put("date", 1800000000)));
		// Leaving the page and coming back must not reload. The count stays 1 although the server
		// now has two matching posts.
		pager.setCurrentItem(0);
		pager.setCurrentItem(1);
		// The condition is already true, so this is only a pass through StandIns.await before the
		// count is read.
		StandIns.await(() -> true);
		assertEquals(1, comments.getCount());
		((RefreshableListView) find(comments, ListView.class)).refresh();
		// Only an explicit refresh brings in the second post.
		StandIns.await(() -> comments.getCount() == 2);
	}

	@Test
	public void pagesOnAndExpandsACollapsedGroup() throws Exception {
		// four more comments on the bike post, after Elena's; 40 older ones on two other posts
		for (int i = 0; i < 44; i++)
			server.insert("notifications", new JSONObject().put("user_id", 1).put("type", "comment_post").put("parent", i < 4 ? 10 : 1 + i % 2 * 2)
					.put("from_id", 2 + i % 3).put("text", "Comment " + i).put("date", i < 4 ? 1700002000 + i : 1600000000 - i));
		LongPollService.numNotifications = 1;
		NotificationsView nv = notifications(open());
		StandIns.await(() -> nv.getCount() > 0);
		List<String> first = lines(nv);
		// The four inserts with i 0 to 3 go to parent 10 with the newest dates, 1700002000 + i, so
		// Comment 3 leads. Its writer is 2 + 3 % 3 = 2, and Comment 2's is 2 + 2 % 3 = 4. With the
		// seeded comment the post has five, so two show and three fold into the "Show 3 more" row.
		assertEquals(Arrays.asList("Boris Ivanov: Comment 3 / Selling my old bike", "Dmitri Kuznetsov: Comment 2 / Selling my old bike", "Show 3 more notifications"),
				first.subList(0, 3));
		// The first page shows 20 rows and keeps the rest of what it fetched back.
		assertEquals(20, first.size());
		// 40 asked for: 20 shown, the rest kept back; at the list's end they show, and the next page from the server's offset
		NewsTest.scrollToEnd(nv);
		// The SEED rows give up the seeded comment to the group and gain the group's three rows,
		// 10 - 1 + 3 = 12. The 40 older inserts then make 52.
		StandIns.await(() -> lines(nv).size() == 52);
		// Comment 43 is the oldest insert, dated 1600000000 - 43. Since 43 is odd, its parent is 1
		// + 1 * 2 = 3.
		assertEquals("Clara Smirnova: Comment 43 / Sunset at the bay, and the cat saw it too", lines(nv).get(51));
		NewsTest.scrollToEnd(nv);
		// A second scroll to the end adds no rows, so the last page has been reached.
		assertEquals(52, lines(nv).size());
		ListView list = find(nv, ListView.class);
		// Position headers + 2 is the third data row, the "Show 3 more" row. Clicking it puts the
		// three folded comments in its place, newest first, ending with the seeded one.
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 2);
		assertEquals(Arrays.asList("Clara Smirnova: Comment 1 / Selling my old bike", "Boris Ivanov: Comment 0 / Selling my old bike",
				"Elena Volkova: Is it still for sale? / Selling my old bike"), lines(nv).subList(2, 5));
	}

	@Test
	public void pagingGoesOnAfterTheEndIsReachedDuringAPreload() throws Exception {
		// 100 older comments, enough for several pages past the first.
		for (int i = 0; i < 100; i++)
			server.insert("notifications", new JSONObject().put("user_id", 1).put("type", "comment_post").put("parent", 1 + i % 2 * 2)
					.put("from_id", 2 + i % 3).put("text", "Comment " + i).put("date", 1600000000 - i));
		LongPollService.numNotifications = 1;
		NotificationsView nv = notifications(open());
		StandIns.await(() -> nv.getCount() > 0);
		// the kept-back page shows and the next is preloaded; the end again, before that preload is in
		nv.onScrolledToLastItem();
		nv.onScrolledToLastItem();
		// shown is the count after both calls, so the wait passes only once the preload has added
		// rows. The call after it must then fetch yet another page, so an end reached during a
		// preload must not stop paging.
		int shown = NotificationsView.notifications.size();
		StandIns.await(() -> NotificationsView.notifications.size() > shown);
		int next = NotificationsView.notifications.size();
		nv.onScrolledToLastItem();
		StandIns.await(() -> NotificationsView.notifications.size() > next);
	}

	@Test
	public void errorRetryAndTheFirstPageFromTheCache() throws Exception {
		// The real token is saved so it can be restored. "expired" makes the server refuse every
		// call with its authorization error.
		String token = Auth.accessToken;
		Auth.accessToken = "expired";
		NotificationsView nv = notifications(open());
		ErrorView error = find(nv, ErrorView.class);
		StandIns.await(() -> error.getVisibility() == View.VISIBLE);
		// The ErrorView shows the server's own error text.
		assertEquals("User authorization failed: invalid access_token", text(error, R.id.error_text));
		Auth.accessToken = token;
		error.findViewById(R.id.error_retry).performClick();
		// and the refresh that the section asked for at its start
		RefreshableListView list = find(nv, RefreshableListView.class);
		// Both conditions are needed: the rows can match SEED while the refresh the section asked
		// for at its start is still running.
		StandIns.await(() -> lines(nv).equals(SEED) && !list.isRefreshing());
		// the next start, the server refusing: the page kept from the last load, and the refresh's error
		newProcess();
		Auth.accessToken = "expired";
		NotificationsView next = notifications(open());
		// With the token refused again, the SEED rows still show and the failed refresh is
		// reported as a toast.
		StandIns.await(() -> lines(next).equals(SEED) && ShadowToast.getLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_text), ShadowToast.getTextOfLatestToast());
	}
}
