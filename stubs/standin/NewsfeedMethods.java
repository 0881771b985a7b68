/*
 * Stand-in for the API server's news feed, wall, notes and notifications methods (part of
 * ApiServer): the feed's banned sources and lists, editing and publishing wall posts, notes with
 * a page to view, and marking notifications viewed.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class NewsfeedMethods {
	static void register(final ApiServer s) {
		// users by uids, groups by gids (kept as negative ids)
		s.add("newsfeed.addBan", (p, uid) -> {
			JSONArray bans = s.ids("bans", uid);
			int id = p.containsKey("uids") ? s.user(ApiServer.num(p, "uids")).getInt("id")
					: -s.row("groups", ApiServer.num(p, "gids"), 100, "Invalid group id").getInt("id");
			if (!ApiServer.has(bans, id))
				bans.put(id);
			return 1;
		});
		s.add("newsfeed.deleteBan", (p, uid) -> {
			JSONArray bans = s.ids("bans", uid);
			int id = p.containsKey("user_ids") ? ApiServer.num(p, "user_ids") : -ApiServer.num(p, "group_ids");
			if (ApiServer.has(bans, id))
				bans.remove(ApiServer.indexOf(bans, id));
			return 1;
		});
		// the users and groups the caller has hidden from the feed
		s.add("newsfeed.getBanned", (p, uid) -> {
			JSONArray bans = s.ids("bans", uid), users = new JSONArray(), groups = new JSONArray();
			for (int i = 0; i < bans.length(); i++) {
				int id = bans.getInt(i);
				if (id > 0)
					users.put(s.profile(s.user(id), p.get("fields")));
				else
					groups.put(GroupsMethods.group(s, s.row("groups", -id, 100, "Invalid group id"), p.get("fields")));
			}
			return new JSONObject().put("users", users).put("groups", groups);
		});
		s.add("newsfeed.getLists", (p, uid) -> {
			JSONArray items = new JSONArray(), t = s.table("lists");
			for (int i = 0; i < t.length(); i++)
				if (t.getJSONObject(i).getInt("owner_id") == uid)
					items.put(new JSONObject().put("id", t.getJSONObject(i).getInt("id")).put("title", t.getJSONObject(i).getString("title")));
			return new JSONObject().put("count", items.length()).put("items", items);
		});
		s.add("wall.edit", (p, uid) -> {
			JSONObject post = post(s, ApiServer.num(p, "owner_id"), ApiServer.num(p, "post_id"));
			if (post.getInt("from_id") != uid)
				throw new ApiServer.ApiError(15, "Access denied");
			post.put("text", p.get("message"));
			return 1;
		});
		// publishes a postponed post of the user's own wall (or of a group the user admins), or a
		// post suggested to such a group, now
		s.add("wall.post", (p, uid) -> {
			JSONObject post = post(s, ApiServer.num(p, "owner_id"), ApiServer.num(p, "post_id"));
			boolean admin = post.getInt("owner_id") == uid || WallMethods.isAdmin(s, post.getInt("owner_id"), uid);
			if (!admin || (post.optInt("postponed") != 1 && post.optInt("suggested") != 1))
				throw new ApiServer.ApiError(15, "Access denied");
			post.remove("postponed");
			post.remove("suggested");
			post.put("date", (int) (System.currentTimeMillis() / 1000));
			return new JSONObject().put("post_id", post.getInt("id"));
		});
		// the note's page is served under /files/
		s.add("notes.getById", (p, uid) -> {
			JSONObject note = s.row("notes", ApiServer.num(p, "note_id"), 180, "Note not found");
			if (note.getInt("owner_id") != ApiServer.num(p, "owner_id"))
				throw new ApiServer.ApiError(180, "Note not found");
			String page = "note" + note.getInt("owner_id") + "_" + note.getInt("id") + ".html";
			s.files.put(page, ("<html><h1>" + note.getString("title") + "</h1><p>" + note.getString("text") + "</p></html>").getBytes("UTF-8"));
			return new JSONObject(note.toString()).put("view_url", s.url() + "files/" + page);
		});
		s.add("notifications.markAsViewed", (p, uid) -> {
			JSONArray t = s.table("notifications");
			for (int i = 0; i < t.length(); i++)
				if (t.getJSONObject(i).getInt("user_id") == uid)
					t.getJSONObject(i).put("viewed", 1);
			return 1;
		});
	}

	static JSONObject post(ApiServer s, int owner, int id) throws Exception {
		JSONObject post = s.row("posts", id, 100, "Invalid post id");
		if (post.getInt("owner_id") != owner)
			throw new ApiServer.ApiError(100, "Invalid post id");
		return post;
	}
}
