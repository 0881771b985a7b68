/*
 * Sends "friends.deleteAllRequests" with no parameters and reports plain success or the server's
 * error code and message; the response body is ignored.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class FriendsDeleteAllRequests extends APIRequest {
	public FriendsDeleteAllRequests() {
		super("friends.deleteAllRequests");
	}

	@Override
	public Object parse(JSONObject root) {
		// Returns true without reading root, so only an ErrorResponse leads to fail.
		return true;
	}

	@Override
	public void invokeCallback(Object res) {
		if (callback != null) {
			if (res instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) res;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success();
			}
		}
	}

	public interface Callback {
		void success();

		void fail(int errorCode, String errorMsg);
	}

	Callback callback;

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
