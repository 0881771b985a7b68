/*
 * Likes or unlikes an item, and can repost it in the same call. The constructor builds the API
 * type name from the item type and, for comments, from the parent's type. parse returns {likes,
 * reposts, repost id} as an int[], and invokeCallback passes it to success or maps errors and
 * unreadable replies to fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

public class WallLike extends APIRequest {
	Callback callback;

	/**
	 * Likes (add) or unlikes an item. type as NewsEntry.type (0 post, 1 photo, 2 video, 4 topic),
	 * or 5 a comment of an item of parentType. With repost, the liked post is also reposted to the
	 * user's wall, with the message.
	 */
	public WallLike(boolean add, int ownerID, int itemID, boolean repost, int type, int parentType, String message) {
		super(add ? "likes.add" : "likes.delete");
		// Each index matches a type number; 3 has no name.
		String[] types = { "post", "photo", "video", "", "topic" };
		// For example, type 2 gives "video", type 5 with parentType 1 gives "photo_comment", and
		// type 5 with parentType 0 gives plain "comment".
		param("type", type == 5 ? (parentType == 0 ? "" : types[parentType] + "_") + "comment" : types[type]);
		param("owner_id", ownerID).param("item_id", itemID);
		if (repost)
			param("repost", 1).param("message", message);
	}

	/**
	 * {likes, reposts, the repost's id (0 without one)}, or null when the reply can't be read.
	 */
	@Override
	public Object parse(JSONObject o) {
		try {
			JSONObject r = o.getJSONObject("response");
			// likes is required, so getInt throws without it and parse returns null. reposts and
			// post_id default to 0.
			return new int[] { r.getInt("likes"), r.optInt("reposts"), r.optInt("post_id") };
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
			// The order is likes, reposts, post id, as built in parse.
			callback.success(r[0], r[1], r[2]);
		}
	}

	public interface Callback {
		public void success(int likes, int reposts, int postID);
		public void fail(int ecode, String emsg);
	}
}
