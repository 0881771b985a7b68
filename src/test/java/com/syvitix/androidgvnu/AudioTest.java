package com.syvitix.androidgvnu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidgvnu.cache.AlbumArtRetriever;
import com.syvitix.androidgvnu.cache.AudioCache;
import com.syvitix.androidgvnu.cache.ID3Parser;
import com.syvitix.androidgvnu.fragments.FriendsTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import standin.ApiServer;

/** The launcher's Music section, the player service, its widget and media buttons, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	/**
	 * Started fresh for each test by setUp and stopped in tearDown.
	 */
	ApiServer server;
	/**
	 * Null until the first start in a test. Tests that destroy the service set it back to null, so
	 * the next start builds a new one.
	 */
	ServiceController<AudioPlayerService> service;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
		// the device plays the stand-in's files: each takes 3 minutes
		for (int id = 1; id <= 5; id++)
			playable(server.url() + "files/audio" + id + ".mp3");
		// the saved tracks of the test before are gone with its files
		AudioCache.refillIDs(app);
	}

	@After
	public void tearDown() {
		// Only tests that reached the service have a controller. The tests that destroy it
		// themselves have already set it to null.
		if (service != null)
			service.destroy();
		server.stop();
	}

	static void playable(String source) {
		// Registers the source with Robolectric's media player shadow as a 180000 ms track with a
		// 10 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(180000, 10));
	}

	/** Opens the Music section; returns its list. */
	static ListView open() {
		// Reuses BlacklistTest's launcher helper with section index 12, hosted in
		// FragmentWrapperActivity, and returns the first ListView in its window.
		return FriendsTest.find(BlacklistTest.open(12, FragmentWrapperActivity.class).getWindow().getDecorView(), ListView.class);
	}

	/** The rows: "artist - title", or "[section title]", comma separated. */
	static String rows(ListView list) {
		ListAdapter a = list.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			// A row that is itself a TextView is a section header and prints as "[title]". Any
			// other row is read from its artist and title fields, for example "Quiet Lake -
			// Harbour Lights".
			b.append(b.length() > 0 ? ", " : "").append(v instanceof TextView ? "[" + ((TextView) v).getText() + "]"
					: ((TextView) v.findViewById(R.id.audio_artist)).getText() + " - " + ((TextView) v.findViewById(R.id.audio_title)).getText());
		}
		return b.toString();
	}

	static void awaitRows(ListView list, String expected) throws Exception {
		try {
			StandIns.await(() -> rows(list).equals(expected));
		} catch (AssertionError x) {
			// Replaces the wait's own failure with one that shows the rows actually present.
			throw new AssertionError("expected " + expected + " but was " + rows(list));
		}
	}

	/**
	 * The signed-in user's three tracks in list order; the row indices 0 to 2 passed to tap follow
	 * this order.
	 */
	static final String TRACKS = "Quiet Lake - Harbour Lights, Белые ночи - Июль, The Roadsters - Highway Song";

	/** Opens the Music section and waits for the user's tracks. */
	static ListView openWithTracks() throws Exception {
		ListView list = open();
		awaitRows(list, TRACKS);
		return list;
	}

	/** Runs the service with an intent that the app started. */
	AudioPlayerService start(Intent intent) throws Exception {
		// The service is created once per test with the first intent; later calls only send
		// further start commands to the same instance.
		if (service == null)
			service = Robolectric.buildService(AudioPlayerService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
		AudioPlayerService s = service.get();
		// Returns only after initing is false, so callers can read the service's state at once.
		StandIns.await(() -> !s.initing);
		return s;
	}

	/** Taps the row and runs the service with what the list sent it. */
	AudioPlayerService tap(ListView list, int row) throws Exception {
		shadowOf(list).performItemClick(row);
		// A row click sends a start-service intent rather than calling the service, so the test
		// takes that intent from the activity and runs it.
		return start(shadowOf((Activity) list.getContext()).getNextStartedService());
	}

	static String title(AudioPlayerService s) {
		return s.getCurrentFile().title;
	}

	@Test
	public void listShowsTheTracksAndATapPlaysFromIt() throws Exception {
		ListView list = openWithTracks();
		AudioPlayerService s = tap(list, 1);
		assertTrue(s.isPlaying());
		// The position is zero-based. Row 1 is Июль at position 1 of 3, which prints as 2/3.
		assertEquals("Июль 2/3", title(s) + " " + (s.getPlaylistPosition() + 1) + "/" + s.getPlaylistLength());
		// the list marks the track, and its bar shows it
		StandIns.await(() -> list.getAdapter().getView(1, null, list).findViewById(R.id.audio_play_icon).getVisibility() == View.VISIBLE);
		View bar = list.getRootView().findViewById(R.id.audio_panel_switcher);
		assertTrue(bar.isShown());
		// the same row again pauses it
		shadowOf(list).performItemClick(1);
		Intent again = shadowOf((Activity) list.getContext()).getNextStartedService();
		// A second tap on the playing row sends ACTION_PLAY_PAUSE in the "action" extra, not a new
		// playlist.
		assertEquals(AudioPlayerService.ACTION_PLAY_PAUSE, again.getIntExtra("action", 0));
		start(again);
		assertFalse(s.isPlaying());
		// a control broadcast toggles it once, after any number of start commands
		app.sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE));
		StandIns.await(() -> s.isPlaying());
	}

	@Test
	public void searchAlbumsAndRecommendations() throws Exception {
		ListView list = openWithTracks();
		SherlockFragmentActivity act = (SherlockFragmentActivity) list.getContext();
		// the local match at once, the server's when typing stops; a server's track plays its list
		SearchView search = FriendsTest.find(act.getWindow().getDecorView(), SearchView.class);
		search.setQuery("lake", false);
		// Row 0 is the local match, row 1 the "[Search results]" header, and rows 2 and 3 the
		// server's results. Harbour Lights appears in both parts.
		awaitRows(list, "Quiet Lake - Harbour Lights, [Search results], Quiet Lake - Evening, Quiet Lake - Harbour Lights");
		AudioPlayerService s = tap(list, 2);
		// Tapping a server result plays the server's result list, so the playlist holds 2 tracks
		// with Evening first.
		assertEquals("Evening 1/2", title(s) + " " + (s.getPlaylistPosition() + 1) + "/" + s.getPlaylistLength());
		search.setQuery("", false);
		awaitRows(list, TRACKS);
		// the list's items: my music, recommendations, saved, then the albums
		StandIns.await(() -> act.getSupportActionBar().getNavigationItemCount() == 4);
		// The navigation items arrive asynchronously; a count of 4 means a single album follows
		// the three fixed items. Index 3 is that album and index 1 the recommendations.
		act.getSupportActionBar().setSelectedNavigationItem(3);
		awaitRows(list, "Quiet Lake - Harbour Lights, The Roadsters - Highway Song");
		act.getSupportActionBar().setSelectedNavigationItem(1);
		awaitRows(list, "The Roadsters - Morning Drive, Quiet Lake - Evening");
	}

	@Test
	public void widgetShowsTheTrackAndItsButtonsFollowTheServiceRules() throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// With nothing playing, the big widget shows its inactive view.
		int id = shadowOf(awm).createWidget(PlayerBigWidget.class, R.layout.widget_player_big);
		assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.w_player_inactive_view).getVisibility());
		// The small widget must take the same track updates as the big one.
		int small = shadowOf(awm).createWidget(PlayerWidget.class, R.layout.widget_player);
		AudioPlayerService s = tap(openWithTracks(), 0);
		View w = shadowOf(awm).getViewFor(id);
		assertEquals(View.GONE, w.findViewById(R.id.w_player_inactive_view).getVisibility());
		assertEquals("Harbour Lights", ((TextView) w.findViewById(R.id.w_player_title)).getText().toString());
		assertEquals("Harbour Lights", ((TextView) shadowOf(awm).getViewFor(small).findViewById(R.id.w_player_title)).getText().toString());
		// next, and previous past the first track: to the last
		click(shadowOf(awm).getViewFor(id), R.id.w_player_next);
		// Next from Harbour Lights, the first row tapped, goes to Июль.
		assertEquals("Июль", title(s));
		// From Июль, previous goes to Harbour Lights, and previous again wraps to Highway Song,
		// the last of 3.
		click(shadowOf(awm).getViewFor(id), R.id.w_player_prev);
		click(shadowOf(awm).getViewFor(id), R.id.w_player_prev);
		assertEquals("Highway Song", title(s));
		assertEquals("Highway Song", ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.w_player_title)).getText().toString());
		// shuffled, the track keeps its place and next plays the shuffled list's next
		click(shadowOf(awm).getViewFor(id), R.id.w_player_shuffle);
		assertTrue(s.isRandom());
		assertEquals("Highway Song", s.getPlaylistItem(s.getPlaylistPosition()).title);
		// Computed before the click. The modulo wraps the last position to 0, so with 3 tracks
		// position 2 is followed by position 0.
		AudioFile following = s.getPlaylistItem((s.getPlaylistPosition() + 1) % 3);
		click(shadowOf(awm).getViewFor(id), R.id.w_player_next);
		assertEquals(following, s.getCurrentFile());
	}

	@Test
	public void bigWidgetsShuffleAfterTheServiceStoppedStartsItAgain() throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int id = shadowOf(awm).createWidget(PlayerBigWidget.class, R.layout.widget_player_big);
		tap(openWithTracks(), 0);
		// Destroying the service must turn the widget back to its inactive view.
		service.destroy();
		service = null;
		assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.w_player_inactive_view).getVisibility());
		// the button keeps its intent: the service starts with nothing to play, shuffled
		click(shadowOf(awm).getViewFor(id), R.id.w_player_shuffle);
		// With service null, click's start builds a new service from the shuffle button's intent,
		// and that new instance must come up in random mode.
		assertTrue(service.get().isRandom());
	}

	/** Clicks the widget's button and runs the service with the intent it sent. */
	void click(View widget, int button) throws Exception {
		widget.findViewById(button).performClick();
		// Widget buttons start the service through the application context, so the intent is taken
		// from the application's shadow rather than an activity's.
		start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void mediaButtonsAndCallsPauseAndResume() throws Exception {
		AudioPlayerService s = tap(openWithTracks(), 0);
		// Media-button intents go out as ordered broadcasts carrying a key event; only the
		// key-down of each key is sent.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)), null);
		StandIns.await(() -> !s.isPlaying());
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), null);
		StandIns.await(() -> s.isPlaying());
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)), null);
		// Next loads a new track, so the wait also covers initing ending before the call checks
		// begin.
		StandIns.await(() -> title(s).equals("Июль") && !s.initing);
		// a call pauses, its end resumes
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The ringing state must pause at once, with no wait, and returning to idle must resume
		// the track.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(s.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(s.isPlaying());
	}

	@Test
	public void anotherAppTakingTheAudioFocusPausesIt() throws Exception {
		AudioPlayerService s = tap(openWithTracks(), 0);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Plays the other app: the listener from the service's last focus request is told of a
		// permanent loss.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(s.isPlaying());
	}

	@Test
	public void proxySavesTheTrackWhichThenPlaysOffline() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the external storage directory 100000 blocks, all free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		String url = server.url() + "files/audio3.mp3";
		// The proxy address the service is expected to play: the track URL plus "___1___3",
		// encoded as URL-safe Base64 without padding or wrapping. The 1 and 3 are the values later
		// passed to AudioCache.
		String proxied = "http://127.0.0.1:48329/" + Base64.encodeToString((url + "___1___3").getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		playable(proxied);
		// The direct URL fails to prepare, so the track plays only if the service chose the
		// proxied address.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not through the proxy"));
		AudioPlayerService s = tap(openWithTracks(), 2);
		assertTrue(s.isPlaying());
		// the player streams it through the proxy, which saves it and its cover
		assertArrayEquals(Global.getURL(url), Global.getURL(proxied));
		StandIns.await(() -> AudioCache.isCached(1, 3) && AlbumArtRetriever.getCoverImage(3, 1, 0) != null);
		service.destroy();
		service = null;
		// offline the section opens on the saved tracks, and the track plays from its file
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The saved file is a new data source, so it is registered as playable as well.
		playable(AudioCache.getFile(1, 3).getAbsolutePath());
		ListView list = open();
		awaitRows(list, "The Roadsters - Highway Song");
		assertTrue(tap(list, 0).isPlaying());
	}

	@Test
	public void aTrackThatCannotStreamOfflineStopsAndSaysSo() throws Exception {
		// with the saving of tracks off, a track plays only from the network
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Turns the saving of tracks off in the default preferences before the section opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableAudioCache", false).commit();
		ListView list = openWithTracks();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AudioPlayerService s = tap(list, 0);
		// With no network and no saved copy, the tap must not start playback.
		assertFalse(s.isPlaying());
		StandIns.await(() -> app.getString(R.string.audio_play_error).equals(ShadowToast.getTextOfLatestToast()));
		// the bar stops loading and offers play
		View bar = list.getRootView();
		// The play button's drawable must be the play icon again, and the progress view in the
		// bar's current panel must be hidden.
		StandIns.await(() -> shadowOf(((ImageView) bar.findViewById(R.id.audio_panel_play)).getDrawable()).getCreatedFromResId() == R.drawable.ic_audio_panel_play
				&& ((ViewFlipper) bar.findViewById(R.id.audio_panel_switcher)).getCurrentView().findViewById(R.id.audio_panel_progress).getVisibility() != View.VISIBLE);
	}

	@Test
	public void id3ParserReadsTheTags() throws Exception {
		ID3Parser tag = new ID3Parser(Global.getURL(server.url() + "files/audio3.mp3"));
		assertEquals("The Roadsters - Highway Song", tag.getArtist() + " - " + tag.getTitle());
		assertArrayEquals(Global.getURL(server.url() + "files/u5.png"), tag.getAlbumArt());
		tag = new ID3Parser(Global.getURL(server.url() + "files/audio4.mp3"));
		assertEquals("Белые ночи - Июль", tag.getArtist() + " - " + tag.getTitle());
	}

	@Test
	public void id3ParserReadsAVersion4Tag() throws Exception {
		// its frame sizes are syncsafe (the cover's, 300 bytes, differs from a plain integer), its texts UTF-8 and UTF-16BE
		byte[] cover = new byte[300];
		// Marks the first and last bytes, so a cover cut short or shifted fails the comparison.
		cover[0] = 1;
		cover[299] = 2;
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// APIC data in order: encoding 0, the MIME type, its terminating 0, picture type 3, an
		// empty description ended by 0, then the image.
		frame4(frames, "APIC", new byte[] { 0 }, "image/png".getBytes("ISO-8859-1"), new byte[] { 0, 3, 0 }, cover);
		// Text encoding byte 3 is UTF-8 in ID3v2.4.
		frame4(frames, "TPE1", new byte[] { 3 }, "Белые ночи".getBytes("UTF-8"));
		// Text encoding byte 2 is UTF-16BE without a byte order mark in ID3v2.4.
		frame4(frames, "TIT2", new byte[] { 2 }, "Июль".getBytes("UTF-16BE"));
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// Header: "ID3", major version 4, revision 0, no flags.
		tag.write(new byte[] { 'I', 'D', '3', 4, 0, 0 });
		// The tag size counts only the frames, excluding this 10-byte header.
		tag.write(syncsafe(frames.size()));
		frames.writeTo(tag);
		ID3Parser parsed = new ID3Parser(tag.toByteArray());
		assertEquals("Белые ночи - Июль", parsed.getArtist() + " - " + parsed.getTitle());
		assertArrayEquals(cover, parsed.getAlbumArt());
	}

	static void frame4(ByteArrayOutputStream frames, String id, byte[]... parts) throws IOException {
		// Frame layout: 4-byte id, 4-byte syncsafe size of the data, 2 flag bytes, then the data.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part : parts)
			data.write(part);
		frames.write(id.getBytes("ISO-8859-1"));
		frames.write(syncsafe(data.size()));
		frames.write(new byte[2]); // flags
		data.writeTo(frames);
	}

	static byte[] syncsafe(int n) {
		// Keeps 7 bits per byte, high bits first. 300 = 2 × 128 + 44 gives 0, 0, 2, 44, while a
		// plain big-endian integer would be 0, 0, 1, 44.
		return new byte[] { (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) };
	}

	@Test
	public void postTrackPlaysWithItsUrlFromTheServerAndItsViewFollows() throws Exception {
		NewsActivity act = NewsTest.open();
		NewsView nv = NewsTest.news(act);
		StandIns.await(() -> nv.getCount() == 8);
		// the post's row scrolled into view
		ListView feed = FriendsTest.find(nv, ListView.class);
		int row = 0;
		// Finds the first adapter row that holds an audio attachment.
		while (FriendsTest.find(feed.getAdapter().getView(row, null, feed), AudioAttachView.class) == null)
			row++;
		feed.setSelection(row);
		StandIns.await(() -> true);
		AudioAttachView view = null;
		// Searches the list's child views, which exist only for rows laid out on screen, for the
		// attachment view brought in by setSelection.
		for (int i = 0; view == null && i < feed.getChildCount(); i++)
			view = FriendsTest.find(feed.getChildAt(i), AudioAttachView.class);
		view.performClick();
		AudioPlayerService s = start(shadowOf(act).getNextStartedService());
		assertEquals("Morning Drive " + server.url() + "files/audio1.mp3", title(s) + " " + s.getCurrentFile().url);
		AudioAttachView v = view;
		// The attachment's icon follows the service's state: pause while playing, then play again
		// after togglePlayPause.
		StandIns.await(() -> shadowOf(((ImageView) v.findViewById(R.id.audio_play)).getDrawable()).getCreatedFromResId() == R.drawable.ic_audio_pause);
		s.togglePlayPause();
		StandIns.await(() -> shadowOf(((ImageView) v.findViewById(R.id.audio_play)).getDrawable()).getCreatedFromResId() == R.drawable.ic_audio_play);
	}

	@Test
	public void broadcastShowsTheTrackInTheStatus() throws Exception {
		// Broadcasting is turned on through the shared preferences with a null name, where the
		// value is stored as the string "1".
		app.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putString("audio_broadcast", "1").commit();
		tap(openWithTracks(), 0);
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("user_id", "1");
		// 2 s after the track starts
		StandIns.await(() -> ((JSONObject) server.call("status.get", p, 1)).has("audio"));
		// Once the status has an audio entry, it must name the tapped first track.
		assertEquals("Harbour Lights", ((JSONObject) server.call("status.get", p, 1)).getJSONObject("audio").getString("title"));
	}

	@Test
	public void notificationOpensThePlayer() throws Exception {
		AudioPlayerService s = tap(openWithTracks(), 0);
		// The foreground notification's content intent, unwrapped to the intent it will send.
		Intent show = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
		// That intent goes to the service, which then starts the player activity read below.
		start(show);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, opened).setup().get();
		// The player numbers tracks from 1 and puts spaces around the slash.
		assertEquals("Harbour Lights 1 / 3", ((TextView) player.findViewById(R.id.aplayer_title)).getText() + " " + ((TextView) player.findViewById(R.id.aplayer_number)).getText());
		player.findViewById(R.id.aplayer_next).performClick();
		// The player's next button acts on the same service; the wait lets the new track finish
		// loading.
		StandIns.await(() -> !s.initing);
		assertEquals("Июль 2 / 3", ((TextView) player.findViewById(R.id.aplayer_title)).getText() + " " + ((TextView) player.findViewById(R.id.aplayer_number)).getText());
	}
}
