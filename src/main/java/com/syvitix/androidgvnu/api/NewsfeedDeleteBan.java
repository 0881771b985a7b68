package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class NewsfeedDeleteBan extends APIRequest {
	Callback callback;

	public NewsfeedDeleteBan(int id) {
		super("newsfeed.deleteBan");
		// Positive ids go out as user_ids; zero or negative ones as group_ids with the sign
		// dropped, e.g. -42 sends 42.
		if (id > 0)
			param("user_ids", id);
		else
			param("group_ids", -id);
	}

	@Override
	public Object parse(JSONObject o) {
		// Success is reported for any non-error reply, with no data.
		return true;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null){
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
