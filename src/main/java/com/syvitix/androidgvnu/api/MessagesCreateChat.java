/*
 * Creates a chat from a list of user profiles and an optional title, and hands the integer in the
 * response to the callback. A parse failure becomes null, which invokeCallback reports as fail
 * with code -2.
 */
package com.syvitix.androidgvnu.api;

import android.text.TextUtils;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessagesCreateChat extends APIRequest {
	public MessagesCreateChat(ArrayList<UserProfile> users, String title) {
		super("messages.createChat");
		// Only each profile's uid is sent, joined by commas: uids 5 and 7 give "5,7".
		ArrayList<Integer> uids = new ArrayList<Integer>();
		for (UserProfile p : users)
			uids.add(p.uid);
		param("user_ids", TextUtils.join(",", uids));
		// A null title omits the parameter rather than sending an empty one.
		if (title != null)
			param("title", title);
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			return o.getInt("response");
		} catch (Exception x) {
			return null;
		}
	}

	Callback callback;

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else if (result == null) {
				callback.fail(-2, "");
			} else {
				callback.success((Integer) result);
			}
		}
	}

	public interface Callback {
		public void success(int result);

		public void fail(int ecode, String emsg);
	}
}
