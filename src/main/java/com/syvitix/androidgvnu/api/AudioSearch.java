/*
 * Reuses AudioGet's parsing and callback, sending audio.search with the query as q.
 */
package com.syvitix.androidgvnu.api;

/**
 * Audio files found by the server for a query.
 */
public class AudioSearch extends AudioGet {
	public interface Callback extends AudioGet.Callback {
	}

	public AudioSearch(String q) {
		super("audio.search");
		param("q", q);
	}
}
