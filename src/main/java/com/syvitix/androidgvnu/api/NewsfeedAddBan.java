package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class NewsfeedAddBan extends APIRequest {
	Callback callback;

	public NewsfeedAddBan(int id) {
		super("newsfeed.addBan");
		// Positive ids are users; zero or negative ids are groups sent negated, e.g. -42 becomes
		// gids=42.
		if (id > 0)
			param("uids", id);
		else
			param("gids", -id);
	}

	@Override
	public Object parse(JSONObject o) {
		// The reply is not read; any non-error response counts as success.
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
