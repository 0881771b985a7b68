/*
 * Sends "account.unregisterDevice" with a device token and reports only success or the server's
 * error; the response content is never examined.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class C2DMUnregisterDevice extends APIRequest {
	public interface Callback {
		void success();

		void fail(int code, String message);
	}

	Callback callback;

	public C2DMUnregisterDevice(String token) {
		super("account.unregisterDevice");
		param("token", token);
	}

	@Override
	public Object parse(JSONObject root) {
		// Any non-ErrorResponse value is enough to send invokeCallback down the success branch, so
		// the body is ignored.
		return true;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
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
}
