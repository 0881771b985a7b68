/*
 * Stand-in for the API server's friends and people methods (part of ApiServer): friend lists,
 * friend requests, suggestions, people search, profiles and online states.
 */
package standin;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class FriendsMethods {
	static void register(final ApiServer s) {
		s.add("friends.get", (p, uid) -> {
			int id = s.userId(p, uid);
			JSONArray items = new JSONArray(), friends = s.ids("friends", id);
			for (int i = 0; i < friends.length(); i++)
				items.put(s.profile(s.user(friends.getInt(i)), p.get("fields")));
			// Each friend comes out as a profile object even when no fields are asked, where the
			// real friends.get gives bare user ids in that case.
			return new JSONObject().put("count", items.length()).put("items", items);
		});
		// 1: a request is sent; 2: the user's own request is accepted, and both are friends
		s.add("friends.add", (p, uid) -> {
			int id = ApiServer.num(p, "user_id");
			s.user(id);
			if (id == uid)
				throw new ApiServer.ApiError(174, "Cannot add user himself as friend");
			JSONObject in = request(s, id, uid);
			if (in != null) {
				s.delete("requests", in);
				s.ids("friends", uid).put(id);
				s.ids("friends", id).put(uid);
				return 2;
			}
			if (request(s, uid, id) == null && !ApiServer.has(s.ids("friends", uid), id))
				s.table("requests").put(new JSONObject().put("from", uid).put("to", id).put("message", p.get("text")));
			// A second request to the same user is not stored again and also answers 1; the real
			// method answers 4 for a request sent again.
			return 1;
		});
		// ends a friendship, or declines or takes back a request, or else hides a suggestion
		s.add("friends.delete", (p, uid) -> {
			int id = ApiServer.num(p, "user_id");
			s.user(id);
			JSONArray mine = s.ids("friends", uid), theirs = s.ids("friends", id);
			JSONObject req = request(s, id, uid) != null ? request(s, id, uid) : request(s, uid, id);
			if (ApiServer.has(mine, id)) {
				mine.remove(ApiServer.indexOf(mine, id));
				theirs.remove(ApiServer.indexOf(theirs, uid));
			} else if (req != null)
				s.delete("requests", req);
			else
				s.ids("hidden", uid).put(id);
			return 1;
		});
		s.add("friends.deleteAllRequests", (p, uid) -> {
			JSONArray t = s.table("requests");
			for (int i = t.length() - 1; i >= 0; i--)
				if (t.getJSONObject(i).getInt("to") == uid)
					t.remove(i);
			return 1;
		});
		// the requests to the user; the first page also brings the first recommendations and their
		// number; with suggested=1, a page of recommendations alone
		s.add("friends.getRequests", (p, uid) -> {
			JSONArray reqs = new JSONArray(), recs = new JSONArray(), t = s.table("requests");
			for (int i = 0; i < t.length(); i++)
				if (t.getJSONObject(i).getInt("to") == uid)
					reqs.put(withMutual(s, uid, t.getJSONObject(i).getInt("from"), p.get("fields"))
							.put("message", t.getJSONObject(i).optString("message")));
			for (int id : suggestions(s, uid, true))
				recs.put(withMutual(s, uid, id, p.get("fields")));
			if ("1".equals(p.get("suggested")))
				return ApiServer.page(recs, p);
			Map<String, String> first = Map.of("count", p.containsKey("offset") && ApiServer.num(p, "offset") > 0 ? "0" : "3");
			return ApiServer.page(reqs, p).put("recommendations", ApiServer.page(recs, first));
		});
		s.add("friends.getSuggestions", (p, uid) -> {
			JSONArray items = new JSONArray();
			String fields = String.valueOf(p.get("fields")).replace("education", "university_name,graduation");
			for (int id : suggestions(s, uid, "mutual".equals(p.get("filter"))))
				items.put(s.profile(s.user(id), fields).put("common_count", mutual(s, uid, id).length()));
			return ApiServer.page(items, p);
		});
		// by the start of a first or last name and the filters; with neither, who is online now
		s.add("users.search", (p, uid) -> {
			String q = p.containsKey("q") ? p.get("q").toLowerCase() : "";
			boolean onlineOnly = q.isEmpty();
			for (String f : new String[] { "country", "city", "sex", "status", "age_from", "age_to" })
				onlineOnly &= !p.containsKey(f);
			JSONArray found = new JSONArray(), users = s.db.getJSONArray("users");
			next: for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				if (u.getInt("id") == uid || !(" " + u.getString("first_name") + " " + u.getString("last_name")).toLowerCase().contains(" " + q)
						|| (onlineOnly && u.optInt("online") == 0))
					continue;
				for (String[] f : new String[][] { { "country", "country" }, { "city", "city" }, { "sex", "sex" }, { "status", "relation" } }) {
					Object v = u.opt(f[1]);
					if (p.containsKey(f[0]) && ApiServer.num(p, f[0]) != (v instanceof JSONObject ? ((JSONObject) v).getInt("id") : u.optInt(f[1])))
						continue next;
				}
				int age = age(u.optString("bdate"));
				if ((p.containsKey("age_from") && age < ApiServer.num(p, "age_from")) || (p.containsKey("age_to") && (age < 0 || age > ApiServer.num(p, "age_to"))))
					continue;
				found.put(s.profile(u, p.get("fields")));
			}
			return ApiServer.page(found, p);
		});
		s.add("getProfiles", (p, uid) -> {
			JSONArray r = new JSONArray();
			for (String id : String.valueOf(p.get("user_ids")).split(","))
				r.put(s.profile(s.user(Integer.parseInt(id.trim())), p.get("fields")));
			return r;
		});
		s.add("execute.getUserOnlines", (p, uid) -> {
			JSONArray r = new JSONArray();
			for (String id : p.get("user_ids").split(","))
				r.put(s.profile(s.user(Integer.parseInt(id)), "online"));
			return r;
		});
	}

	/** The request from one user to another, or null. */
	static JSONObject request(ApiServer s, int from, int to) throws Exception {
		JSONArray t = s.table("requests");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getInt("from") == from && t.getJSONObject(i).getInt("to") == to)
				return t.getJSONObject(i);
		return null;
	}

	/** The friends two users have in common. */
	static JSONArray mutual(ApiServer s, int a, int b) throws Exception {
		JSONArray r = new JSONArray(), fa = s.ids("friends", a), fb = s.ids("friends", b);
		for (int i = 0; i < fa.length(); i++)
			if (ApiServer.has(fb, fa.getInt(i)))
				r.put(fa.getInt(i));
		return r;
	}

	/** A user with the friends they have in common with uid: mutual{count, users[{id, photo}]}. */
	static JSONObject withMutual(ApiServer s, int uid, int id, String fields) throws Exception {
		JSONArray ids = mutual(s, uid, id), users = new JSONArray();
		for (int i = 0; i < ids.length(); i++)
			users.put(s.profile(s.user(ids.getInt(i)), fields));
		return s.profile(s.user(id), fields).put("mutual", new JSONObject().put("count", ids.length()).put("users", users));
	}

	/** People uid may know: no friend, no request either way, not declined; most friends in common first. */
	static List<Integer> suggestions(ApiServer s, int uid, boolean mutualOnly) throws Exception {
		final Map<Integer, Integer> common = new HashMap<Integer, Integer>();
		JSONArray users = s.db.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			int id = users.getJSONObject(i).getInt("id");
			if (id != uid && !ApiServer.has(s.ids("friends", uid), id) && !ApiServer.has(s.ids("hidden", uid), id)
					&& request(s, id, uid) == null && request(s, uid, id) == null && (!mutualOnly || mutual(s, uid, id).length() > 0))
				common.put(id, mutual(s, uid, id).length());
		}
		List<Integer> r = new ArrayList<Integer>(common.keySet());
		r.sort((a, b) -> common.get(b) - common.get(a) != 0 ? common.get(b) - common.get(a) : a - b);
		return r;
	}

	/** Age in years from a birth date "d.m.yyyy"; -1 without the year. */
	static int age(String bdate) {
		String[] d = bdate.split("\\.");
		if (d.length < 3)
			return -1;
		return Period.between(LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0])), LocalDate.now()).getYears();
	}
}
