/*
 * Asks Facebook's Graph API for the id of the user owning the access token and delivers it to a
 * Callback as a string. doExec fetches and tokenizes the JSON directly, parse reads its "id"
 * field, and invokeCallback passes either that id or an ErrorResponse on.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookGetMe extends APIRequest {
	public interface Callback {
		void success(String uid);

		void fail(int code, String message);
	}

	Callback callback;

	private String token;

	public FacebookGetMe(String token) {
		super("__facebookGetMe");
		this.token = token;
	}

	@Override
	public JSONObject doExec() {
		JSONObject res;
		try {
			// Only the id field is requested, keeping the response to a single value.
			byte[] d = Global
					.getURL("https://graph.facebook.com/me?fields=id&access_token="
							+ token);
			String json = new String(d, "UTF-8");
			// A body whose top level is not a JSON object throws on this cast and is logged,
			// giving null.
			res = (JSONObject) new JSONTokener(json).nextValue();
		} catch (Exception x) {
			Log.w("vk", x);
			res = null;
		}
		return res;
	}

	@Override
	public Object parse(JSONObject root) {
		String res;
		try {
			// A missing "id" is logged and gives null, which success then receives.
			res = root.getString("id");
		} catch (Exception x) {
			Log.w("vk", x);
			res = null;
		}
		return res;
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
				callback.success((String) res);
			}
		}
	}
}
