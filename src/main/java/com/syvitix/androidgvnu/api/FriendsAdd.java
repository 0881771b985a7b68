/*
 * Sends "friends.add" for one user, optionally with a text message, and reports the server's
 * integer result together with that user's id, or the server error.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class FriendsAdd extends APIRequest {
	/**
	 * Kept so success can say which user the result belongs to, since the response carries only a
	 * number.
	 */
	int uid;

	public FriendsAdd(int uid, String message) {
		super("friends.add");
		this.uid = uid;
		param("user_id", uid);
		// A null message leaves the "text" parameter out.
		if (message != null)
			param("text", message);
	}

	@Override
	public Object parse(JSONObject root) {
		Integer res;
		try {
			// A response that is not a bare integer becomes null.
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
