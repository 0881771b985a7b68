/*
 * Drives the Groups, Events and Group invitations sections of GroupsActivity against an ApiServer
 * that each test starts through signIn and stops in tearDown. Rows are read through FriendsTest's
 * helpers, and subtitles through subtitle. The static data.Groups list is read through groupNames,
 * which installs a listener, reloads and blocks until groups.get answers. Some steps change server
 * state behind the app's back, with server.call or by pointing the api_server preference somewhere
 * unreachable. A refresh or search then shows whether the app picks the change up, queues a failed
 * request or reports the error.
 */
package com.syvitix.androidgvnu.fragments;

import static com.syvitix.androidgvnu.fragments.FriendsTest.awaitRows;
import static com.syvitix.androidgvnu.fragments.FriendsTest.find;
import static com.syvitix.androidgvnu.fragments.FriendsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.GroupsActivity;
import com.syvitix.androidgvnu.LongPollService;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.StandIns;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.Group;
import com.syvitix.androidgvnu.cache.Cache;
import com.syvitix.androidgvnu.data.Groups;
import com.syvitix.androidgvnu.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** The launcher's Groups, Events and Group invitations sections, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	ApiServer server;

	/** Starts the stand-in and signs the user in; data.Groups keeps its list from the test before, so it loads anew. */
	void signIn(String login, String pass) throws Exception {
		server = StandIns.start();
		StandIns.signIn(login, pass);
		// Only the wait matters here and the names are dropped: without it, the list left by the
		// previous test could answer this test's first reads.
		groupNames();
	}

	@After
	public void tearDown() {
		// Every test calls signIn before anything else, so server is always set by the time this
		// runs.
		server.stop();
	}

	static ListView open(int section) {
		// Builds GroupsActivity on the given section through FriendsTest.open and returns that
		// section's list.
		return FriendsTest.open(section, GroupsActivity.class);
	}

	/** The subtitle of a row, counted as FriendsTest.rows counts them. */
	static String subtitle(ListView list, int pos) {
		// Unwrapping the HeaderViewListAdapter makes pos count data rows only, skipping the list's
		// header views; getView is passed no convertView, so a fresh row is built each time.
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return ((TextView) a.getView(pos, null, list).findViewById(R.id.flist_item_subtext)).getText().toString();
	}

	/** The names of data.Groups after the next groups.get. */
	static ArrayList<String> groupNames() throws Exception {
		final ArrayList<String> names = new ArrayList<String>();
		// A one-element array, because the lambda may only capture an effectively final local, yet
		// must report that it ran.
		final boolean[] done = {false};
		// The listener is set before reload, so an answer that comes back quickly is not missed;
		// it replaces any listener set earlier.
		Groups.setListener(groups -> {
			for (Group g : groups)
				names.add(g.name);
			done[0] = true;
		});
		Groups.reload(true);
		// Returns only after the listener has filled names, so the caller always sees a complete
		// list.
		StandIns.await(() -> done[0]);
		return names;
	}

	@Test
	public void groupListShowsGroupsSearchesAndReloads() throws Exception {
		signIn("anna@example.com", "anna-pass");
		// Section 3 lists the user's groups, in the order the server's groups.get gives them.
		ListView list = open(3);
		awaitRows(list, "Hiking Club, City News");
		assertEquals("Open group, Public page", subtitle(list, 0) + ", " + subtitle(list, 1));
		// Admin rights are checked by group id: group 3 is one the user administers, group 1 is
		// not.
		assertTrue(Groups.isGroupAdmin(3));
		assertFalse(Groups.isGroupAdmin(1));
		// the local match, then groups.search's page once the list's end shows
		find(list.getRootView(), EditText.class).setText("club");
		awaitRows(list, "[Search results], Hiking Club, [Global search], Hiking Club, Book Club");
		find(list.getRootView(), EditText.class).setText("");
		awaitRows(list, "Hiking Club, City News");
		// pull-to-refresh runs groups.get again
		HashMap<String, String> join = new HashMap<String, String>();
		join.put("group_id", "5");
		// Group 5 is joined on the server side only, so the app can learn of it only through a
		// fresh groups.get.
		server.call("groups.join", join, 1);
		((RefreshableListView) list).refresh();
		awaitRows(list, "Hiking Club, City News, Book Club");
		assertEquals("Closed group", subtitle(list, 2));
		// a global search that can't reach the server says so
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", "http://127.0.0.1:1/").commit();
		find(list.getRootView(), EditText.class).setText("news");
		// The local match still shows; only the global search part fails, and that failure raises
		// the err_text toast.
		StandIns.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(VKApplication.context.getString(R.string.err_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventsGoToUpcomingAndPast() throws Exception {
		signIn("boris@example.com", "boris-pass");
		ListView list = open(4);
		awaitRows(list, "[Upcoming events], Jazz Night, [Past events], Spring Fair");
		// Row 1 is the first event after its section header; its subtitle is the event's time in
		// seconds, formatted by Global.langDate.
		assertEquals(Global.langDate(VKApplication.context.getResources(), 1893456000), subtitle(list, 1));
	}

	@Test
	public void acceptAndDeclineInvitations() throws Exception {
		signIn("anna@example.com", "anna-pass");
		// LongPollService keeps this counter in a static field, so it is read before any answer
		// and compared with relative values later.
		int counter = LongPollService.numGroupInvitations;
		ListView list = open(5);
		awaitRows(list, "Jazz Night, Book Club");
		// Row positions are counted as FriendsTest.row counts them, not as invitation indices.
		View jazz = row(list, 2), books = row(list, 5);
		assertEquals("Boris Ivanov invites you, 1 member", ((TextView) jazz.findViewById(R.id.friend_req_info)).getText() + ", "
				+ ((TextView) jazz.findViewById(R.id.friend_req_nmutual)).getText());
		// only an event can be answered "unsure"
		assertEquals(View.VISIBLE + " " + View.GONE, jazz.findViewById(R.id.friend_req_btn_add2).getVisibility() + " "
				+ books.findViewById(R.id.friend_req_btn_add2).getVisibility());
		// Accepting joins the group and declining does not, which is why one GROUP_LIST_CHANGED
		// appears below and not two.
		books.findViewById(R.id.friend_req_btn_add).performClick();
		jazz.findViewById(R.id.friend_req_btn_decline).performClick();
		// Two answers bring the counter down by exactly two, whatever value it held before.
		StandIns.await(() -> LongPollService.numGroupInvitations == counter - 2);
		ArrayList<String> sent = new ArrayList<String>();
		// Collects every broadcast the application sent, in order, with the package prefix removed
		// so the assertion stays short.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			sent.add(i.getAction().replace("com.syvitix.androidgvnu.", ""));
		assertEquals("[GROUP_INVITES_CHANGED, GROUP_INVITES_CHANGED, GROUP_LIST_CHANGED, COUNTERS_UPDATED, COUNTERS_UPDATED]", sent.toString());
		((RefreshableListView) list).refresh();
		// Both invitations are answered, so the refreshed list is empty; the accepted group then
		// shows up among the user's groups.
		awaitRows(list, "");
		assertEquals("[Hiking Club, City News, Book Club]", groupNames().toString());
	}

	@Test
	public void failedUnsureIsQueuedAndSentAgain() throws Exception {
		signIn("anna@example.com", "anna-pass");
		ListView list = open(5);
		awaitRows(list, "Jazz Night, Book Club");
		// From here on every API call fails, so the "unsure" answer cannot be delivered.
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", "http://127.0.0.1:1/").commit();
		row(list, 2).findViewById(R.id.friend_req_btn_add2).performClick();
		// A failed answer is not dropped: it waits in Cache's request queue, with its method and
		// arguments as they were sent.
		StandIns.await(() -> Cache.getApiRequests().size() == 1);
		assertEquals("groups.join {\"group_id\":\"2\",\"not_sure\":\"1\"}", Cache.getApiRequests().get(0).method + " " + Cache.getApiRequests().get(0).args);
		// a pull that fails ends, so another can start
		((RefreshableListView) list).refresh();
		// Without this wait the next refresh could be ignored, because a pull that is still
		// running would block it.
		StandIns.await(() -> !((RefreshableListView) list).isRefreshing());
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", server.url()).commit();
		// the next request that goes through sends the kept one after it
		((RefreshableListView) list).refresh();
		StandIns.await(() -> Cache.getApiRequests().isEmpty());
		assertTrue(groupNames().contains("Jazz Night"));
		// The server lists the user among group 2's "unsure" answers, which proves the queued
		// request really arrived.
		assertTrue(ApiServer.has(server.ids("unsure", 2), 1));
	}
}
