/*
 * Sends "board.addTopic" with a group id, title and text, and reports the plain integer response
 * to the Callback as the topic id, or the server error through fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class BoardAddTopic extends APIRequest {
	public BoardAddTopic(int gid, String title, String message) {
		super("board.addTopic");
		param("group_id", gid).param("title", title).param("text", message);
	}

	@Override
	public Object parse(JSONObject root) {
		Integer res;
		try {
			// The response itself must be a bare integer; anything else becomes null.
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
				// The Integer is unboxed into the int parameter, so this branch relies on parse
				// having produced a non-null value.
				callback.success((Integer) res);
			}
		}
	}

	public interface Callback {
		void success(int topicId);

		void fail(int errorCode, String errorMsg);
	}

	Callback callback;

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
