/*
 * Fills the messages table with three rows and applies DeleteMessageAction to remove one. It then
 * checks that Messages.reset followed by Messages.resetCache leaves the table empty.
 */
package com.syvitix.androidgvnu.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.syvitix.androidgvnu.cache.DeleteMessageAction;
import com.syvitix.androidgvnu.data.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messages cache: its table takes the cache's actions, and the settings' reset empties it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	@Test
	public void actionsAndResetChangeTheCachedMessages() throws Exception {
		SQLiteDatabase db = Database.get();
		for (int mid = 1; mid <= 3; mid++) {
			ContentValues row = new ContentValues();
			row.put("mid", mid);
			db.insert("messages", null, row);
		}
		// The action removes the row with mid 2, so 3 rows become 2.
		new DeleteMessageAction(2).apply(db);
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "messages"));
		Messages.reset();
		Messages.resetCache();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "messages"));
	}
}
