/*
 * Sends "friends.delete" for one user and reports the server's integer result together with that
 * user's id, or the server's error code and message.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class FriendsDelete extends APIRequest {
	/**
	 * Kept so success can tell which user was removed, since the response is only a number.
	 */
	int uid;

	public FriendsDelete(int uid) {
		super("friends.delete");
		this.uid = uid;
		param("user_id", uid);
	}

	@Override
	public Object parse(JSONObject root) {
		Integer res;
		// A response that is not a bare integer becomes null.
		try {
			res = root.getInt("response");
		} catch (Exception x) {
			res = null;
		}
		return res;
	}

	@Override
	public void invokeCallback(Object res) {
		if (callback != null) {
			if (res instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) res;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success(uid, (Integer) res);
			}
		}
	}

	public interface Callback {
		void success(int userId, int result);

		void fail(int errorCode, String errorMsg);
	}

	Callback callback;

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
