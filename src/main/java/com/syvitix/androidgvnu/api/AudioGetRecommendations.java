/*
 * Reuses AudioGet's parsing and callback, with audio.getRecommendations and user_id in place of
 * owner_id.
 */
package com.syvitix.androidgvnu.api;

/**
 * Audio files recommended to a user.
 */
public class AudioGetRecommendations extends AudioGet {
	public interface Callback extends AudioGet.Callback {
	}

	public AudioGetRecommendations(int uid) {
		super("audio.getRecommendations");
		param("user_id", uid);
	}
}
