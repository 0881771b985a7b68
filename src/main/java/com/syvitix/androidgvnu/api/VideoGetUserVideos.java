/*
 * Reuses VideoGet's parsing and Callback for video.getUserVideos, keyed by user_id instead of
 * owner_id.
 */
package com.syvitix.androidgvnu.api;

/**
 * Loads one page of the videos a user is marked in, along with the total count.
 */
public class VideoGetUserVideos extends VideoGet {
	public VideoGetUserVideos(int uid, int offset, int count) {
		super("video.getUserVideos");
		param("user_id", uid).param("offset", offset).param("count", count);
	}
}
