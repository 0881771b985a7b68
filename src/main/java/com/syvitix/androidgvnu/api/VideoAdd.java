/*
 * Copies another owner's video into the user's videos with video.add and returns the new id. parse
 * reads the int "response", or returns null when it is missing or not a number. invokeCallback
 * sends an ErrorResponse to fail with its code, null to fail(-2, ""), and anything else to
 * success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

/**
 * Adds another owner's video to the user's videos; the copy's id comes back.
 */
public class VideoAdd extends APIRequest {
	public interface Callback {
		void success(int vid);

		void fail(int code, String message);
	}

	Callback callback;

	public VideoAdd(int oid, int vid) {
		super("video.add");
		param("owner_id", oid).param("video_id", vid);
	}

	@Override
	public Object parse(JSONObject root) {
		try {
			// getInt throws when "response" is absent or not numeric. The catch turns that into
			// null.
			return root.getInt("response");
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
				callback.fail(-2, "");
			} else {
				callback.success((Integer) res);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
