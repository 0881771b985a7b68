/*
 * Searches all videos by text and returns one page with no total. The constructor adds the hd and
 * length filters only when they are set. parse builds a Vector of VideoFile from the reply's
 * array, and invokeCallback passes it to success or an ErrorResponse to fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches all videos by their titles: one page, with no total; hd keeps only videos with an HD
 * file, length 1 only short ones and 2 only long ones (0 any).
 */
public class VideoSearch extends APIRequest {
	public interface Callback {
		void success(Vector<VideoFile> videos);

		void fail(int code, String message);
	}

	Callback callback;

	public VideoSearch(String q, int offset, int count, boolean hd, int length) {
		super("video.search");
		param("q", q).param("offset", offset).param("count", count);
		// hd is sent only when true; leaving it out applies no HD filter.
		if (hd)
			param("hd", 1);
		if (length != 0)
			param("filters", length == 1 ? "short" : "long");
	}

	@Override
	public Object parse(JSONObject root) {
		try {
			JSONArray arr = APIUtils.unwrapArray(root, "response").array;
			Vector<VideoFile> res = new Vector<VideoFile>();
			// A reply without an array gives an empty Vector.
			for (int i = 0; arr != null && i < arr.length(); i++)
				res.add(new VideoFile(arr.getJSONObject(i)));
			return res;
		} catch (Exception x) {
			Log.w("vk", x);
			return null;
		}
	}

	@Override
	public void invokeCallback(Object res) {
		if (callback != null) {
			if (res instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) res;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success((Vector<VideoFile>) res);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
