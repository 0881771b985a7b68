/*
 * Sends account.banUser or account.unbanUser for one user id and reports the outcome as success,
 * or as fail with the server's code and message.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

/**
 * Puts a user on the signed-in user's blacklist, or (ban false) takes one off it.
 */
public class AccountBanUser extends APIRequest {
	Callback callback;

	public AccountBanUser(int uid, boolean ban) {
		super(ban ? "account.banUser" : "account.unbanUser");
		param("user_id", uid);
	}

	@Override
	public Object parse(JSONObject o) {
		// Any reply without an error is a success.
		return true;
	}

	/**
	 * Returns the request so exec can follow in the same chain.
	 */
	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null){
			// An ErrorResponse goes to fail; anything else, which parse always returns as true,
			// goes to success.
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else
				callback.success();
		}
	}

	public interface Callback {
		public void success();
		public void fail(int error_code, String error_message);
	}
}
