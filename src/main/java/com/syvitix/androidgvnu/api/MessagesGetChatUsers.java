/*
 * Fetches a chat's members, admin ID and title, building a UserProfile for each member from the
 * selected fields. parse returns a four-element array of member count, user list, admin ID and
 * title, and invokeCallback casts the elements back in that exact order before calling success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetChatUsers extends APIRequest {
	public MessagesGetChatUsers(int chatID) {
		super("messages.getChat");
		// A screen density above 1.0, such as 2.0, asks for photo_medium_rec, and anything else
		// asks for photo_rec. parse reads the same key, so both choices must match.
		param("chat_id", chatID).param("fields", "online,first_name,last_name,sex,"+(Global.displayDensity > 1.0f ? "photo_medium_rec" : "photo_rec"));
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			Vector<UserProfile> r = new Vector<UserProfile>();
			JSONArray a = o.getJSONObject("response").getJSONArray("users");
			if (a != null) {
				for (int i = 0; i < a.length(); i++) {
					JSONObject jp = a.getJSONObject(i);
					UserProfile p = new UserProfile();
					p.firstName = jp.getString("first_name");
					p.lastName = jp.getString("last_name");
					p.fullName = p.firstName + " " + p.lastName;
					p.photo = jp.getString(Global.displayDensity > 1.0f ? "photo_medium_rec" : "photo_rec");
					p.uid = jp.getInt("id");
					p.online = Global.getUserOnlineStatus(jp);
					// optInt gives 0 when sex is absent, so a missing value counts as not female.
					p.female=jp.optInt("sex")==1;
					r.add(p);
				}
			}
			return new Object[] { r.size(), r, o.getJSONObject("response").getInt("admin_id"),o.getJSONObject("response").getString("title") };
		} catch (Exception x) {
			Log.w("vk", x);
			return null;
		}
	}

	Callback callback;

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else if (result == null) {
				callback.fail(-2, "");
			} else {
				Object r[] = (Object[]) result;
				callback.success((Integer) r[0], (Vector<UserProfile>) r[1], (Integer) r[2], (String)r[3]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public interface Callback {
		public void success(int count, Vector<UserProfile> users, int adminId, String title);

		public void fail(int ecode, String emsg);
	}
}
