/*
 * Stand-in for the API server's status, wall-info and subscription methods (part of ApiServer):
 * the user's status line, the wall header info, and following a user's updates.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class UsersMethods {
	static void register(final ApiServer s) {
		s.add("status.set", (p, uid) -> {
			s.user(uid).put("status", p.containsKey("text") ? p.get("text") : "");
			return 1;
		});
		// the status line, and the audio it shows (audio.setBroadcast)
		s.add("status.get", (p, uid) -> {
			int id = s.userId(p, uid);
			return new JSONObject().put("text", s.user(id).optString("status")).put("audio", AudioMethods.shown(s, id));
		});
		// a user's wall header (user_id, else the signed-in user's)
		s.add("execute.getUserInfo", (p, uid) -> {
			JSONObject u = s.user(s.userId(p, uid));
			return new JSONObject().put("profile", s.profile(u, "photo_50,photo_100,country,exports"))
					.put("info", new JSONObject().put("intro", u.optInt("intro"))).put("time", (int) (System.currentTimeMillis() / 1000))
					.put("has_new_items", 0);
		});
		s.add("users.getFollowers", (p, uid) -> {
			int id = s.userId(p, uid);
			JSONArray items = new JSONArray(), followers = s.ids("followers", id);
			for (int i = 0; i < followers.length(); i++)
				items.put(s.profile(s.user(followers.getInt(i)), p.get("fields") + ",online"));
			return ApiServer.page(items, p);
		});
		// 1 when the user now follows id, 0 when no more
		s.add("execute.setSubscriptionStatus", (p, uid) -> {
			JSONArray followers = s.ids("followers", s.user(ApiServer.num(p, "id")).getInt("id"));
			boolean on = "1".equals(p.get("subscribe"));
			if (on && !ApiServer.has(followers, uid))
				followers.put(uid);
			else if (!on && ApiServer.has(followers, uid))
				followers.remove(ApiServer.indexOf(followers, uid));
			return on ? 1 : 0;
		});
	}
}
