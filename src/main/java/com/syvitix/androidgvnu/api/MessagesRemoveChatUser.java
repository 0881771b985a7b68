package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class MessagesRemoveChatUser extends APIRequest {
	Callback callback;

	public MessagesRemoveChatUser(int chatID, int userID) {
		super("messages.removeChatUser");
		param("chat_id", chatID).param("user_id", userID);
	}

	@Override
	public Object parse(JSONObject o) {
		// The reply body is never inspected, so parse yields true for any non-error response.
		return true;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null){
			// Error responses go to fail; every other result means success, which carries no data.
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
