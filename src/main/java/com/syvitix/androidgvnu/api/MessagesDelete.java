/*
 * Deletes messages by ID, joining the list into one comma-separated parameter; for example, [101,
 * 102] becomes "101,102". parse ignores the body, so any non-error result triggers success without
 * data.
 */
package com.syvitix.androidgvnu.api;

import android.text.TextUtils;

import com.syvitix.androidgvnu.APIRequest;

import java.util.List;

import org.json.JSONObject;

public class MessagesDelete extends APIRequest {
	public MessagesDelete(List<Integer> mids) {
		super("messages.delete");
		param("message_ids", TextUtils.join(",", mids));
	}

	@Override
	public Object parse(JSONObject o) {
		return true;
	}

	Callback callback;

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			// Errors go to fail with their code and message unchanged.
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
