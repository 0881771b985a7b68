/*
 * Records upload outcomes in a map and a set, both guarded by the uploaded map's lock. A finished
 * upload maps its id to its attachment and clears any earlier failure for that id, and reset
 * clears both. resetCache deletes every row of the messages table.
 */
package com.syvitix.androidgvnu.data;

import com.syvitix.androidgvnu.Attachment;
import com.syvitix.androidgvnu.data.database.Database;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The messages' side of the uploads that messages wait for: the attachment of each finished
 * upload, by the upload's id, and the ids of the uploads that failed; and the messages cache,
 * the local database's table messages, that the cache's MessagesActions change.
 */
public class Messages {
	private static final HashMap<Integer, Attachment> uploaded = new HashMap<Integer, Attachment>();
	private static final HashSet<Integer> failed = new HashSet<Integer>();

	public static void uploadDone(int id, Attachment att) {
		synchronized (uploaded) {
			uploaded.put(id, att);
			failed.remove(id);
		}
	}

	public static void uploadFailed(int id) {
		synchronized (uploaded) {
			// A failure leaves any attachment stored earlier for the same id in place.
			failed.add(id);
		}
	}

	/**
	 * Forgets the uploads' outcomes.
	 */
	public static void reset() {
		synchronized (uploaded) {
			uploaded.clear();
			failed.clear();
		}
	}

	/**
	 * Empties the messages cache.
	 */
	public static void resetCache() {
		Database.get().delete("messages", null, null);
	}
}
