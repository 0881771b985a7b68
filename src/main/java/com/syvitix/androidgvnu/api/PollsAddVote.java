/*
 * Casts the user's vote for one answer of a poll. The reply's content is ignored, so
 * invokeCallback reports success for anything but an ErrorResponse.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class PollsAddVote extends APIRequest {
	Callback callback;

	public PollsAddVote(int ownerID, int pollID, int answerID) {
		super("polls.addVote");
		param("owner_id", ownerID).param("poll_id", pollID).param("answer_id", answerID);
	}

	@Override
	public Object parse(JSONObject o) {
		// The reply is not read; true only marks that no error came.
		return true;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er = (ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		} else {
			callback.success();
		}
	}

	public interface Callback {
		public void success();
		public void fail(int ecode, String emsg);
	}
}
