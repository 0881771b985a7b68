/*
 * Sends a join request for one group and reports only success or failure. The response body is
 * ignored, so parse always returns true.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class GroupsJoin extends APIRequest {
	public GroupsJoin(int gid, boolean unsure) {
		super("groups.join");
		param("group_id", gid);
		// The not_sure flag is added only when unsure is true; otherwise the parameter is left out
		// entirely.
		if(unsure) param("not_sure",1);
	}

	@Override
	public Object parse(JSONObject o) {
		return true;
	}

	Callback callback;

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

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public interface Callback {
		public void success();

		public void fail(int ecode, String emsg);
	}
}
