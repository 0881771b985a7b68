/*
 * Stand-in for the API server's sign-in, account recovery, devices and blacklist (part of
 * ApiServer).
 */
package standin;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers handlers on the shared ApiServer that read and change its in-memory db: recovery by
 * phone gives a random sid, unregistering drops a push token from the caller's devices, and the
 * blacklist lists, adds and removes user ids; token lets the first user matching login or phone
 * decide, failing on a wrong password.
 */
class AuthMethods {
	static void register(final ApiServer s) {
		s.add("auth.restore", (p, uid) -> {
			JSONArray users = s.db.getJSONArray("users");
			for (int i = 0; i < users.length(); i++)
				if (users.getJSONObject(i).optString("phone").equals(p.get("phone")))
					return new JSONObject().put("success", 1).put("sid", UUID.randomUUID().toString());
			throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: phone");
		});
		// the device's push token no longer gets the user's notices
		s.add("account.unregisterDevice", (p, uid) -> {
			JSONArray tokens = s.user(uid).optJSONArray("devices");
			for (int i = 0; tokens != null && i < tokens.length(); i++)
				if (tokens.getString(i).equals(p.get("token"))) {
					tokens.remove(i);
					return 1;
				}
			throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: token");
		});
		// the users the caller has banned
		s.add("account.getBanned", (p, uid) -> {
			JSONArray users = new JSONArray(), ids = s.ids("blacklist", uid);
			for (int i = 0; i < ids.length(); i++)
				users.put(s.profile(s.user(ids.getInt(i)), p.get("fields")));
			return ApiServer.page(users, p);
		});
		s.add("account.banUser", (p, uid) -> {
			JSONArray ids = s.ids("blacklist", uid);
			int id = s.user(ApiServer.num(p, "user_id")).getInt("id");
			if (!ApiServer.has(ids, id))
				ids.put(id);
			return 1;
		});
		s.add("account.unbanUser", (p, uid) -> {
			JSONArray ids = s.ids("blacklist", uid);
			int i = ApiServer.indexOf(ids, ApiServer.num(p, "user_id"));
			if (i < 0)
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: user_id");
			ids.remove(i);
			return 1;
		});
	}

	/** The sign-in request: a session for the right password, a page to open for an unconfirmed account. */
	static JSONObject token(ApiServer s, Map<String, String> p) throws Exception {
		JSONArray users = s.db.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (!u.optString("login").equals(p.get("username")) && !u.optString("phone").equals(p.get("username")))
				continue;
			if (!u.optString("password").equals(p.get("password")))
				break;
			if (u.optBoolean("needs_validation"))
				return new JSONObject().put("error", "need_validation").put("redirect_uri", s.url() + "validate?user_id=" + u.getInt("id"));
			return new JSONObject().put("access_token", s.newToken(u.getInt("id"))).put("secret", UUID.randomUUID().toString())
					.put("user_id", u.getInt("id"));
		}
		return new JSONObject().put("error", "invalid_client").put("error_description", "Username or password is incorrect");
	}
}
