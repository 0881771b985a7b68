/*
 * Loads a page of an owner's videos and the total count. The constructor sets the params, parse
 * turns the reply's array into a Vector of VideoFile plus the count, and invokeCallback hands
 * {count, vector} to success, or the error or an unreadable reply to fail. The protected
 * constructor lets a subclass send another method with its own params while reusing parse and the
 * Callback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of a user's or group's videos (an album's, unless album is 0), along with the
 * total count.
 */
public class VideoGet extends APIRequest {
	public interface Callback {
		void success(int total, Vector<VideoFile> videos);

		void fail(int code, String message);
	}

	Callback callback;

	/**
	 * Another method that answers a page of videos with the total.
	 */
	protected VideoGet(String method) {
		// Only the method name is set here; the subclass must add every param itself.
		super(method);
	}

	public VideoGet(int uid, int offset, int count, int album) {
		super("video.get");
		param("owner_id", uid).param("offset", offset).param("count", count);
		// album 0 is all the owner's videos
		if (album != 0)
			param("album_id", album);
	}

	@Override
	public Object parse(JSONObject root) {
		try {
			JSONArray arr = APIUtils.unwrapArray(root, "response").array;
			Vector<VideoFile> res = new Vector<VideoFile>();
			// A reply with no array yields an empty Vector rather than a failure.
			for (int i = 0; arr != null && i < arr.length(); i++)
				res.add(new VideoFile(arr.getJSONObject(i)));
			// Count comes first and the Vector second, matching the casts in invokeCallback.
			return new Object[] { APIUtils.unwrapArray(root, "response").count, res };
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
			} else if (res == null) {
				// A null from parse means the reply could not be read, and it is reported as
				// fail(-2, "").
				callback.fail(-2, "");
			} else {
				Object r[] = (Object[]) res;
				callback.success((Integer) r[0], (Vector<VideoFile>) r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
