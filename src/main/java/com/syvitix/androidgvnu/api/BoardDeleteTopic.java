/*
 * Deletes one board topic identified by group id and topic id, reporting plain success or the
 * server's error code and message; the response body is never read.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class BoardDeleteTopic extends APIRequest {
	public BoardDeleteTopic(int gid, int tid) {
		super("board.deleteTopic");
		param("group_id", gid).param("topic_id", tid);
	}

	@Override
	public Object parse(JSONObject root) {
		// Returns true without looking at root, so only an ErrorResponse from the request decides
		// between fail and success.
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
