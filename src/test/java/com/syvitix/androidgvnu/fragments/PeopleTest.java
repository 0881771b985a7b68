/*
 * Drives the People screen, which is opened from MainActivity's launcher list and rebuilt as a
 * FragmentWrapperActivity, against a freshly started ApiServer. Queries go through the screen's
 * SearchView, and filters through the options panel that openOptions opens. Results are checked as
 * row texts with awaitRows. scrollToEnd fakes the list's scroll callbacks so that the paging code
 * sees the end come into view. Back has two meanings: it first closes the panel, which runs the
 * filtered search, and only when the panel is closed does it finish the activity.
 */
package com.syvitix.androidgvnu.fragments;

import static com.syvitix.androidgvnu.fragments.FriendsTest.awaitRows;
import static com.syvitix.androidgvnu.fragments.FriendsTest.find;
import static com.syvitix.androidgvnu.fragments.FriendsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidgvnu.FragmentWrapperActivity;
import com.syvitix.androidgvnu.MainActivity;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.StandIns;
import com.syvitix.androidgvnu.ui.OverlayTextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/** The launcher's People section: BrowseUsersFragment and its filters, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	ApiServer server;
	Activity act;
	ListView list;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric does not start activities by itself, so the click's intent is taken from the
		// shadow and replayed by hand into a built FragmentWrapperActivity.
		shadowOf(find(main.getWindow().getDecorView(), ListView.class)).performItemClick(2);
		Intent next = shadowOf(main).getNextStartedActivity();
		act = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().get();
		list = find(act.getWindow().getDecorView(), ListView.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void search(String q) {
		// Passing true submits the query, as pressing search would, rather than only setting the
		// text.
		find(act.getWindow().getDecorView(), SearchView.class).setQuery(q, true);
	}

	/** Opens the options panel, as its button does. */
	void openOptions() throws Exception {
		find(act.getWindow().getDecorView(), OverlayTextView.class).performClick();
		// The gender button becoming shown is the sign that the panel has finished opening; clicks
		// made before that could miss it.
		StandIns.await(() -> act.findViewById(R.id.gender_male).isShown());
	}

	@Test
	public void searchFindsPeopleAndCountsThem() throws Exception {
		// no query, no filter: who is online; a verified page has its badge (the image span on "F")
		awaitRows(list, "[Now on the site], Boris Ivanov, Dmitri Kuznetsov, Galina Orlova\u00a0F");
		// "s" matches two surnames; the header counts the people found.
		search("s");
		awaitRows(list, "[2 people found], Clara Smirnova, Fedor Sokolov");
	}

	/** The list's end shows, as a scroll to it does. */
	void scrollToEnd() {
		AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
		// The first report, 1 visible of 1000, puts the end out of view; the second, 1 of 1, puts
		// it in view (0 + 1 >= 1). Together they make a fresh arrival at the end.
		l.onScroll(list, 0, 1, 1000);
		l.onScroll(list, 0, 1, 1);
	}

	@Test
	public void endShownDuringAPreloadSkipsNobody() throws Exception {
		// Adds 160 users, ids 100 to 259, named P0 to P159, so that the results fill four pages:
		// 50, 50, 50 and then 10.
		for (int i = 0; i < 160; i++)
			server.db.getJSONArray("users").put(new JSONObject().put("id", 100 + i).put("first_name", "Test").put("last_name", "P" + i).put("photo", "u2.png"));
		search("test");
		// The first page holds P0 to P49.
		StandIns.await(() -> rows(list).endsWith(", Test P49"));
		// the held 50 show and the next 50 preload; the end shows again before they come
		scrollToEnd();
		scrollToEnd();
		// Reaching P149 shows that the second arrival at the end, made while the preload was still
		// running, was kept and served once the data came in.
		StandIns.await(() -> rows(list).endsWith(", Test P149"));
		long t = System.currentTimeMillis();
		// Half a second passes with no scroll, so nothing may load unless the end is reached
		// again.
		StandIns.await(() -> System.currentTimeMillis() > t + 500);
		// The last 10 users, which end the result set.
		scrollToEnd();
		StandIns.await(() -> rows(list).endsWith(", Test P159"));
	}

	@Test
	public void genderFilterNarrowsAndBackClosesThePanelFirst() throws Exception {
		search("s");
		awaitRows(list, "[2 people found], Clara Smirnova, Fedor Sokolov");
		openOptions();
		// The male filter leaves one of the two earlier matches.
		act.findViewById(R.id.gender_male).performClick();
		// Back closes the panel, and closing it runs the search
		act.onBackPressed();
		assertFalse(act.isFinishing());
		awaitRows(list, "[1 person found], Fedor Sokolov");
		// With the male filter still set, "v" matches nobody, so the empty view shows the
		// nothing_found text.
		search("v");
		awaitRows(list, "");
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals(act.getString(R.string.nothing_found), find(list.getEmptyView(), TextView.class).getText().toString());
		// The panel closed on the first Back, so this Back finishes the activity.
		StandIns.await(() -> !act.findViewById(R.id.gender_male).isShown());
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void countryAndCityFromTheLocalDatabase() throws Exception {
		openOptions();
		Spinner countries = (Spinner) act.findViewById(R.id.country_spinner);
		// The city button stays disabled until a country is chosen.
		assertFalse(act.findViewById(R.id.city_btn).isEnabled());
		// The country is picked by its label and not by position, so a change in the list order
		// doesn't break the test.
		for (int i = 0; i < countries.getCount(); i++)
			if (countries.getItemAtPosition(i).toString().equals("Russia"))
				countries.setSelection(i);
		// a country searches at once, the panel still open
		awaitRows(list, "[3 people found], Boris Ivanov, Galina Orlova\u00a0F, Vera Lebedeva");
		act.findViewById(R.id.city_btn).performClick();
		StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Moscow", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		// Choosing Moscow only labels the button; the search runs when Back closes the panel.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Moscow", ((TextView) act.findViewById(R.id.city_btn)).getText().toString());
		act.onBackPressed();
		awaitRows(list, "[2 people found], Galina Orlova\u00a0F, Vera Lebedeva");
	}
}
