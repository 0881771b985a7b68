/*
 * Stand-in for the API server's news feed, wall, notes and notifications methods (part of
 * ApiServer): the feed's banned sources and lists, editing (the text, and the attachments by
 * their media ids) and publishing wall posts, notes with a page to view, and the notifications (the seed's "notifications": who did what to which of
 * the user's posts, photos, videos or comments, and when), listed and marked viewed.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each handler is put in s under its API method name and answers from the params map and the
 * caller's uid by reading and changing the rows of s's tables in place. Bans form one id list per
 * caller, with users by their ids and groups negated, and getBanned splits them back by sign.
 * wall.post publishes by dropping the postponed and suggested flags and setting the date to now,
 * while media() and post() reject an id whose row belongs to another owner with error 100.
 * notifications.get keeps the caller's records whose type starts with a requested filter's prefix
 * and sorts them newest first. It then merges the likes, reposts, follows and accepted friendships
 * that share a type and parent into one item, so items keep the order of their newest record.
 * Pages count these items: with count 30 and 45 items, next_from is "30", and from 30 it is empty.
 */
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
			if (p.containsKey("attachments")) {
				JSONArray atts = new JSONArray();
				for (String id : p.get("attachments").split(","))
					atts.put(media(s, id));
				post.put("attachments", atts);
			}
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
		// the user's notifications of the filters' kinds, newest first, a page from start_from (or
		// offset); the likes, reposts and follows of one item come as one, with their users
		s.add("notifications.get", (p, uid) -> {
			String filters = p.get("filters");
			List<String> kinds = Arrays.asList((filters == null ? "wall,mentions,comments,likes,reposts,followers,friends" : filters).split(","));
			String[][] types = { { "wall", "wall" }, { "mentions", "mention" }, { "comments", "comment_" }, { "comments", "reply_" }, { "likes", "like_" },
					{ "reposts", "copy_" }, { "followers", "follow" }, { "friends", "friend_accepted" } };
			JSONArray t = s.table("notifications");
			List<JSONObject> own = new ArrayList<JSONObject>();
			int lastViewed = 0;
			for (int i = 0; i < t.length(); i++) {
				JSONObject n = t.getJSONObject(i);
				if (n.getInt("user_id") != uid)
					continue;
				if (n.optInt("viewed") == 1)
					lastViewed = Math.max(lastViewed, n.getInt("date"));
				for (String[] type : types)
					if (kinds.contains(type[0]) && n.getString("type").startsWith(type[1])) {
						own.add(n);
						break;
					}
			}
			own.sort(Comparator.comparingInt((JSONObject n) -> -n.optInt("date")));
			LinkedHashMap<String, List<JSONObject>> items = new LinkedHashMap<String, List<JSONObject>>();
			for (JSONObject n : own) {
				String type = n.getString("type");
				boolean grouped = type.startsWith("like_") || type.startsWith("copy_") || type.equals("follow") || type.equals("friend_accepted");
				items.computeIfAbsent(grouped ? type + n.optInt("parent") : "id" + n.getInt("id"), k -> new ArrayList<JSONObject>()).add(n);
			}
			List<List<JSONObject>> all = new ArrayList<List<JSONObject>>(items.values());
			String from = p.get("start_from");
			int pos = from != null && !from.isEmpty() ? Integer.parseInt(from) : p.containsKey("offset") ? ApiServer.num(p, "offset") : 0;
			int count = p.containsKey("count") ? ApiServer.num(p, "count") : 30;
			JSONObject r = new JSONObject().put("items", new JSONArray()).put("profiles", new JSONArray()).put("groups", new JSONArray());
			for (List<JSONObject> n : all.subList(Math.min(pos, all.size()), Math.min(pos + count, all.size())))
				r.getJSONArray("items").put(notification(s, r, n, uid));
			return r.put("count", all.size()).put("last_viewed", lastViewed).put("next_from", pos + count < all.size() ? String.valueOf(pos + count) : "");
		});
	}

	/**
	 * The notification {type, date, feedback, parent} of the records (one, or the users of a
	 * grouped one, newest first); its users go to the reply's profiles.
	 */
	static JSONObject notification(ApiServer s, JSONObject r, List<JSONObject> records, int uid) throws Exception {
		JSONObject n = records.get(0);
		String type = n.getString("type"), parent = type.substring(type.indexOf('_') + 1);
		JSONObject item = new JSONObject().put("type", type).put("date", n.getInt("date")), feedback;
		if (type.startsWith("comment_") || type.startsWith("reply_")) {
			feedback = new JSONObject().put("id", n.getInt("id")).put("from_id", n.getInt("from_id")).put("text", n.getString("text")).put("date", n.getInt("date"));
			WallMethods.addOwner(s, r, n.getInt("from_id"));
		} else if (type.equals("mention") || type.equals("wall")) {
			feedback = WallMethods.item(s, r, s.row("posts", n.getInt("parent"), 100, "Invalid post id"), uid);
		} else {
			JSONArray users = new JSONArray();
			for (JSONObject u : records) {
				users.put(new JSONObject().put("from_id", u.getInt("from_id")));
				WallMethods.addOwner(s, r, u.getInt("from_id"));
			}
			feedback = new JSONObject().put("count", users.length()).put("items", users);
		}
		item.put("feedback", feedback);
		if (parent.equals("post")) {
			item.put("parent", WallMethods.item(s, r, s.row("posts", n.getInt("parent"), 100, "Invalid post id"), uid));
		} else if (parent.equals("photo") || parent.equals("video")) {
			JSONObject att = new JSONObject().put("attachments", new JSONArray().put(new JSONObject().put("type", parent).put(parent, n.getInt("parent"))));
			item.put("parent", WallMethods.attachments(s, r, att).getJSONObject(0).getJSONObject(parent));
		} else if (parent.equals("comment")) {
			// the comment of the post that the record's "comment" numbers, from 1
			JSONObject post = s.row("posts", n.getInt("parent"), 100, "Invalid post id");
			JSONObject c = post.getJSONArray("comments").getJSONObject(n.getInt("comment") - 1);
			WallMethods.addOwner(s, r, c.getInt("from_id"));
			item.put("parent", new JSONObject(c.toString()).put("id", n.getInt("comment")).put("owner_id", post.getInt("owner_id")).put("post", WallMethods.item(s, r, post, uid)));
		}
		return item;
	}

	/**
	 * A post's attachment for a media id, TYPE OWNER_ID[_KEY] of the seed's photos, videos, docs,
	 * audios, polls and albums ("photo1_2", "video2_2_key"): {"type":T, T:id}.
	 */
	static JSONObject media(ApiServer s, String id) throws Exception {
		Matcher m = Pattern.compile("(photo|video|doc|audio|poll|album)(-?\\d+)_(\\d+)(_\\w+)?").matcher(id);
		if (!m.matches() || s.row(m.group(1) + "s", Integer.parseInt(m.group(3)), 100, "Invalid attachment").getInt("owner_id") != Integer.parseInt(m.group(2)))
			throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: attachments");
		return new JSONObject().put("type", m.group(1)).put(m.group(1), Integer.parseInt(m.group(3)));
	}

	static JSONObject post(ApiServer s, int owner, int id) throws Exception {
		JSONObject post = s.row("posts", id, 100, "Invalid post id");
		if (post.getInt("owner_id") != owner)
			throw new ApiServer.ApiError(100, "Invalid post id");
		return post;
	}
}
