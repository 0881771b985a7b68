/*
 * Exercises the launcher's News section and its other modes (lists, bookmarks, photos, postponed,
 * comments, suggested and search) against an ApiServer started for each test, with an account
 * signed in. Tests open NewsActivity from MainActivity's list or from an intent with a "mode"
 * extra, wait through StandIns.await, and read rows from the list's wrapped adapter through
 * rows(), texts() and row(). Posts keeps the feed, the preloaded page and the new-news list in
 * static fields that outlive a test, so setUp empties them first. find, text and scrollToEnd are
 * shared with FeedbackTest.
 */
package com.syvitix.androidgvnu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.cache.NewsfeedCache;
import com.syvitix.androidgvnu.data.Posts;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.OverlayTextView;
import com.syvitix.androidgvnu.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.ApiServer;

/** The launcher's News section (NewsView and its post rows), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
		// the feed a NewsView of the test before left
		Posts.feed.clear();
		Posts.preloadedFeed.clear();
		Posts.newNews = new ArrayList<NewsEntry>();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the launcher's News section. */
	static NewsActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Position 10 of the launcher's list opens News, just as FeedbackTest uses 11 for
		// Feedback.
		shadowOf(find(main.getWindow().getDecorView(), ListView.class)).performItemClick(10);
		// The intent MainActivity started becomes NewsActivity's intent, so its extras reach it.
		return open(shadowOf(main).getNextStartedActivity());
	}

	static NewsActivity open(Intent intent) {
		return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
	}

	static NewsView news(NewsActivity act) {
		return find(act.getWindow().getDecorView(), NewsView.class);
	}

	static <T> T find(View v, Class<T> c) {
		// The search is depth-first and pre-order: the view itself is checked before its children.
		// The loop stops at the first hit, so the first match in layout order wins and null comes
		// back when there is none. A view that is not a ViewGroup ends the loop at once.
		if (c.isInstance(v))
			return c.cast(v);
		T r = null;
		for (int i = 0; r == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			r = find(((ViewGroup) v).getChildAt(i), c);
		return r;
	}

	/** The rows as the list's adapter draws them. */
	static List<View> rows(NewsView nv) {
		ListView list = find(nv, ListView.class);
		// As in FeedbackTest.lines, the cast needs a HeaderViewListAdapter, and the wrapped
		// adapter's positions skip the headers.
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < a.getCount(); i++)
			rows.add(a.getView(i, null, list));
		return rows;
	}

	/** The texts of the posts, in order. */
	static List<String> texts(NewsView nv) {
		List<String> texts = new ArrayList<String>();
		for (View v : rows(nv))
			if (v.getId() == R.id.post_view)
				texts.add(((TextView) v).getText().toString());
		return texts;
	}

	/** The first row with that view after the header of the author's post. */
	static View row(NewsView nv, String author, int id) {
		// found turns true at the first row naming the author and stays true. From there on, that
		// row included, the first row containing the id is returned, so it can be a row of a later
		// post. With no match the method throws AssertionError.
		boolean found = false;
		for (View v : rows(nv)) {
			TextView name = (TextView) v.findViewById(R.id.poster_name_view);
			found |= name != null && name.getText().toString().equals(author);
			if (found && v.findViewById(id) != null)
				return v;
		}
		throw new AssertionError("no row of " + author);
	}

	static void scrollToEnd(View nv) throws Exception {
		ListView list = find(nv, ListView.class);
		// getCount includes headers and footers, so this selects the very last row.
		list.setSelection(list.getCount() - 1);
		// The condition is already true, so this is only a pass through StandIns.await.
		StandIns.await(() -> true);
	}

	@Test
	public void feedLoadsPagesToItsEndAndRefreshesThere() throws Exception {
		// With the 8 seeded posts, these 15 make 23. Old post 0 has the lowest date, 1600000000,
		// and so comes last.
		for (int i = 0; i < 15; i++)
			server.insert("posts", new JSONObject().put("owner_id", 2).put("from_id", 2).put("text", "Old post " + i).put("date", 1600000000 + i));
		NewsView nv = news(open());
		// The first page holds 10 posts.
		StandIns.await(() -> nv.getCount() == 10);
		assertEquals("Sunset at the bay, and the cat saw it too", texts(nv).get(0));
		scrollToEnd(nv);
		// the last 3 preloaded
		StandIns.await(() -> nv.getCount() == 20 && nv.preloadedNews.size() == 3);
		scrollToEnd(nv);
		StandIns.await(() -> nv.getCount() == 23);
		List<String> texts = texts(nv);
		assertEquals("Old post 0", texts.get(texts.size() - 1));
		// an empty cursor ends the feed
		scrollToEnd(nv);
		// A third end adds nothing: the count stays 23 and moreAvailable is false.
		assertEquals(23, nv.getCount());
		assertFalse(nv.moreAvailable);
		// a pull at the end shows a new post and ends
		server.insert("posts", new JSONObject().put("owner_id", 2).put("from_id", 2).put("text", "Fresh news").put("date", 1800000000));
		RefreshableListView list = find(nv, RefreshableListView.class);
		// A refresh at the feed's end must still bring the newest post to the top.
		list.refresh();
		StandIns.await(() -> texts(nv).get(0).equals("Fresh news") && !list.isRefreshing());
	}

	/** The likes count its footer shows. */
	static String likes(NewsView nv, String author) {
		// row() finds the author's first post_likes row; the view inside it is then looked up
		// again to read its text.
		return ((TextView) row(nv, author, R.id.post_likes).findViewById(R.id.post_likes)).getText().toString();
	}

	@Test
	public void likeChangesTheCountOnTheCardAndOnTheNextLoad() throws Exception {
		NewsView nv = news(open());
		StandIns.await(() -> nv.getCount() == 8);
		assertEquals("", likes(nv, "Elena Volkova"));
		row(nv, "Elena Volkova", R.id.post_likes).findViewById(R.id.post_likes).performClick();
		// The card shows the new count right after the click; only the await below checks that the
		// server recorded the like.
		assertEquals("1", likes(nv, "Elena Volkova"));
		StandIns.await(() -> server.row("posts", 8, 0, "").getJSONArray("likes").length() == 1);
		// another like meanwhile: the next newsfeed.get has both
		server.row("posts", 8, 0, "").getJSONArray("likes").put(2);
		((RefreshableListView) find(nv, ListView.class)).refresh();
		// Another like is added directly on the server. The refreshed card must show 2 and keep
		// the button selected, so the next load's count replaces the local one.
		StandIns.await(() -> likes(nv, "Elena Volkova").equals("2"));
		assertTrue(row(nv, "Elena Volkova", R.id.post_likes).findViewById(R.id.post_likes).isSelected());
	}

	/** Picks the item of the post's menu (the first post of the author). */
	static void menu(NewsView nv, String author, int item) throws Exception {
		// Opens the post's popup, finds the item whose title equals the string resource, and calls
		// the click listener directly. The while loop has no bound, so a missing title ends in
		// getItem failing, not in an assertion message.
		row(nv, author, R.id.post_menu).findViewById(R.id.post_menu).performClick();
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		String title = RuntimeEnvironment.getApplication().getString(item);
		int i = 0;
		while (!pm.getMenu().getItem(i).getTitle().equals(title))
			i++;
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(i));
		StandIns.await(() -> true);
	}

	@Test
	public void deletingAnOwnPostTakesItOutOfTheListAndTheCache() throws Exception {
		NewsActivity act = open();
		NewsView nv = news(act);
		StandIns.await(() -> nv.getCount() == 8);
		// The seventh entry of nv.news must be in NewsfeedCache before the deletion.
		assertTrue(NewsfeedCache.get(act).contains(nv.news.get(6)));
		menu(nv, "Anna Petrova", R.string.delete);
		// Deleting asks for confirmation first; the positive button confirms it.
		StandIns.awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.await(() -> nv.getCount() == 7 && !texts(nv).contains("Selling my old bike"));
		// The cache must lose post 10 and shrink to 7 entries.
		for (NewsEntry e : NewsfeedCache.get(act))
			assertTrue(e.postID != 10);
		assertEquals(7, NewsfeedCache.get(act).size());
		// server.row must throw ApiError for the deleted post. Reaching the throw fails the test,
		// and the empty catch is the passing path.
		try {
			server.row("posts", 10, 0, "");
			throw new AssertionError("not deleted");
		} catch (ApiServer.ApiError x) {
		}
	}

	@Test
	public void postMenuHidesASourceCopiesALinkEditsAndReports() throws Exception {
		// a post can be edited for a day
		server.row("posts", 10, 0, "").put("date", System.currentTimeMillis() / 1000 - 60);
		// Post 10's date was moved to a minute ago so the menu offers Edit.
		NewsActivity act = open();
		NewsView nv = news(act);
		StandIns.await(() -> nv.getCount() == 8);
		menu(nv, "Dmitri Kuznetsov", R.string.hide_from_newsfeed);
		StandIns.await(() -> !texts(nv).contains("New music for the road"));
		// Hiding a source records owner 4 in account 1's bans.
		assertEquals("[4]", server.ids("bans", 1).toString());
		menu(nv, "Boris Ivanov", R.string.copy_link);
		// The copied link ends with the post's owner and id, 2 and 3.
		assertTrue(((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().endsWith("/wall2_3"));
		menu(nv, "Anna Petrova", R.string.edit);
		// Edit opens NewPostActivity; its first EditText and first Button serve as the text field
		// and the send button.
		NewPostActivity edit = Robolectric.buildActivity(NewPostActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		find(edit.getWindow().getDecorView(), EditText.class).setText("Selling my old red bike");
		find(edit.getWindow().getDecorView(), Button.class).performClick();
		StandIns.await(() -> texts(nv).contains("Selling my old red bike"));
		assertEquals("Selling my old red bike", server.row("posts", 10, 0, "").getString("text"));
		menu(nv, "Boris Ivanov", R.string.report_content);
		ReportContentActivity report = Robolectric.buildActivity(ReportContentActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		// Checking item 2 of the reasons must store the report as type "post", owner 2, item 3 and
		// reason 2, read back as "post 2_3 2".
		find(report.getWindow().getDecorView(), ListView.class).setItemChecked(2, true);
		find(report.getWindow().getDecorView(), Button.class).performClick();
		StandIns.await(() -> report.isFinishing());
		JSONObject r = server.table("reports").getJSONObject(0);
		assertEquals("post 2_3 2", r.getString("type") + " " + r.getInt("owner_id") + "_" + r.getInt("item_id") + " " + r.getInt("reason"));
	}

	@Test
	public void repostFromTheFooter() throws Exception {
		NewsActivity act = open();
		NewsView nv = news(act);
		StandIns.await(() -> nv.getCount() == 8);
		row(nv, "Elena Volkova", R.id.post_reposts).findViewById(R.id.post_reposts).performClick();
		// The repost screen is built from the intent the footer click started.
		RepostActivity repost = Robolectric.buildActivity(RepostActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		find(repost.getWindow().getDecorView(), EditText.class).setText("Nice album");
		find(repost.getWindow().getDecorView(), Button.class).performClick();
		StandIns.await(() -> repost.isFinishing());
		// The server records account 1 as reposting post 8.
		assertEquals("[1]", server.row("posts", 8, 0, "").getJSONArray("reposts").toString());
		((RefreshableListView) find(nv, ListView.class)).refresh();
		// After the refresh the repost leads the feed, its own text first and its source's text
		// next.
		StandIns.await(() -> texts(nv).get(0).equals("Nice album"));
		// the repost's own text, then its source's
		assertEquals("My summer album", texts(nv).get(1));
	}

	@Test
	public void serverErrorShowsTheErrorViewAndRetryLoads() throws Exception {
		String token = Auth.accessToken;
		Auth.accessToken = "expired";
		NewsView nv = news(open());
		ErrorView error = find(nv, ErrorView.class);
		StandIns.await(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("User authorization failed: invalid access_token", ((TextView) error.findViewById(R.id.error_text)).getText().toString());
		Auth.accessToken = token;
		error.findViewById(R.id.error_retry).performClick();
		StandIns.await(() -> nv.getCount() == 8);
		// The ErrorView hides once the retried load succeeds.
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void feedComesBackFromTheCacheWithItsNewPostsBarAndRefreshes() throws Exception {
		// Built with no intent. After destroy, Posts.feed still holds the 8 posts because it is
		// static.
		ActivityController<NewsActivity> first = Robolectric.buildActivity(NewsActivity.class).setup();
		StandIns.await(() -> news(first.get()).getCount() == 8);
		first.pause().stop().destroy();
		assertEquals(8, Posts.feed.size());
		// the next start, in a new process: the feed from NewsfeedCache, and newer posts in the bar
		Posts.feed.clear();
		server.insert("posts", new JSONObject().put("owner_id", 2).put("from_id", 2).put("text", "Fresh news").put("date", 1800000000));
		// With the static feed cleared, the 8 rows must come from NewsfeedCache, still led by the
		// old top post, while the newer post waits in the bar.
		NewsView nv = news(open());
		StandIns.await(() -> nv.getCount() == 8);
		assertEquals("Sunset at the bay, and the cat saw it too", texts(nv).get(0));
		TextView bar = null;
		// The bar is the OverlayTextView among nv's direct children; the loop keeps the last one
		// it finds.
		for (int i = 0; i < nv.getChildCount(); i++)
			if (nv.getChildAt(i) instanceof OverlayTextView)
				bar = (TextView) nv.getChildAt(i);
		// bar is reassigned in the loop, so this copy, never reassigned, is what the lambda can
		// capture.
		TextView newPosts = bar;
		StandIns.await(() -> newPosts.getVisibility() == View.VISIBLE);
		// One post inserted gives "1 new post".
		assertEquals("1 new post", newPosts.getText().toString());
		newPosts.performClick();
		StandIns.await(() -> texts(nv).get(0).equals("Fresh news"));
		// pull to refresh
		server.insert("posts", new JSONObject().put("owner_id", -1).put("from_id", -1).put("text", "Fresher news").put("date", 1800000100));
		((RefreshableListView) find(nv, ListView.class)).refresh();
		// A pull to refresh must fetch a post newer still, from owner -1.
		StandIns.await(() -> texts(nv).get(0).equals("Fresher news"));
	}

	@Test
	public void listsBookmarksPhotosAndPostponedPosts() throws Exception {
		NewsActivity act = open();
		NewsView nv = news(act);
		StandIns.await(() -> nv.getCount() == 8);
		// the list "Close friends": Boris and Dmitri
		Spinner lists = find(act.getWindow().getDecorView(), Spinner.class);
		// The list spinner is used only once all 6 entries are in; entry 4 must give exactly two
		// posts.
		StandIns.await(() -> lists.getCount() == 6);
		lists.setSelection(4);
		StandIns.await(() -> texts(nv).equals(Arrays.asList("Sunset at the bay, and the cat saw it too", "New music for the road")));
		// The mode constants serve as menu item ids. Each item starts a new NewsActivity, built
		// here from the recorded intent.
		shadowOf(act).clickMenuItem(NewsView.MODE_FAVE);
		NewsView fave = news(open(shadowOf(act).getNextStartedActivity()));
		StandIns.await(() -> texts(fave).equals(Arrays.asList("Sunset at the bay, and the cat saw it too")));
		shadowOf(act).clickMenuItem(NewsView.MODE_PHOTOS);
		NewsView photos = news(open(shadowOf(act).getNextStartedActivity()));
		StandIns.await(() -> photos.getCount() == 1);
		// The photos mode shows one row, whose info text begins "he added 1 photo, ".
		assertTrue(((TextView) row(photos, "Boris Ivanov", R.id.post_info_view).findViewById(R.id.post_info_view)).getText().toString().startsWith("he added 1 photo, "));
		shadowOf(act).clickMenuItem(NewsView.MODE_POSTPONED);
		NewsView postponed = news(open(shadowOf(act).getNextStartedActivity()));
		StandIns.await(() -> texts(postponed).equals(Arrays.asList("Planned post")));
		// Publish now takes the post off the list and must remove "postponed" from post 2 on the
		// server.
		menu(postponed, "Anna Petrova", R.string.publish_now);
		StandIns.await(() -> postponed.getCount() == 0);
		assertFalse(server.row("posts", 2, 0, "").has("postponed"));
	}

	@Test
	public void postponedPostsPageOnWithoutGapsWhenTheEndIsReachedDuringAPreload() throws Exception {
		// 40 postponed posts, dated 1700000000 - i, so Planned 0 is the newest.
		for (int i = 0; i < 40; i++)
			server.insert("posts", new JSONObject().put("owner_id", 1).put("from_id", 1).put("text", "Planned " + i).put("date", 1700000000 - i).put("postponed", 1));
		NewsView nv = news(open(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("mode", NewsView.MODE_POSTPONED)));
		StandIns.await(() -> nv.getCount() == 10);
		// the kept-back ten show and ten more are preloaded; the end again, before they are in
		nv.imgLoader.callScrolledToLastItem();
		nv.imgLoader.callScrolledToLastItem();
		StandIns.await(() -> nv.getCount() == 30);
		nv.imgLoader.callScrolledToLastItem();
		StandIns.await(() -> nv.getCount() == 40);
		// Checking the 40th row pins down the order of the rows across the pages.
		assertEquals("Planned 38", texts(nv).get(39));
	}

	@Test
	public void commentsFeedShowsTheLastCommentAndUnsubscribes() throws Exception {
		NewsView nv = news(open(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("mode", NewsView.MODE_COMMENTS)));
		StandIns.await(() -> nv.getCount() == 1);
		View comment = row(nv, "Boris Ivanov", R.id.ncomm_comment);
		// The row joins the comment count, the last commenter and that comment's text.
		assertEquals("2 comments: Anna Petrova: Where is it?", text(comment, R.id.ncomm_ntext) + ": " + text(comment, R.id.ncomm_user) + ": " + text(comment, R.id.ncomm_comment));
		menu(nv, "Boris Ivanov", R.string.comments_unsubscribe);
		StandIns.await(() -> nv.getCount() == 0);
		// Unsubscribing records post 3 for account 1 and leaves the feed empty.
		assertEquals("[3]", server.ids("unsubscribed", 1).toString());
	}

	@Test
	public void suggestedPostsHaveTheAdminsButtons() throws Exception {
		// Suggested mode for owner -3 shows the single suggested post.
		NewsView nv = news(open(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("mode", NewsView.MODE_SUGGESTED).putExtra("owner", -3)));
		StandIns.await(() -> texts(nv).equals(Arrays.asList("Please publish: the new bridge is open")));
		// Publishing takes the post off the list and must remove "suggested" from post 9 on the
		// server.
		row(nv, "Fedor Sokolov", R.id.post_btn_publish).findViewById(R.id.post_btn_publish).performClick();
		StandIns.await(() -> nv.getCount() == 0);
		assertFalse(server.row("posts", 9, 0, "").has("suggested"));
	}

	@Test
	public void searchFindsPostByAWordOfItsText() throws Exception {
		NewsActivity act = open();
		shadowOf(act).clickMenuItem(NewsView.MODE_SEARCH);
		NewsActivity search = open(shadowOf(act).getNextStartedActivity());
		EditText q = find(search.getWindow().getDecorView(), EditText.class);
		q.setText("bay");
		// The search runs on the editor's IME_ACTION_SEARCH with a single word of the post's text.
		q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIns.await(() -> news(search).getCount() > 0);
		assertEquals("[Sunset at the bay, and the cat saw it too]", texts(news(search)).toString());
	}

	@Test
	public void attachmentsPlayOpenAndVote() throws Exception {
		NewsActivity act = open();
		NewsView nv = news(act);
		StandIns.await(() -> nv.getCount() == 8);
		// the post's second audio file plays the post's two from it on
		row(nv, "Dmitri Kuznetsov", R.id.audio_play);
		List<AudioAttachView> audios = new ArrayList<AudioAttachView>();
		// Audio views are collected across all rows, so index 1 is the second audio view of the
		// whole list.
		for (View v : rows(nv))
			if (v instanceof AudioAttachView)
				audios.add((AudioAttachView) v);
		audios.get(1).performClick();
		Intent play = shadowOf(act).getNextStartedService();
		// The service gets action 2, position 1 and referer "news", with both files of the post in
		// the list, in order.
		assertEquals("com.syvitix.androidgvnu.AudioPlayerService 2 1 news", play.getComponent().getClassName() + " " + play.getIntExtra("action", 0) + " "
				+ play.getIntExtra("position", -1) + " " + play.getStringExtra("referer"));
		assertEquals("Morning Drive, Evening", ((AudioFile) play.getParcelableArrayExtra("list")[0]).title + ", " + ((AudioFile) play.getParcelableArrayExtra("list")[1]).title);
		// the video opens the player
		VideoAttachView video = find(row(nv, "Boris Ivanov", R.id.video_preview), VideoAttachView.class);
		video.performClick();
		Intent player = shadowOf(act).getNextStartedActivity();
		assertEquals("com.syvitix.androidgvnu.NewVideoPlayerActivity 2_2 news", player.getComponent().getClassName() + " " + ((VideoFile) player.getParcelableExtra("file")).oid + "_"
				+ ((VideoFile) player.getParcelableExtra("file")).vid + " " + player.getStringExtra("referer"));
		// a photo opens the viewer with the post's photos
		find(row(nv, "Boris Ivanov", R.id.video_preview), PhotoAttachment.FixedSizeImageView.class).performClick();
		Intent viewer = shadowOf(act).getNextStartedActivity();
		assertEquals("PhotoViewerFragment 2 0", viewer.getStringExtra("class") + " " + viewer.getBundleExtra("args").getParcelableArrayList("list").size() + " "
				+ viewer.getBundleExtra("args").getInt("position"));
		// the poll in full, and a vote
		NewsEntry repost = nv.news.get(1);
		PollAttachView poll = (PollAttachView) repost.attachments.get(0).getFullView(act);
		StandIns.await(() -> poll.getChildCount() == 4);
		// "33% (1)" is 1 vote out of 3. After this vote it is 2 out of 4, 50%, with a check mark
		// for the account's own choice.
		assertEquals("Saturday: 33% (1)", ((TextView) poll.getChildAt(1)).getText().toString());
		poll.getChildAt(1).performClick();
		StandIns.await(() -> poll.getChildCount() == 4 && ((TextView) poll.getChildAt(1)).getText().toString().equals("Saturday: 50% (2) \u2713"));
		// the whole repost in one row, as the notifications show it
		NewsItemView item = (NewsItemView) View.inflate(act, R.layout.news_item_feedback, null);
		// The feedback layout is inflated on its own and reset before setData shows the whole
		// repost in one row.
		item.reset();
		item.setData(repost, false, null);
		assertEquals("Clara Smirnova: Join us! / Hiking Club: Weekend hike to the lake: which day suits you?", text(item, R.id.poster_name_view) + ": "
				+ text(item, R.id.post_retweet_text) + " / " + text(item, R.id.post_retweet_name) + ": " + text(item, R.id.post_view));
		ViewGroup atts = (ViewGroup) item.findViewById(R.id.post_attach_container);
		// The container holds two attachment rows with attach_title views, then a plain TextView.
		assertEquals("Saturday or Sunday?, Place, - Boris Ivanov", text(atts.getChildAt(0), R.id.attach_title) + ", " + text(atts.getChildAt(1), R.id.attach_title) + ", "
				+ ((TextView) atts.getChildAt(2)).getText());
	}

	static String text(View v, int id) {
		// The view under id must exist and be a TextView, or this throws.
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
