package com.syvitix.androidgvnu.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidgvnu.FriendsActivity;
import com.syvitix.androidgvnu.ImageCache;
import com.syvitix.androidgvnu.LongPollService;
import com.syvitix.androidgvnu.MainActivity;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.StandIns;
import com.syvitix.androidgvnu.UserProfile;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.cache.Cache;
import com.syvitix.androidgvnu.data.Friends;
import com.syvitix.androidgvnu.ui.RefreshableListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/** The launcher's Friends and Friend requests sections, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
		// data.Friends keeps its list from the test before
		final boolean[] done = {false};
		// The one-element array lets the lambda set a flag that the wait can read.
		Friends.setListener(friends -> done[0] = true);
		Friends.reload(true);
		StandIns.await(() -> done[0]);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static ListView open(int section) {
		return open(section, FriendsActivity.class);
	}

	/** Opens a launcher section in its host activity; returns the list it shows. */
	static ListView open(int section, Class<? extends Activity> host) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicks the launcher row at index section. The launcher answers by starting the section's
		// activity, which is then built from that intent.
		shadowOf(find(main.getWindow().getDecorView(), ListView.class)).performItemClick(section);
		Intent next = shadowOf(main).getNextStartedActivity();
		return find(Robolectric.buildActivity(host, next).setup().get().getWindow().getDecorView(), ListView.class);
	}

	/**
	 * Depth-first search that returns v itself when it matches, otherwise the first match among
	 * its descendants in child order, or null when there is none.
	 */
	public static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		T r = null;
		for (int i = 0; r == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			r = find(((ViewGroup) v).getChildAt(i), c);
		return r;
	}

	/** The rows as the adapter draws them: "[title]" or a name, comma separated. */
	static String rows(ListView list) {
		// Unwraps a HeaderViewListAdapter so header and footer views are not counted as rows.
		ListAdapter a = list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			// A row that is a TextView is a section header. Other rows keep the name in
			// flist_item_text, or in friend_req_name on the requests list.
			TextView name = v instanceof TextView ? (TextView) v : (TextView) (v.findViewById(R.id.flist_item_text) != null ? v.findViewById(R.id.flist_item_text) : v.findViewById(R.id.friend_req_name));
			b.append(b.length() > 0 ? ", " : "").append(v instanceof TextView ? "[" + name.getText() + "]" : name.getText());
		}
		return b.toString();
	}

	public static void awaitRows(final ListView list, final String expected) throws Exception {
		try {
			StandIns.await(() -> rows(list).equals(expected));
		} catch (AssertionError x) {
			// Turns the wait's failure into a comparison that shows the expected and actual rows.
			assertEquals(expected, rows(list));
		}
	}

	/** The row of a user, as the adapter draws it when it scrolls into view. */
	public static View row(ListView list, int uid) {
		// Matches rows by adapter item id, which here is the user id; getView with a null
		// convertView draws a fresh row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == uid)
				return list.getAdapter().getView(i, null, list);
		throw new AssertionError("no row for " + uid);
	}

	@Test
	public void friendListShowsFriendsAndSearchesByLastName() throws Exception {
		ListView list = open(0);
		// Important friends come first, then lettered sections by first name, so a friend can
		// appear twice.
		awaitRows(list, "[Important friends], Boris Ivanov, Clara Smirnova, Dmitri Kuznetsov, Elena Volkova, Fedor Sokolov, "
				+ "[B], Boris Ivanov, [C], Clara Smirnova, [D], Dmitri Kuznetsov, [E], Elena Volkova, [F], Fedor Sokolov");
		// the rows' photos, from the stand-in
		StandIns.await(() -> ImageCache.getFromTop(server.url() + "files/u2.png") != null);
		// Typing filters the loaded friends at once; the server's search results follow.
		find(list.getRootView(), EditText.class).setText("smi");
		// the local match, then users.search's page once the list's end shows
		awaitRows(list, "[Search results], Clara Smirnova, [Global search], Clara Smirnova");
	}

	@Test
	public void firstBuildChangesTheListOnlyOnTheUiThread() throws Exception {
		FriendsActivity act = (FriendsActivity) open(0).getContext();
		ArrayList<UserProfile> users = new ArrayList<UserProfile>();
		// The listener fills users, and that same list object is later handed to setData.
		Friends.setListener(users::addAll);
		Friends.reload(false);
		FriendListFragment f = new FriendListFragment();
		f.setArguments(new Bundle());
		act.getSupportFragmentManager().beginTransaction().add(R.id.fragment_wrapper, f).commit();
		act.getSupportFragmentManager().executePendingTransactions();
		ListView list = find(f.getView(), ListView.class);
		f.setData(users, true, true);
		// the build runs on a thread of its own; what the list reads changes on the UI thread
		Thread.sleep(500);
		// The sleep blocks the test thread, which is Robolectric's UI thread, so the list must
		// still be empty after it.
		assertEquals("", rows(list));
		awaitRows(list, "[Important friends], Boris Ivanov, Clara Smirnova, Dmitri Kuznetsov, Elena Volkova, Fedor Sokolov, "
				+ "[B], Boris Ivanov, [C], Clara Smirnova, [D], Dmitri Kuznetsov, [E], Elena Volkova, [F], Fedor Sokolov");
	}

	@Test
	public void sectionsFollowTheSortPreference() throws Exception {
		// Sorting by last name groups the sections by the last name's letter, so Smirnova and
		// Sokolov share S.
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("friendsOrderNew", "lastname").commit();
		ListView list = open(0);
		awaitRows(list, "[Important friends], Boris Ivanov, Clara Smirnova, Dmitri Kuznetsov, Elena Volkova, Fedor Sokolov, "
				+ "[I], Boris Ivanov, [K], Dmitri Kuznetsov, [S], Clara Smirnova, Fedor Sokolov, [V], Elena Volkova");
		// hints: the server's order, in one untitled section
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("friendsOrderNew", "hints").commit();
		// A new section instance is opened so that it reads the changed preference.
		awaitRows(open(0), "Boris Ivanov, Clara Smirnova, Dmitri Kuznetsov, Elena Volkova, Fedor Sokolov");
	}

	@Test
	public void onlineFilterShowsOnlyOnlineFriends() throws Exception {
		ListView list = open(0);
		StandIns.await(() -> list.getAdapter().getCount() > 2);
		// The only CheckBox in the window is the online filter.
		find(list.getRootView(), CheckBox.class).performClick();
		awaitRows(list, "Boris Ivanov, Dmitri Kuznetsov");
		// a search, then the field cleared: the online friends again
		find(list.getRootView(), EditText.class).setText("smi");
		awaitRows(list, "[Search results], Clara Smirnova, [Global search], Clara Smirnova");
		find(list.getRootView(), EditText.class).setText("");
		awaitRows(list, "Boris Ivanov, Dmitri Kuznetsov");
	}

	@Test
	public void onlineBoxDuringASearchKeepsTheSearch() throws Exception {
		ListView list = open(0);
		StandIns.await(() -> list.getAdapter().getCount() > 2);
		find(list.getRootView(), EditText.class).setText("smi");
		awaitRows(list, "[Search results], Clara Smirnova, [Global search], Clara Smirnova");
		find(list.getRootView(), CheckBox.class).performClick();
		// Waits half a second so that any reload the checkbox caused would already have changed
		// the rows.
		long t = System.currentTimeMillis();
		StandIns.await(() -> System.currentTimeMillis() > t + 500);
		awaitRows(list, "[Search results], Clara Smirnova, [Global search], Clara Smirnova");
		find(list.getRootView(), EditText.class).setText("");
		awaitRows(list, "Boris Ivanov, Dmitri Kuznetsov");
	}

	@Test
	public void acceptAndDeclineRequests() throws Exception {
		// Read before the section opens; one accept and one decline must lower it by exactly 2.
		int counter = LongPollService.numFriendRequests;
		ListView list = open(1);
		awaitRows(list, "[People you may know], Vera Lebedeva, [Friend requests], Galina Orlova, Igor Morozov");
		// Users 7 and 8 are the two requests: 7 is accepted and 8 declined.
		row(list, 7).findViewById(R.id.friend_req_btn_add).performClick();
		row(list, 8).findViewById(R.id.friend_req_btn_decline).performClick();
		StandIns.await(() -> LongPollService.numFriendRequests == counter - 2);
		ArrayList<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			sent.add(i.getAction().replace("com.syvitix.androidgvnu.", ""));
		// Each handled request sends FRIEND_REQUESTS_CHANGED and then COUNTERS_UPDATED, printed
		// here without the package prefix.
		assertEquals("[FRIEND_REQUESTS_CHANGED, COUNTERS_UPDATED, FRIEND_REQUESTS_CHANGED, COUNTERS_UPDATED]", sent.toString());
		((RefreshableListView) list).refresh();
		awaitRows(list, "[People you may know], Vera Lebedeva");
		assertFriends("Galina Orlova");
	}

	@Test
	public void failedAcceptIsQueuedAndSentAgain() throws Exception {
		ListView list = open(1);
		awaitRows(list, "[People you may know], Vera Lebedeva, [Friend requests], Galina Orlova, Igor Morozov");
		// Port 1 on the local host has nothing listening, so friends.add fails and is kept in the
		// cache of requests.
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", "http://127.0.0.1:1/").commit();
		row(list, 7).findViewById(R.id.friend_req_btn_add).performClick();
		StandIns.await(() -> Cache.getApiRequests().size() == 1);
		// The kept request stores its method and its arguments as JSON.
		assertEquals("friends.add {\"user_id\":\"7\"}", Cache.getApiRequests().get(0).method + " " + Cache.getApiRequests().get(0).args);
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", server.url()).commit();
		// the next request that goes through sends the kept one after it
		((RefreshableListView) list).refresh();
		// The queue empties only once the kept friends.add has been sent.
		StandIns.await(() -> Cache.getApiRequests().isEmpty());
		assertFriends("Galina Orlova");
	}

	/** The next friends.get has the user. */
	static void assertFriends(final String name) throws Exception {
		final ArrayList<String> names = new ArrayList<String>();
		// Replaces whatever listener was set before, such as setUp's.
		Friends.setListener(new Friends.Listener() {
			@Override
			public void onFriendsChanged(ArrayList<UserProfile> friends) {
				for (UserProfile u : friends)
					names.add(u.fullName);
			}
		});
		Friends.reload(true);
		// Waits for a non-empty list, so a reload that delivers nothing times the wait out.
		StandIns.await(() -> names.size() > 0);
		assertTrue(names.toString(), names.contains(name));
	}
}
