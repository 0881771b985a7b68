/*
 * Sends a leave request for one group ID. parse ignores the body and returns true, so any
 * non-error result ends in a plain success call.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class GroupsLeave extends APIRequest {
	public GroupsLeave(int gid) {
		super("groups.leave");
		param("group_id", gid);
	}

	@Override
	public Object parse(JSONObject o) {
		return true;
	}

	Callback callback;

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			// An ErrorResponse passes its code and message straight to fail.
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success();
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public interface Callback {
		public void success();

		public void fail(int ecode, String emsg);
	}
}
