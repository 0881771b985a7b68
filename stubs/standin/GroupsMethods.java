/*
 * Stand-in for the API server's groups and board methods (part of ApiServer): the user's groups,
 * joining and leaving, group search and lookup, and a group's discussion topics.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class GroupsMethods {
	static void register(final ApiServer s) {
		s.add("groups.get", (p, uid) -> {
			int id = s.userId(p, uid);
			JSONArray items = new JSONArray(), groups = s.table("groups");
			for (int i = 0; i < groups.length(); i++)
				if (ApiServer.has(s.ids("members", groups.getJSONObject(i).getInt("id")), id))
					items.put("1".equals(p.get("extended")) ? group(s, groups.getJSONObject(i), p.get("fields"))
							.put("admin_level", WallMethods.isAdmin(s, -groups.getJSONObject(i).getInt("id"), id) ? 3 : 0) : groups.getJSONObject(i).get("id"));
			return new JSONObject().put("count", items.length()).put("items", items);
		});
		s.add("groups.getById", (p, uid) -> {
			JSONArray r = new JSONArray();
			for (String id : String.valueOf(p.get("group_ids")).split(","))
				r.put(group(s, s.row("groups", Integer.parseInt(id), 100, "Invalid group id"), p.get("fields")));
			return r;
		});
		s.add("groups.join", (p, uid) -> {
			int id = ApiServer.num(p, "group_id");
			if (s.row("groups", id, 100, "Invalid group id").optInt("is_closed") == 2)
				throw new ApiServer.ApiError(15, "Access denied: private group");
			if (!ApiServer.has(s.ids("members", id), uid))
				s.ids("members", id).put(uid);
			if ("1".equals(p.get("not_sure")))
				s.ids("unsure", id).put(uid);
			return 1;
		});
		s.add("groups.leave", (p, uid) -> {
			int id = ApiServer.num(p, "group_id");
			s.row("groups", id, 100, "Invalid group id");
			for (String list : new String[] { "members", "unsure" })
				if (ApiServer.has(s.ids(list, id), uid))
					s.ids(list, id).remove(ApiServer.indexOf(s.ids(list, id), uid));
			return 1;
		});
		s.add("groups.search", (p, uid) -> {
			String q = " " + String.valueOf(p.get("q")).toLowerCase();
			JSONArray found = new JSONArray(), groups = s.table("groups");
			for (int i = 0; i < groups.length(); i++)
				if ((" " + groups.getJSONObject(i).getString("name").toLowerCase()).contains(q))
					found.put(group(s, groups.getJSONObject(i), p.get("fields")));
			return ApiServer.page(found, p);
		});
		s.add("board.addTopic", (p, uid) -> {
			s.row("groups", ApiServer.num(p, "group_id"), 100, "Invalid group id");
			if (p.get("title") == null || p.get("title").isEmpty())
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: title");
			JSONObject comment = new JSONObject().put("from_id", uid).put("text", p.get("text"));
			return s.insert("topics", new JSONObject().put("group_id", ApiServer.num(p, "group_id")).put("title", p.get("title"))
					.put("created_by", uid).put("comments", new JSONArray().put(comment))).getInt("id");
		});
		s.add("board.deleteTopic", (p, uid) -> {
			JSONObject t = s.row("topics", ApiServer.num(p, "topic_id"), 100, "Invalid topic id");
			if (t.getInt("group_id") != ApiServer.num(p, "group_id"))
				throw new ApiServer.ApiError(100, "Invalid topic id");
			if (t.getInt("created_by") != uid)
				throw new ApiServer.ApiError(15, "Access denied");
			s.delete("topics", t);
			return 1;
		});
	}

	/** A group as the API gives one out; start_date when the fields ask for it. */
	static JSONObject group(ApiServer s, JSONObject g, String fields) throws Exception {
		JSONObject r = new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name")).put("type", g.getString("type"))
				.put("is_closed", g.optInt("is_closed")).put("photo_50", s.url() + "files/" + g.getString("photo"))
				.put("photo_100", s.url() + "files/" + g.getString("photo"));
		if (String.valueOf(fields).contains("start_date") && g.has("start_date"))
			r.put("start_date", g.getInt("start_date"));
		return r;
	}
}
