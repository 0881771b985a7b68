/*
 * Tests the Videos list and the video player under Robolectric against the ApiServer. open enters
 * VideosActivity from MainActivity's list. rows and titles read the grid adapter's view-type-0
 * items, and awaitTitles polls them; menu, search and tap drive a row's popup, the search field
 * and a tap on the first video. Player tests register media info for the server's files, build
 * NewVideoPlayerActivity from the intent that was started, and always end with destroy, which has
 * to catch the process exit. setUp signs in and hooks every new ShadowMediaPlayer so that
 * mediaPlayer always points at the latest one, with a 320x240 video size.
 */
package com.syvitix.androidgvnu;

import static com.syvitix.androidgvnu.NewsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.data.Posts;
import com.syvitix.androidgvnu.ui.EmptyView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiServer;

/**
 * The launcher's Videos section (VideoListView in VideosActivity) and the player
 * (NewVideoPlayerActivity over PlayerWrapper: MediaPlayer, or NativeVideoPlayer for ".flv"),
 * against the API stand-in. Robolectric's defaults stay: NativeVideoPlayer's library is loaded
 * in their class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * Started again for every test. Its db JSON is read directly to check deletions and additions.
	 */
	ApiServer server;
	/**
	 * Replaced by the create listener each time a MediaPlayer is made, so it is always the newest
	 * player.
	 */
	ShadowMediaPlayer mediaPlayer;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// the size of a 4:3 file, as a device's player knows it once prepared
			ReflectionHelpers.setField(shadow, "videoWidth", 320);
			ReflectionHelpers.setField(shadow, "videoHeight", 240);
			mediaPlayer = shadow;
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static VideosActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher list item at position 15 starts VideosActivity, and that started intent is
		// used to build it.
		shadowOf(find(main.getWindow().getDecorView(), ListView.class)).performItemClick(15);
		return Robolectric.buildActivity(VideosActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The videos' rows as the grid's adapter draws them. */
	static List<View> rows(VideosActivity act) {
		GridView grid = find(act.getWindow().getDecorView(), GridView.class);
		ListAdapter a = grid.getAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemViewType(i) == 0)
				rows.add(a.getView(i, null, grid));
		return rows;
	}

	static String titles(VideosActivity act) {
		List<String> titles = new ArrayList<String>();
		for (View v : rows(act))
			titles.add(((TextView) v.findViewById(R.id.album_title)).getText().toString());
		// List.toString gives "[a, b]", the form that the tests' expected strings use.
		return titles.toString();
	}

	static void awaitTitles(VideosActivity act, String titles) throws Exception {
		StandIns.await(() -> titles(act).equals(titles));
	}

	/** Picks the item of a row's menu. */
	static void menu(VideosActivity act, int row, int item) throws Exception {
		rows(act).get(row).findViewById(R.id.album_actions).performClick();
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		String title = act.getString(item);
		int i = 0;
		// Searches the popup's items by title text, so the test does not depend on the item order.
		while (!pm.getMenu().getItem(i).getTitle().equals(title))
			i++;
		// Calls the menu's listener directly, as a tap on that item would.
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(i));
	}

	static void search(VideosActivity act, String q) {
		EditText field = find(act.getWindow().getDecorView(), EditText.class);
		field.setText(q);
		// The search runs on the IME search action, not as the text changes.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Taps the grid's first video: the player it starts. */
	static Intent tap(VideosActivity act) throws Exception {
		// Waits for at least one row, because the grid is filled after a server answer.
		StandIns.await(() -> rows(act).size() > 0);
		find(act.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
		// another's video opens once its owner's name is here
		StandIns.await(() -> shadowOf(act).peekNextStartedActivity() != null);
		// Takes the started intent off the shadow's queue, so a later call sees the next one.
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void sectionListsSearchesAndDeletes() throws Exception {
		VideosActivity act = open();
		awaitTitles(act, "[Street music, Sunset timelapse]");
		// The first row shows a duration of 0:30 and a view count of 1.
		assertEquals("0:30 1 view", ((TextView) rows(act).get(0).findViewById(R.id.video_duration)).getText() + " "
				+ ((TextView) rows(act).get(0).findViewById(R.id.album_qty)).getText());
		// a search of all videos: a tap opens the player
		search(act, "SAMPLE");
		Intent player = tap(act);
		assertEquals("[Sample clip]", titles(act));
		// the big spinner gave its place to the results
		assertEquals(View.GONE, find(find(act.getWindow().getDecorView(), VideoListView.class), ProgressBar.class).getVisibility());
		// The player gets the video's owner and id (2_4) in the "file" extra, and "search" as its
		// referer.
		assertEquals("NewVideoPlayerActivity 2_4 search", player.getComponent().getShortClassName().substring(1) + " "
				+ ((VideoFile) player.getParcelableExtra("file")).oid + "_" + ((VideoFile) player.getParcelableExtra("file")).vid + " " + player.getStringExtra("referer"));
		// the menu's option of long videos only: the 3 s clip isn't one
		shadowOf(act).clickMenuItem(12);
		search(act, "sample");
		EmptyView empty = find(act.getWindow().getDecorView(), EmptyView.class);
		StandIns.await(() -> empty.isShown());
		assertEquals(act.getString(R.string.nothing_found), find(empty, TextView.class).getText().toString());
		// The empty view's button stays hidden for an empty search result; it shows only for an
		// empty list.
		assertFalse(find(empty, Button.class).isShown());
		shadowOf(act).clickMenuItem(10);
		search(act, "");
		// The cleared search brings back the user's own two videos.
		awaitTitles(act, "[Street music, Sunset timelapse]");
		menu(act, 0, R.string.copy_link);
		// The copied link ends with the video's owner and id, 1_3.
		assertTrue(((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().endsWith("/video1_3"));
		menu(act, 0, R.string.delete);
		StandIns.awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitTitles(act, "[Sunset timelapse]");
		// Checks the server's table, not just the list, to show that the delete reached the
		// server.
		assertFalse(server.db.getJSONArray("videos").toString().contains("Street music"));
		// a group's video, deleted by the group's admin; the list after the search stays without the deleted one
		search(act, "club");
		awaitTitles(act, "[Club meeting]");
		menu(act, 0, R.string.delete);
		StandIns.awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The group's delete is awaited on the server's table, because its answer arrives later.
		StandIns.await(() -> !server.db.getJSONArray("videos").toString().contains("Club meeting"));
		search(act, "");
		awaitTitles(act, "[Sunset timelapse]");
	}

	/** The empty list's button: the chosen file goes through the upload service and becomes the user's video, its file served back. */
	@Test
	public void emptyListsButtonUploadsAVideo() throws Exception {
		// An empty videos table makes the list show the EmptyView with its button.
		server.db.put("videos", new JSONArray());
		VideosActivity act = open();
		EmptyView empty = find(act.getWindow().getDecorView(), EmptyView.class);
		StandIns.await(() -> empty.isShown());
		find(empty, Button.class).performClick();
		Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
		File file = new File(act.getCacheDir(), "holiday.mp4");
		byte[] bytes = "the test's own video bytes".getBytes("UTF-8");
		Files.write(file.toPath(), bytes);
		// The chooser's result gives the file URI the way a file picker would.
		shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The same service runner as the photo tests; a successful video upload also ends on
		// notification 324.
		Notification done = UploadsTest.upload(shadowOf(act).getNextStartedService(), 324);
		assertEquals(act.getString(R.string.video_upload_ok_long), shadowOf(done).getContentText());
		JSONObject v = ((JSONObject) server.call("video.get", new HashMap<String, String>(), 1)).getJSONArray("items").getJSONObject(0);
		assertEquals("holiday.mp4", v.getString("title"));
		// The stored file's mp4_240 address gives back the exact bytes that were uploaded.
		try (InputStream in = new URL(v.getJSONObject("files").getString("mp4_240")).openStream()) {
			assertEquals(new String(bytes, "UTF-8"), new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void listsOfTheSelector() throws Exception {
		VideosActivity act = open();
		awaitTitles(act, "[Street music, Sunset timelapse]");
		Spinner lists = find(act.getWindow().getDecorView(), Spinner.class);
		// Waits for the selector's four lists to load before choosing any of them.
		StandIns.await(() -> lists.getCount() == 4);
		String[] shown = { "[Cat]", "[Cat]", "[Sunset timelapse]", "[Street music, Sunset timelapse]" };
		// Visits lists 1, 2 and 3, then returns to list 0; lists 1 and 2 both show only Cat.
		int[] items = { 1, 2, 3, 0 };
		for (int i = 0; i < items.length; i++) {
			lists.setSelection(items[i]);
			awaitTitles(act, shown[i]);
		}
	}

	/** Adding another's video from its menu makes it the user's: the next video.get (the user's list) has it. */
	@Test
	public void addedVideoIsInTheNextGet() throws Exception {
		VideosActivity act = open();
		Spinner lists = find(act.getWindow().getDecorView(), Spinner.class);
		lists.setSelection(1);
		awaitTitles(act, "[Cat]");
		menu(act, 0, R.string.add);
		// The add is done once the server's videos table has grown to six rows.
		StandIns.await(() -> server.db.getJSONArray("videos").length() == 6);
		lists.setSelection(0);
		// The added video comes first in the user's list.
		awaitTitles(act, "[Cat, Street music, Sunset timelapse]");
	}

	@Test
	public void selectModeHandsTheVideoBack() throws Exception {
		// The "select" extra makes a tap return the video to the caller instead of opening the
		// player.
		VideosActivity act = Robolectric.buildActivity(VideosActivity.class, new Intent().putExtra("select", true)).setup().get();
		awaitTitles(act, "[Street music, Sunset timelapse]");
		find(act.getWindow().getDecorView(), GridView.class).performItemClick(null, 1, 1);
		assertTrue(act.isFinishing());
		// The chosen video comes back in the "video" extra of the result.
		assertEquals("Sunset timelapse", ((VideoFile) shadowOf(act).getResultIntent().getParcelableExtra("video")).title);
	}

	/** Opens the player from the first video of a list of the selector, with the stand-in's files known to the device's player. */
	ActivityController<NewVideoPlayerActivity> player(int list, String title) throws Exception {
		for (String f : new String[] { "clip95_240.mp4", "clip95_360.mp4", "clip30_240.mp4" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "files/" + f), new ShadowMediaPlayer.MediaInfo(95000, 300));
		VideosActivity act = open();
		Spinner lists = find(act.getWindow().getDecorView(), Spinner.class);
		StandIns.await(() -> lists.getCount() == 4);
		lists.setSelection(list);
		awaitTitles(act, title);
		// Returns the controller, not the activity, so that tests can later pause, resume and
		// destroy it.
		return Robolectric.buildActivity(NewVideoPlayerActivity.class, tap(act)).setup();
	}

	static void awaitReady(NewVideoPlayerActivity p) throws Exception {
		// The progress wrapper is hidden once the player is ready.
		StandIns.await(() -> p.findViewById(R.id.video_progress_wrap).getVisibility() == View.GONE);
	}

	/** Destroys the player. Its onDestroy ends the process 200 ms later: that exit is refused here. */
	static void destroy(ActivityController<NewVideoPlayerActivity> c) throws Exception {
		final boolean[] exit = { false };
		System.setSecurityManager(new SecurityManager() {
			// No permission other than exit is refused, so the rest of the test runs as usual.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exit[0] = true;
				// The exit is recorded, and the exception stops the exit so the test process keeps
				// running.
				throw new SecurityException("the test JVM stays");
			}
		});
		try {
			c.pause().stop().destroy();
			// Waits until the delayed exit has actually been tried.
			StandIns.await(() -> exit[0]);
		} finally {
			// Removed in finally, so that later tests run without the hook even if this wait
			// fails.
			System.setSecurityManager(null);
		}
	}

	static int musicControl() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Searches backwards, so it finds the newest PLAYER_CONTROL broadcast; returns 0 when
		// there is none.
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("com.syvitix.androidgvnu.PLAYER_CONTROL".equals(sent.get(i).getAction()))
				return sent.get(i).getIntExtra("action", 0);
		return 0;
	}

	@Test
	public void playerPlaysPausesAndSeeks() throws Exception {
		ActivityController<NewVideoPlayerActivity> c = player(3, "[Sunset timelapse]");
		NewVideoPlayerActivity p = c.get();
		// the music pauses while the video plays
		assertEquals(AudioPlayerService.ACTION_PAUSE_IF_PLAYING, musicControl());
		// the file stops for more data a second after 0:40
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(server.url() + "files/clip95_360.mp4")).scheduleBufferUnderrunAtOffset(41000, 1000);
		// The quality dialog's item 1 selects the 360 file, as the data-source check below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		awaitReady(p);
		assertEquals(DataSource.toDataSource(server.url() + "files/clip95_360.mp4"), mediaPlayer.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
		p.findViewById(R.id.video_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
		SeekBar bar = (SeekBar) p.findViewById(R.id.video_seekbar);
		// Setting progress 40 has to land at 40000 ms, so the bar counts in seconds.
		bar.setProgress(40);
		p.onStopTrackingTouch(bar);
		StandIns.await(() -> mediaPlayer.getCurrentPositionRaw() == 40000);
		// Playing from 0:40 runs into the underrun at 0:41, so the progress wrapper shows and then
		// hides again.
		p.findViewById(R.id.video_btn).performClick();
		StandIns.await(() -> p.findViewById(R.id.video_progress_wrap).getVisibility() == View.VISIBLE);
		awaitReady(p);
		// After the second-long stall, playback goes on to 0:42.
		StandIns.await(() -> ((TextView) p.findViewById(R.id.video_time1)).getText().toString().equals("0:42"));
		// fit (the 4:3 picture as wide as the screen), then fill (as high)
		TextureView video = find(p.getWindow().getDecorView(), TextureView.class);
		assertEquals(240f / 470, video.getScaleY(), 0.01);
		p.findViewById(R.id.video_resize).performClick();
		// In fill mode the height is unscaled and the width is stretched beyond 1.9 times.
		StandIns.await(() -> video.getScaleY() == 1 && video.getScaleX() > 1.9);
		destroy(c);
		// Destroying the activity releases the player into the END state.
		assertEquals(ShadowMediaPlayer.State.END, mediaPlayer.getState());
		// After the player has gone, the last broadcast lets the music resume.
		assertEquals(AudioPlayerService.ACTION_PLAY_IF_PAUSED, musicControl());
	}

	/** A call pauses the video; when it ends with the player in the background, the video stays paused. */
	@Test
	public void callEndingInTheBackgroundLeavesThePlayerPaused() throws Exception {
		ActivityController<NewVideoPlayerActivity> c = player(3, "[Sunset timelapse]");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		awaitReady(c.get());
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) c.get().getSystemService(Context.TELEPHONY_SERVICE));
		// A ringing phone alone pauses the video.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
		c.pause();
		// The call ends while the activity is paused, so playback must not restart.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
		// Resumed again so that destroy's pause, stop and destroy chain begins from a resumed
		// activity.
		c.resume();
		destroy(c);
	}

	/**
	 * Another's video from a post, which gives it without its files: the player asks for them by
	 * id (with the post's access key). Added to the user's videos and taken out again, and reported.
	 */
	@Test
	public void playerOfAPostsVideoAddsRemovesAndReports() throws Exception {
		// The post's video resolves to the 30 s file, and that file has to be registered before it
		// can be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "files/clip30_240.mp4"), new ShadowMediaPlayer.MediaInfo(30000, 300));
		// the feed a NewsView of a test before left
		Posts.feed.clear();
		// newNews is static too, and is replaced so that no earlier entries are merged in.
		Posts.newNews = new ArrayList<NewsEntry>();
		NewsActivity news = NewsTest.open();
		StandIns.await(() -> NewsTest.news(news).getCount() == 8);
		// Taps the video preview in a specific author's post row.
		find(NewsTest.row(NewsTest.news(news), "Boris Ivanov", R.id.video_preview), VideoAttachView.class).performClick();
		ActivityController<NewVideoPlayerActivity> c = Robolectric.buildActivity(NewVideoPlayerActivity.class, shadowOf(news).getNextStartedActivity()).setup();
		NewVideoPlayerActivity p = c.get();
		awaitReady(p);
		shadowOf(p).clickMenuItem(R.id.add);
		// Six rows show that the add has reached the server.
		StandIns.await(() -> server.db.getJSONArray("videos").length() == 6);
		// a tap while the add still waits for its answer is ignored; the first one after it removes the copy
		StandIns.await(() -> {
			if (server.db.getJSONArray("videos").length() == 5)
				return true;
			shadowOf(p).clickMenuItem(R.id.add);
			return false;
		});
		shadowOf(p).clickMenuItem(R.id.report);
		Intent report = shadowOf(p).getNextStartedActivity();
		// The report gets the video's item id, owner id and type "video".
		assertEquals("ReportContentActivity 2 2 video", report.getComponent().getShortClassName().substring(1) + " " + report.getIntExtra("itemID", 0) + " "
				+ report.getIntExtra("ownerID", 0) + " " + report.getStringExtra("type"));
		destroy(c);
	}

	@Test
	public void unreachableFileIsANetworkError() throws Exception {
		// Setting this file as the data source throws an IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(server.url() + "files/clip95_240.mp4"), new java.io.IOException("refused"));
		ActivityController<NewVideoPlayerActivity> c = player(3, "[Sunset timelapse]");
		AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 picks the file that throws.
		shadowOf(quality).clickOnItem(0);
		// The error dialog replaces the quality dialog, so the test waits for a new latest dialog.
		StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != quality);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.get().getString(R.string.video_err_network), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the error closes the player.
		StandIns.await(() -> c.get().isFinishing());
		destroy(c);
	}

	/** The ".flv" sample of the stand-in plays through PlayerWrapper over NativeVideoPlayer to its end, and again from the end menu. */
	@Test
	public void flvPlaysToItsEnd() throws Exception {
		VideosActivity act = open();
		// The sample search gives the .flv video, which plays through the native player.
		search(act, "sample");
		Intent intent = tap(act);
		ActivityController<NewVideoPlayerActivity> c = Robolectric.buildActivity(NewVideoPlayerActivity.class, intent).setup();
		NewVideoPlayerActivity p = c.get();
		awaitReady(p);
		// The replay button exists only once playback has reached the end.
		StandIns.await(() -> p.findViewById(R.id.vbtn_replay) != null);
		// the last once-a-second report: 1.8 s or more of the 2.8 s that the stream's tags span
		String time = ((TextView) p.findViewById(R.id.video_time1)).getText().toString();
		// The time report can stop at either 0:01 or 0:02, so both are accepted.
		assertTrue(time, time.matches("0:0[12]"));
		p.findViewById(R.id.vbtn_replay).performClick();
		// Replay removes the button; it comes back when the second run reaches the end.
		StandIns.await(() -> p.findViewById(R.id.vbtn_replay) == null);
		StandIns.await(() -> p.findViewById(R.id.vbtn_replay) != null);
		destroy(c);
	}
}
