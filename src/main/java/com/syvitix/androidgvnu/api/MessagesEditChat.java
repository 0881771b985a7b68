/*
 * Changes a chat's title by chat ID and reports only the outcome. parse returns true without
 * reading the response, and invokeCallback maps an ErrorResponse to fail and everything else to
 * success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class MessagesEditChat extends APIRequest {
	public MessagesEditChat(int chatID, String title) {
		super("messages.editChat");
		// The title is always sent, with no null check.
		param("chat_id", chatID).param("title", title);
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
