/*
 * Holds a feed list's id and title in public fields, set by the constructor.
 */
package com.syvitix.androidgvnu;

/**
 * A news feed list of the user's own making.
 */
public class NewsfeedList {
	public int id;
	public String title;

	public NewsfeedList(int id, String title) {
		this.id = id;
		this.title = title;
	}
}
