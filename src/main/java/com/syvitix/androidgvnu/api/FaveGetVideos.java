/*
 * Adds only the method name and the paging; VideoGet parses the reply and calls back.
 */
package com.syvitix.androidgvnu.api;

/**
 * Loads one page of videos the user marked as favourites, along with the total count.
 */
public class FaveGetVideos extends VideoGet {
	public FaveGetVideos(int offset, int count) {
		super("fave.getVideos");
		param("offset", offset).param("count", count);
	}
}
