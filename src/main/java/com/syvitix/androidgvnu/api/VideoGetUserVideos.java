package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of the videos a user is marked in, along with the total count.
 */
public class VideoGetUserVideos extends APIRequest {
	public interface Callback {
		void success(int total, Vector<VideoFile> videos);

		void fail(int code, String message);
	}

	Callback callback;

	public VideoGetUserVideos(int uid, int offset, int count) {
		super("video.getUserVideos");
		param("user_id", uid).param("offset", offset).param("count", count);
	}

	@Override
	public Object parse(JSONObject root) {
		try {
			JSONArray arr = APIUtils.unwrapArray(root, "response").array;
			Vector<VideoFile> res = new Vector<VideoFile>();
			for (int i = 0; arr != null && i < arr.length(); i++)
				res.add(new VideoFile(arr.getJSONObject(i)));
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
