/*
 * Uses NewsfeedCache's read, write and lock on the cache file newsfeed_comments. It has no add or
 * remove, so the stored page changes only through replace, which stamps the current time.
 */
package com.syvitix.androidgvnu.cache;

import android.content.Context;

import com.syvitix.androidgvnu.NewsEntry;

import java.util.ArrayList;

/**
 * The comments feed's first page as it was last loaded, kept as NewsfeedCache keeps the news
 * feed's.
 */
public class NewsfeedCommentsCache {
	public static ArrayList<NewsEntry> get(Context context) {
		return NewsfeedCache.read(NewsfeedCache.file(context, "newsfeed_comments"), null);
	}

	public static boolean hasEntries(Context context) {
		return get(context).size() > 0;
	}

	public static int getUpdateTime(Context context) {
		// time stays 0 when the file is missing or its header can't be read.
		int[] time = { 0 };
		NewsfeedCache.read(NewsfeedCache.file(context, "newsfeed_comments"), time);
		return time[0];
	}

	public static void replace(ArrayList<NewsEntry> entries, Context context) {
		NewsfeedCache.write(NewsfeedCache.file(context, "newsfeed_comments"), entries, (int) (System.currentTimeMillis() / 1000));
	}
}
