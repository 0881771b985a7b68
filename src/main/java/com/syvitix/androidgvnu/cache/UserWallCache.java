/*
 * Holds wall posts in a static list that locks on itself. add drops every entry with the same
 * postID before inserting the new one at index 0, and remove drops all entries that match. The
 * context argument is not used.
 */
package com.syvitix.androidgvnu.cache;

import android.content.Context;

import com.syvitix.androidgvnu.NewsEntry;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The posts on the user's own wall, newest first, kept in memory.
 */
public class UserWallCache {
	private static final ArrayList<NewsEntry> entries = new ArrayList<NewsEntry>();

	/**
	 * Puts the post first; an older copy of it goes.
	 */
	public static void add(NewsEntry e, Context context) {
		synchronized (entries) {
			for (Iterator<NewsEntry> it = entries.iterator(); it.hasNext();)
				if (it.next().postID == e.postID)
					it.remove();
			entries.add(0, e);
		}
	}

	public static void remove(int postID, Context context) {
		synchronized (entries) {
			for (Iterator<NewsEntry> it = entries.iterator(); it.hasNext();)
				if (it.next().postID == postID)
					it.remove();
		}
	}
}
