/*
 * Stores a list of feed entries in a file under the app's cache directory: an int time, an int
 * count, then each entry in its own serialized form. get, getUpdateTime, replace, add and remove
 * all go through read and write, which lock on the shared lock. add and remove hold that lock
 * across their read and their write, so no other writer can change the file between the two. A
 * file that fails to read yields an empty list, and one that fails to write is deleted.
 */
package com.syvitix.androidgvnu.cache;

import android.content.Context;

import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.NewsEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The news feed's first page as it was last loaded, in a file of the app's, for the feed to show
 * at its next start: the time it was loaded and the entries, each written by NewsEntry.serialize.
 */
public class NewsfeedCache {
	/**
	 * Shared with NewsfeedCommentsCache through read and write, so reads and writes of both files
	 * wait on one lock.
	 */
	static final Object lock = new Object();

	public static ArrayList<NewsEntry> get(Context context) {
		return read(file(context, "newsfeed"), null);
	}

	public static boolean hasEntries(Context context) {
		return get(context).size() > 0;
	}

	/**
	 * When the entries were loaded (unix time); 0 when there are none.
	 */
	public static int getUpdateTime(Context context) {
		// read sets time[0] only once the header int is read, so a missing or empty file leaves 0.
		int[] time = { 0 };
		read(file(context, "newsfeed"), time);
		return time[0];
	}

	public static void replace(ArrayList<NewsEntry> entries, Context context) {
		write(file(context, "newsfeed"), entries, (int) (System.currentTimeMillis() / 1000));
	}

	/**
	 * Puts the entry first; an older copy of it goes.
	 */
	public static void add(NewsEntry e, Context context) {
		synchronized (lock) {
			int[] time = { 0 };
			ArrayList<NewsEntry> entries = read(file(context, "newsfeed"), time);
			// Relies on NewsEntry.equals to find the older copy, and removes only the first match.
			entries.remove(e);
			entries.add(0, e);
			// Keeps the stored load time, so adding a post doesn't make the page look freshly
			// loaded.
			write(file(context, "newsfeed"), entries, time[0]);
		}
	}

	public static void remove(int ownerID, int postID, Context context) {
		synchronized (lock) {
			int[] time = { 0 };
			ArrayList<NewsEntry> entries = read(file(context, "newsfeed"), time);
			for (Iterator<NewsEntry> it = entries.iterator(); it.hasNext();) {
				NewsEntry e = it.next();
				if (e.ownerID == ownerID && e.postID == postID)
					it.remove();
			}
			write(file(context, "newsfeed"), entries, time[0]);
		}
	}

	static File file(Context context, String name) {
		return new File(context.getCacheDir(), name);
	}

	/**
	 * The entries of the file (none when it is missing or unreadable); its time goes to time[0].
	 */
	static ArrayList<NewsEntry> read(File f, int[] time) {
		ArrayList<NewsEntry> entries = new ArrayList<NewsEntry>();
		synchronized (lock) {
			if (!f.exists())
				return entries;
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
				try {
					int t = in.readInt();
					if (time != null)
						time[0] = t;
					for (int n = in.readInt(); n > 0; n--)
						entries.add(new NewsEntry(in));
				} finally {
					in.close();
				}
			} catch (Exception x) {
				Log.w("vk", x);
				// A partly read file counts as unreadable and the entries read so far are dropped,
				// though time[0] may already hold the header's time.
				entries.clear();
			}
		}
		return entries;
	}

	static void write(File f, ArrayList<NewsEntry> entries, int time) {
		synchronized (lock) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
				try {
					out.writeInt(time);
					out.writeInt(entries.size());
					for (NewsEntry e : entries)
						e.serialize(out);
				} finally {
					out.close();
				}
			} catch (Exception x) {
				Log.w("vk", x);
				// A half-written file is removed, so the next read finds no file rather than a
				// truncated one.
				f.delete();
			}
		}
	}
}
