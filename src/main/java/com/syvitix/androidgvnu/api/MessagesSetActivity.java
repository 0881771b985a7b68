package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class MessagesSetActivity extends APIRequest {
	Callback callback;

	public MessagesSetActivity(int peerID) {
		super("messages.setActivity");
		param("user_id", peerID);
		// The activity type is fixed, so this request only ever signals typing toward peerID.
		param("type", "typing");
	}

	@Override
	public Object parse(JSONObject o) {
		// The reply is not read; success fires for any non-error response.
		return true;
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

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public interface Callback {
		public void success();
		public void fail(int error_code, String error_message);
	}
}
