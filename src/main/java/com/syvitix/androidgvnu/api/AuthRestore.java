/*
 * Sends an "auth.restore" request built from a phone number and a sid, with an optional voice
 * flag, and delivers the sid found in the response to a caller's Callback. parse extracts that
 * string, and invokeCallback routes either it or an ErrorResponse to success or fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class AuthRestore extends APIRequest {
	public interface Callback {
		void success(String sid);

		void fail(int code, String message);
	}

	Callback callback;

	public AuthRestore(String number, String sid, boolean voice) {
		super("auth.restore");
		param("phone", number);
		param("sid", sid);
		// The "voice" parameter is added only when true; when false it is left out entirely rather
		// than sent as 0.
		if (voice)
			param("voice", 1);
	}

	@Override
	public Object parse(JSONObject root) {
		String res;
		try {
			// A missing "response" object or "sid" key yields null, which invokeCallback hands to
			// success as a null sid.
			res = root.getJSONObject("response").getString("sid");
		} catch (Exception x) {
			res = null;
		}
		return res;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		// Returns this so that setCallback can be chained directly after the constructor.
		return this;
	}

	@Override
	public void invokeCallback(Object res) {
		if (callback != null) {
			if (res instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) res;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success((String) res);
			}
		}
	}
}
