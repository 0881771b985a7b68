/*
 * Signs in with a login and password at the server's token endpoint and keeps the session in
 * static fields that the whole app reads. authorizeAsync hands authorize to runInBg and passes the
 * resulting REAUTH_ code to the receiver, with null as the extra. authorize reads the JSON reply
 * and, on success, passes it to setData, which also stores it in the default preferences. For the
 * other outcomes, lastError carries the detail.
 */
package com.syvitix.androidgvnu;

import android.preference.PreferenceManager;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Signs the user in and keeps the session: token, secret and user id.
 */
public class Auth {
	public static final int REAUTH_SUCCESS = 0;
	public static final int REAUTH_CANCELED = 1;
	public static final int REAUTH_OPEN_BROWSER = 2;
	public static final int REAUTH_ERROR_INCORRECT_PASSWORD = 3;
	public static final int REAUTH_ERROR_NETWORK = 4;

	public interface AuthResultReceiver {
		void authDone(int result, HashMap<String, String> extra);
	}

	/**
	 * The server's message after a refused password; the page to open after REAUTH_OPEN_BROWSER.
	 */
	public static String lastError;
	public static String accessToken, secret;

	public static void authorizeAsync(final String login, final String pass, final AuthResultReceiver receiver) {
		APIController.runInBg(new Runnable() {
			@Override
			public void run() {
				receiver.authDone(authorize(login, pass), null);
			}
		});
	}

	/**
	 * The reply is checked in this order: a token wins over a redirect, and anything else counts
	 * as a refused password.
	 */
	private static int authorize(String login, String pass) {
		JSONObject r;
		try {
			r = new JSONObject(new String(Global.getURL(APIController.getServer() + "token?grant_type=password&username="
					+ URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8"), null), "UTF-8"));
		} catch (Exception x) {
			// A reply that can't be parsed as JSON also ends up here, so it is reported as a
			// network error too.
			Log.w("vk", x);
			return REAUTH_ERROR_NETWORK;
		}
		if (r.has("access_token")) {
			setData(r.optString("access_token"), r.optString("secret"), r.optInt("user_id"), true);
			return REAUTH_SUCCESS;
		}
		if (r.has("redirect_uri")) {
			lastError = r.optString("redirect_uri");
			return REAUTH_OPEN_BROWSER;
		}
		// Falls back from error_description to error, and to "" when neither is present.
		lastError = r.optString("error_description", r.optString("error"));
		return REAUTH_ERROR_INCORRECT_PASSWORD;
	}

	/**
	 * Makes the session current; with save, it is stored for the next start too.
	 */
	public static void setData(String token, String secret, int uid, boolean save) {
		accessToken = token;
		Auth.secret = secret;
		Global.uid = uid;
		if (save)
			PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("access_token", token)
					.putString("secret", secret).putInt("uid", uid).commit();
	}
}
