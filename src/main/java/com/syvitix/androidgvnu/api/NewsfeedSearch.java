/*
 * Sends a text search of posts with the query, cursor and count, reusing NewsfeedGet's parsing and
 * callbacks.
 */
package com.syvitix.androidgvnu.api;

/**
 * Posts whose text has the query, newest first; answered as NewsfeedGet is.
 */
public class NewsfeedSearch extends NewsfeedGet {
	public NewsfeedSearch(String query, String startFrom, int count) {
		super("newsfeed.search");
		param("q", query).param("start_from", startFrom).param("count", count);
	}
}
