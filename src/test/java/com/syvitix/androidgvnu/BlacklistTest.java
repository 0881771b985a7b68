/*
 * Opens the Blacklist and Hidden from the news screens from MainActivity and checks that removing
 * an entry updates both the list and the server. open() is shared with the other section tests: it
 * taps a section in the main list, checks which activity was started and builds that activity with
 * the same intent. Failures are produced by pointing the app at an unreachable server and by
 * changing the server's data behind the list.
 */
package com.syvitix.androidgvnu;

import static com.syvitix.androidgvnu.fragments.FriendsTest.awaitRows;
import static com.syvitix.androidgvnu.fragments.FriendsTest.find;
import static com.syvitix.androidgvnu.fragments.FriendsTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.syvitix.androidgvnu.ui.ErrorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** The launcher's Blacklist and Hidden from the news sections, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("boris@example.com", "boris-pass");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens a launcher section, the screen c; returns it. */
	static <T extends Activity> T open(int section, Class<T> c) {
		// Each call builds a fresh MainActivity, so reopening a section reloads it from the
		// server.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(find(main.getWindow().getDecorView(), ListView.class)).performItemClick(section);
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails here when the section index leads to a different screen, rather than later with a
		// confusing cast.
		assertEquals(c.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	static ListView list(Activity act) {
		return find(act.getWindow().getDecorView(), ListView.class);
	}

	static void setServer(String url) {
		// The app reads the API base URL from the "api_server" preference, so tests can redirect
		// it.
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", url).commit();
	}

	@Test
	public void unbanningTakesTheUserOffTheBlacklist() throws Exception {
		ListView list = list(open(6, BlacklistActivity.class));
		awaitRows(list, "Igor Morozov, Vera Lebedeva");
		row(list, 8).findViewById(R.id.flist_item_btn).performClick();
		awaitRows(list, "Vera Lebedeva");
		// Reopening the screen reloads the list, which shows the server itself dropped the entry.
		awaitRows(list(open(6, BlacklistActivity.class)), "Vera Lebedeva");
	}

	@Test
	public void failuresKeepTheRowsAndRetryLoads() throws Exception {
		// Nothing listens on port 1, so the first load fails and the error view appears.
		setServer("http://127.0.0.1:1/");
		Activity act = open(6, BlacklistActivity.class);
		ErrorView error = find(act.getWindow().getDecorView(), ErrorView.class);
		StandIns.await(() -> error.getVisibility() == View.VISIBLE);
		setServer(server.url());
		error.findViewById(R.id.error_retry).performClick();
		ListView list = list(act);
		awaitRows(list, "Igor Morozov, Vera Lebedeva");
		// a user no longer on the list: the server refuses, the row stays
		server.ids("blacklist", 2).remove(0);
		row(list, 8).findViewById(R.id.flist_item_btn).performClick();
		StandIns.await(() -> act.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		awaitRows(list, "Igor Morozov, Vera Lebedeva");
	}

	/** Taps the button of the row whose button holds this id. */
	static void tapButton(ListView list, int id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View btn = list.getAdapter().getView(i, null, list).findViewById(R.id.flist_item_btn);
			// Tags must be Integers to match; the loop keeps going after a click, so every row
			// with that id is tapped.
			if (btn != null && Integer.valueOf(id).equals(btn.getTag()))
				btn.performClick();
		}
	}

	@Test
	public void unhidingSourcesTakesThemOffTheBanList() throws Exception {
		NewsfeedBanlistActivity act = open(7, NewsfeedBanlistActivity.class);
		ListView list = list(act);
		awaitRows(list, "[People], Elena Volkova, [Groups], Secret Society, City News");
		// Groups carry negative ids, users positive ones, as the tapped tags show.
		tapButton(list, -3);
		awaitRows(list, "[People], Elena Volkova, [Groups], Secret Society");
		assertEquals(act.getString(R.string.news_unbanned_group), ShadowToast.getTextOfLatestToast());
		tapButton(list, 5);
		awaitRows(list, "[Groups], Secret Society");
		assertEquals(act.getString(R.string.news_unbanned_user), ShadowToast.getTextOfLatestToast());
		list = list(open(7, NewsfeedBanlistActivity.class));
		awaitRows(list, "[Groups], Secret Society");
		tapButton(list, -4);
		awaitRows(list, "");
		// With no rows left, awaitRows sees an empty string and the list's empty view is shown.
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
	}
}
