/*
 * Reposts an item to the user's wall with wall.repost. parse returns {new post id, reposts, likes}
 * as an int[], or null if any of the three is missing. invokeCallback turns that into success, or
 * fail with the error's code or with -2 and an empty message.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

public class WallRepost extends APIRequest {
	Callback callback;

	/**
	 * Reposts an item ("wall<owner>_<id>", "photo...", "video...") to the user's wall, with the
	 * message (may be empty).
	 */
	public WallRepost(String object, String message) {
		super("wall.repost");
		param("object", object).param("message", message);
	}

	/**
	 * {the new post's id, the item's reposts, its likes}, or null when the reply can't be read.
	 */
	@Override
	public Object parse(JSONObject o) {
		try {
			JSONObject r = o.getJSONObject("response");
			// All three values use getInt, so a reply missing any one of them loses the whole
			// result.
			return new int[] { r.getInt("post_id"), r.getInt("reposts_count"), r.getInt("likes_count") };
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er = (ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		} else if (result == null) {
			callback.fail(-2, "");
		} else {
			int[] r = (int[]) result;
			// The order is post id, reposts, likes, unlike WallLike, whose callback starts with
			// likes.
			callback.success(r[0], r[1], r[2]);
		}
	}

	public interface Callback {
		public void success(int postID, int reposts, int likes);
		public void fail(int ecode, String emsg);
	}
}
