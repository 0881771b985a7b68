/*
 * Fetches the user's friend list from Facebook's Graph API with the given access token and turns
 * each friend into a UserProfile. doExec replaces the usual execution with a direct HTTPS fetch
 * and hands the parsed JSONObject to parse, which builds the list; invokeCallback passes that list
 * or an ErrorResponse to the Callback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookGetFriends extends APIRequest {
	public interface Callback {
		void success(List<UserProfile> users);

		void fail(int code, String message);
	}

	Callback callback;

	private String token;

	public FacebookGetFriends(String token) {
		super("__facebookGetFriends");
		this.token = token;
	}

	@Override
	public JSONObject doExec() {
		JSONObject res;
		try {
			// Asks for up to 5000 friends with only id and names; the token is appended to the URL
			// as given.
			byte[] d = Global
					.getURL("https://graph.facebook.com/me/friends?limit=5000&fields=id,first_name,last_name&access_token="
							+ token);
			String json = new String(d, "UTF-8");
			// The top-level value is cast to JSONObject, so a JSON array or non-JSON body throws
			// here and the result becomes null.
			res = (JSONObject) new JSONTokener(json).nextValue();
		} catch (Exception x) {
			Log.w("vk", x);
			res = null;
		}
		return res;
	}

	@Override
	public Object parse(JSONObject root) {
		try {
			ArrayList<UserProfile> users = new ArrayList<UserProfile>();
			JSONArray arr = root.getJSONArray("data");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				UserProfile u = new UserProfile();
				// The Facebook user id is stored in extra and reused below to build the picture
				// URL.
				u.extra = o.getString("id");
				u.firstName = o.getString("first_name");
				u.lastName = o.getString("last_name");
				u.fullName = u.firstName + " " + u.lastName;
				// The same scaled pixel size is used for width and height, so the requested
				// picture is square.
				int pixels = Global.scale(60.0f);
				u.photo = "https://graph.facebook.com/" + u.extra + "/picture"
						+ "?width=" + pixels + "&height=" + pixels;
				users.add(u);
			}
			return users;
		} catch (Exception x) {
			Log.w("vk", x);
			// A single malformed entry discards the whole list.
			return null;
		}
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
				callback.success((List<UserProfile>) res);
			}
		}
	}
}
