/*
 * Requests one page of the commented-items feed using only a cursor and a count. Parsing and the
 * callbacks come from NewsfeedGet.
 */
package com.syvitix.androidgvnu.api;

/**
 * The posts, photos, videos and topics the user follows the comments of, with their last
 * comment, the latest commented first; answered as NewsfeedGet is.
 */
public class NewsfeedGetComments extends NewsfeedGet {
	public NewsfeedGetComments(String startFrom, int count) {
		super("newsfeed.getComments");
		param("start_from", startFrom).param("count", count);
	}
}
