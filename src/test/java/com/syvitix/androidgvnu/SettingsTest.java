/*
 * Fills three of the app's caches (downloaded images, stored messages and a track cached through
 * the audio proxy), opens the advanced settings screen and clicks each clear entry, then waits
 * until that store is empty. The click helper finds a preference by its key in the list's adapter
 * and clicks its position, as a tap would.
 */
package com.syvitix.androidgvnu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.preference.Preference;
import android.util.Base64;
import android.widget.ListView;

import com.syvitix.androidgvnu.cache.AudioCache;
import com.syvitix.androidgvnu.data.database.Database;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/** The launcher's Settings section (the advanced settings), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Clicks the entry as the settings' list does. */
	static void click(SettingsAdvancedActivity act, String key) {
		// The key has to be on the screen: the loop stops only when it finds it.
		ListView list = act.getListView();
		int i = 0;
		while (!key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
			i++;
		// Clicking by position runs the preference's own click handling, as a tap in the list
		// does.
		shadowOf(list).performItemClick(i);
	}

	@Test
	public void eachClearEntryEmptiesItsCache() throws Exception {
		// an image, a message and a track in their caches (the track through the player's proxy)
		File images = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
		// Loading one image through ImageCache puts a file in the cache's images folder, which is
		// checked again below.
		ImageCache.get(server.url() + "files/u1.png");
		ContentValues row = new ContentValues();
		row.put("mid", 1);
		// A row with only mid set is enough, since the test checks only the table's row count.
		Database.get().insert("messages", null, row);
		AudioCache.Proxy proxy = new AudioCache.Proxy(RuntimeEnvironment.getApplication());
		proxy.start();
		Global.getURL("http://127.0.0.1:48329/" + Base64.encodeToString((server.url() + "files/audio4.mp3___1___4").getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
		proxy.stop();
		// The proxy is already stopped, so the wait is for the cached file to be recorded as the
		// request left it.
		StandIns.await(() -> AudioCache.isCached(1, 4));
		assertEquals("Июль", AudioCache.getCachedList(RuntimeEnvironment.getApplication()).get(0).title);
		// Opens the settings screen through the launcher's row 13.
		SettingsAdvancedActivity act = BlacklistTest.open(13, SettingsAdvancedActivity.class);
		// no keyboard, no tablet
		assertNull(act.findPreference("sendByEnter"));
		assertNull(act.findPreference("forceTabletUI"));
		click(act, "clearImageCache");
		StandIns.await(() -> images.list().length == 0);
		click(act, "clearMessagesCache");
		StandIns.await(() -> DatabaseUtils.queryNumEntries(Database.get(), "messages") == 0);
		click(act, "clearAudioCache");
		// Only the audio cache asks for confirmation before it is cleared.
		StandIns.awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.await(() -> !AudioCache.isCached(1, 4));
		// The track's file itself must be gone, not only its entry in the cached list.
		assertFalse(AudioCache.getFile(1, 4).exists());
	}
}
