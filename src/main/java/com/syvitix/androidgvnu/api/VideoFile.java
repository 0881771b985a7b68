package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

/**
 * A video: its owner and id, title, length in seconds and number of views.
 */
public class VideoFile {
	public int oid, vid, duration, views;
	public String title;

	public VideoFile() {
	}

	public VideoFile(JSONObject o) {
		try {
			oid = o.getInt("owner_id");
			vid = o.getInt("id");
			title = o.getString("title");
			duration = o.optInt("duration");
			views = o.optInt("views");
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
}
