/*
 * Adds one user to a chat by chat ID and user ID. parse ignores the response and returns true, so
 * the callback gets either fail with the error code and message or a bare success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class MessagesAddChatUser extends APIRequest {
	public MessagesAddChatUser(int chatID, int userID) {
		super("messages.addChatUser");
		param("chat_id", chatID).param("user_id", userID);
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			return true;
		} catch (Exception x) {
			return null;
		}
	}

	Callback callback;

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		// Without a registered callback the result is dropped.
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success();
			}
		}
	}

	public interface Callback {
		public void success();

		public void fail(int ecode, String emsg);
	}
}
