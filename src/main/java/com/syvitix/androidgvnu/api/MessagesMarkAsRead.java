package com.syvitix.androidgvnu.api;

import android.text.TextUtils;

import com.syvitix.androidgvnu.APIRequest;

import java.util.List;

import org.json.JSONObject;

public class MessagesMarkAsRead extends APIRequest {
	Callback callback;

	public MessagesMarkAsRead(List<Integer> mids) {
		super("messages.markAsRead");		
		// All ids travel as one comma-separated value, e.g. [5, 7, 9] becomes "5,7,9".
		param("message_ids", TextUtils.join(",", mids));
	}

	@Override
	public Object parse(JSONObject o) {
		// The reply body is not read; any non-error response counts as success.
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
