/*
 * Stand-in for the API server's news feed and wall methods (part of ApiServer): the news feed
 * (its lists, the photos feed, paging by start_from), the comments feed, post search, bookmarked
 * posts, a wall's posts (also its postponed and suggested ones), deleting, liking, reposting and
 * reporting posts, and polls. Posts are the seed's "posts"; their attachments name the seed's
 * photos, videos, docs, audios, polls, albums, places and posts, and come out as API objects
 * {"type":T, T:{...}}.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class WallMethods {
	static void register(final ApiServer s) {
		s.add("newsfeed.get", (p, uid) -> {
			String filters = String.valueOf(p.get("filters")), src = String.valueOf(p.get("source_ids"));
			JSONArray bans = s.ids("bans", uid);
			Set<Integer> sources = new LinkedHashSet<Integer>();
			if (src.equals("recommended")) {
				JSONArray groups = s.table("groups");
				for (int i = 0; i < groups.length(); i++)
					if (!ApiServer.has(s.ids("members", groups.getJSONObject(i).getInt("id")), uid) && groups.getJSONObject(i).optInt("is_closed") == 0)
						sources.add(-groups.getJSONObject(i).getInt("id"));
			} else if (src.startsWith("list")) {
				JSONArray ids = s.row("lists", Integer.parseInt(src.substring(4)), 100, "Invalid list id").optJSONArray("user_ids");
				for (int i = 0; ids != null && i < ids.length(); i++)
					sources.add(ids.getInt(i));
			} else {
				if (!src.equals("groups")) {
					sources.add(uid);
					JSONArray friends = s.ids("friends", uid);
					for (int i = 0; i < friends.length(); i++)
						sources.add(friends.getInt(i));
				}
				if (!src.equals("friends")) {
					JSONArray groups = s.table("groups");
					for (int i = 0; i < groups.length(); i++)
						if (ApiServer.has(s.ids("members", groups.getJSONObject(i).getInt("id")), uid))
							sources.add(-groups.getJSONObject(i).getInt("id"));
				}
			}
			for (int i = 0; i < bans.length(); i++)
				sources.remove(bans.getInt(i));
			// Any filters value that contains photo returns only photo items, so a combined list
			// such as post,photo drops the posts; the real newsfeed.get mixes the requested types
			// in one feed.
			if (filters.contains("photo"))
				return page(s, photoItems(s, sources, uid), p, uid);
			List<JSONObject> posts = new ArrayList<JSONObject>();
			JSONArray t = s.table("posts");
			for (int i = 0; i < t.length(); i++)
				if (sources.contains(t.getJSONObject(i).getInt("owner_id")) && published(t.getJSONObject(i)))
					posts.add(t.getJSONObject(i));
			return page(s, posts, p, uid);
		});
		// the posts the user wrote or commented on, newest comment first, with their last comment
		s.add("newsfeed.getComments", (p, uid) -> {
			List<JSONObject> posts = new ArrayList<JSONObject>();
			JSONArray t = s.table("posts");
			for (int i = 0; i < t.length(); i++) {
				JSONObject post = t.getJSONObject(i);
				JSONArray comments = post.optJSONArray("comments");
				boolean commented = post.getInt("from_id") == uid;
				for (int j = 0; comments != null && j < comments.length(); j++)
					commented |= comments.getJSONObject(j).getInt("from_id") == uid;
				if (commented && comments != null && comments.length() > 0 && published(post) && !ApiServer.has(s.ids("unsubscribed", uid), post.getInt("id")))
					posts.add(post);
			}
			posts.sort(Comparator.comparingInt((JSONObject post) -> -lastComment(post).optInt("date")));
			JSONObject r = page(s, posts, p, uid);
			for (int i = 0; i < r.getJSONArray("items").length(); i++) {
				JSONObject item = r.getJSONArray("items").getJSONObject(i);
				JSONObject last = lastComment(NewsfeedMethods.post(s, item.getInt("source_id"), item.getInt("post_id")));
				item.put("last_comment", last);
				addOwner(s, r, last.getInt("from_id"));
			}
			return r;
		});
		s.add("newsfeed.unsubscribe", (p, uid) -> {
			// The type parameter is never read here, so the item is always looked up as a post;
			// the real newsfeed.unsubscribe also takes photos, videos and other item types.
			JSONObject post = NewsfeedMethods.post(s, ApiServer.num(p, "owner_id"), ApiServer.num(p, "item_id"));
			if (!ApiServer.has(s.ids("unsubscribed", uid), post.getInt("id")))
				s.ids("unsubscribed", uid).put(post.getInt("id"));
			return 1;
		});
		s.add("newsfeed.search", (p, uid) -> {
			String q = String.valueOf(p.get("q")).toLowerCase();
			List<JSONObject> posts = new ArrayList<JSONObject>();
			JSONArray t = s.table("posts");
			for (int i = 0; i < t.length(); i++)
				if (published(t.getJSONObject(i)) && t.getJSONObject(i).optString("text").toLowerCase().contains(q))
					posts.add(t.getJSONObject(i));
			return page(s, posts, p, uid);
		});
		s.add("fave.getPosts", (p, uid) -> {
			List<JSONObject> posts = new ArrayList<JSONObject>();
			JSONArray t = s.table("posts");
			for (int i = 0; i < t.length(); i++)
				if (ApiServer.has(list(t.getJSONObject(i), "likes"), uid))
					posts.add(t.getJSONObject(i));
			return offsetPage(s, posts, p, uid);
		});
		// the owner's and admins' postponed posts, the suggested ones (an admin sees all, others
		// their own), or else the published ones
		s.add("wall.get", (p, uid) -> {
			int owner = ApiServer.num(p, "owner_id");
			String filter = String.valueOf(p.get("filter"));
			boolean admin = owner == uid || isAdmin(s, owner, uid);
			if (filter.equals("postponed") && !admin)
				throw new ApiServer.ApiError(15, "Access denied");
			List<JSONObject> posts = new ArrayList<JSONObject>();
			int postponed = 0, suggested = 0;
			JSONArray t = s.table("posts");
			for (int i = 0; i < t.length(); i++) {
				JSONObject post = t.getJSONObject(i);
				if (post.getInt("owner_id") != owner)
					continue;
				boolean isPostponed = post.optInt("postponed") == 1, isSuggested = post.optInt("suggested") == 1 && (admin || post.getInt("from_id") == uid);
				postponed += isPostponed ? 1 : 0;
				suggested += isSuggested ? 1 : 0;
				if (filter.equals("postponed") ? isPostponed : filter.equals("suggests") ? isSuggested : published(post))
					posts.add(post);
			}
			return offsetPage(s, posts, p, uid).put("postponed_count", admin ? postponed : 0).put("suggested_count", suggested);
		});
		s.add("wall.delete", (p, uid) -> {
			JSONObject post = NewsfeedMethods.post(s, ApiServer.num(p, "owner_id"), ApiServer.num(p, "post_id"));
			if (!canDelete(s, post, uid))
				throw new ApiServer.ApiError(15, "Access denied");
			s.delete("posts", post);
			return 1;
		});
		s.add("likes.add", (p, uid) -> like(s, p, uid, true));
		s.add("likes.delete", (p, uid) -> like(s, p, uid, false));
		s.add("wall.repost", (p, uid) -> {
			String[] ids = String.valueOf(p.get("object")).replaceAll("^wall", "").split("_");
			if (ids.length != 2 || !String.valueOf(p.get("object")).startsWith("wall"))
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: object");
			JSONObject orig = NewsfeedMethods.post(s, Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
			// The copy always goes to the caller's own wall because no group_id is read; the real
			// wall.repost accepts group_id to repost into a community.
			return repost(s, orig, p.get("message"), uid);
		});
		for (String[] m : new String[][] { { "wall.reportPost", "post", "post_id" }, { "photos.report", "photo", "photo_id" }, { "video.report", "video", "video_id" } })
			s.add(m[0], (p, uid) -> {
				s.insert("reports", new JSONObject().put("user_id", uid).put("type", m[1]).put("owner_id", ApiServer.num(p, "owner_id"))
						.put("item_id", ApiServer.num(p, m[2])).put("reason", ApiServer.num(p, "reason")));
				return 1;
			});
		s.add("polls.getById", (p, uid) -> {
			JSONObject poll = poll(s, p);
			JSONArray answers = new JSONArray(), all = poll.getJSONArray("answers");
			int votes = 0, mine = 0;
			for (int i = 0; i < all.length(); i++) {
				votes += all.getJSONObject(i).getJSONArray("voters").length();
				if (ApiServer.has(all.getJSONObject(i).getJSONArray("voters"), uid))
					mine = all.getJSONObject(i).getInt("id");
			}
			for (int i = 0; i < all.length(); i++) {
				int n = all.getJSONObject(i).getJSONArray("voters").length();
				answers.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")).put("text", all.getJSONObject(i).getString("text"))
						.put("votes", n).put("rate", votes == 0 ? 0 : Math.round(n * 1000.0 / votes) / 10.0));
			}
			return new JSONObject().put("id", poll.getInt("id")).put("owner_id", poll.getInt("owner_id")).put("question", poll.getString("question"))
					.put("votes", votes).put("answer_id", mine).put("answers", answers);
		});
		s.add("polls.addVote", (p, uid) -> {
			JSONArray all = poll(s, p).getJSONArray("answers");
			JSONObject answer = null;
			for (int i = 0; i < all.length(); i++) {
				if (ApiServer.has(all.getJSONObject(i).getJSONArray("voters"), uid))
					throw new ApiServer.ApiError(250, "Access denied: already voted");
				if (all.getJSONObject(i).getInt("id") == ApiServer.num(p, "answer_id"))
					answer = all.getJSONObject(i);
			}
			if (answer == null)
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: answer_id");
			answer.getJSONArray("voters").put(uid);
			return 1;
		});
	}

	static boolean published(JSONObject post) {
		return post.optInt("postponed") != 1 && post.optInt("suggested") != 1;
	}

	static boolean isAdmin(ApiServer s, int owner, int uid) throws Exception {
		return owner < 0 && ApiServer.has(s.ids("admins", -owner), uid);
	}

	static boolean canDelete(ApiServer s, JSONObject post, int uid) throws Exception {
		return post.getInt("owner_id") == uid || post.getInt("from_id") == uid || isAdmin(s, post.getInt("owner_id"), uid);
	}

	/** The post's list of user ids (likes, reposts), made when missing. */
	static JSONArray list(JSONObject post, String key) throws Exception {
		if (!post.has(key))
			post.put(key, new JSONArray());
		return post.getJSONArray(key);
	}

	static JSONObject lastComment(JSONObject post) {
		JSONArray comments = post.optJSONArray("comments");
		return comments.optJSONObject(comments.length() - 1);
	}

	static JSONObject poll(ApiServer s, Map<String, String> p) throws Exception {
		JSONObject poll = s.row("polls", ApiServer.num(p, "poll_id"), 100, "Invalid poll id");
		if (poll.getInt("owner_id") != ApiServer.num(p, "owner_id"))
			throw new ApiServer.ApiError(100, "Invalid poll id");
		return poll;
	}

	/** Likes or unlikes a post or a photo; the item's likes and reposts after it. */
	static JSONObject like(ApiServer s, Map<String, String> p, int uid, boolean add) throws Exception {
		String type = String.valueOf(p.get("type"));
		JSONObject item;
		if (type.equals("post")) {
			item = NewsfeedMethods.post(s, ApiServer.num(p, "owner_id"), ApiServer.num(p, "item_id"));
		} else if (type.equals("photo")) {
			item = s.row("photos", ApiServer.num(p, "item_id"), 100, "Invalid photo id");
			if (item.getInt("owner_id") != ApiServer.num(p, "owner_id"))
				throw new ApiServer.ApiError(100, "Invalid photo id");
		} else {
			// Only posts and photos can be liked here, and every other type gets error 100; the
			// real likes methods also accept videos, comments and other object types.
			throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: type");
		}
		JSONArray likes = list(item, "likes");
		if (add && !ApiServer.has(likes, uid))
			likes.put(uid);
		if (!add && ApiServer.has(likes, uid))
			likes.remove(ApiServer.indexOf(likes, uid));
		JSONObject r = new JSONObject().put("likes", likes.length()).put("reposts", list(item, "reposts").length());
		if (add && "1".equals(p.get("repost")) && type.equals("post"))
			r.put("post_id", repost(s, item, p.get("message"), uid).getInt("post_id")).put("reposts", list(item, "reposts").length());
		return r;
	}

	static JSONObject repost(ApiServer s, JSONObject orig, String message, int uid) throws Exception {
		JSONObject post = s.insert("posts", new JSONObject().put("owner_id", uid).put("from_id", uid).put("text", message == null ? "" : message)
				.put("date", (int) (System.currentTimeMillis() / 1000)).put("copy_of", orig.getInt("id")));
		if (!ApiServer.has(list(orig, "reposts"), uid))
			list(orig, "reposts").put(uid);
		return new JSONObject().put("success", 1).put("post_id", post.getInt("id")).put("reposts_count", list(orig, "reposts").length())
				.put("likes_count", list(orig, "likes").length());
	}

	/** A page of the posts, newest first, from the start_from cursor (an offset; "" at the end). */
	static JSONObject page(ApiServer s, List<JSONObject> posts, Map<String, String> p, int uid) throws Exception {
		posts.sort(Comparator.comparingInt((JSONObject post) -> post.optInt("date")).reversed());
		String from = p.get("start_from");
		int offset = from == null || from.isEmpty() ? 0 : Integer.parseInt(from), count = p.containsKey("count") ? ApiServer.num(p, "count") : 20;
		JSONObject r = items(s, posts.subList(Math.min(offset, posts.size()), Math.min(offset + count, posts.size())), uid);
		return r.put("next_from", offset + count < posts.size() ? String.valueOf(offset + count) : "");
	}

	/** A page of the posts, newest first, by offset and count, with the total count. */
	static JSONObject offsetPage(ApiServer s, List<JSONObject> posts, Map<String, String> p, int uid) throws Exception {
		posts.sort(Comparator.comparingInt((JSONObject post) -> post.optInt("date")).reversed());
		int offset = p.containsKey("offset") ? ApiServer.num(p, "offset") : 0, count = p.containsKey("count") ? ApiServer.num(p, "count") : 20;
		JSONObject r = items(s, posts.subList(Math.min(offset, posts.size()), Math.min(offset + count, posts.size())), uid);
		return r.put("count", posts.size());
	}

	/** {items, profiles, groups} for the posts (or photo items, which come ready). */
	static JSONObject items(ApiServer s, List<JSONObject> posts, int uid) throws Exception {
		JSONObject r = new JSONObject().put("items", new JSONArray()).put("profiles", new JSONArray()).put("groups", new JSONArray());
		for (JSONObject post : posts)
			r.getJSONArray("items").put(post.has("photos") ? post : item(s, r, post, uid));
		for (JSONObject post : posts)
			if (post.has("photos"))
				addOwner(s, r, post.getInt("source_id"));
		return r;
	}

	/** The post as the API gives one out; its authors go to the reply's profiles and groups. */
	static JSONObject item(ApiServer s, JSONObject r, JSONObject post, int uid) throws Exception {
		JSONObject item = new JSONObject().put("type", "post").put("source_id", post.getInt("owner_id")).put("post_id", post.getInt("id"))
				.put("from_id", post.getInt("from_id")).put("date", post.getInt("date")).put("text", post.optString("text"))
				.put("comments", new JSONObject().put("count", post.has("comments") ? post.getJSONArray("comments").length() : 0))
				.put("likes", new JSONObject().put("count", list(post, "likes").length()).put("user_likes", ApiServer.has(list(post, "likes"), uid) ? 1 : 0))
				.put("reposts", new JSONObject().put("count", list(post, "reposts").length()).put("user_reposted", ApiServer.has(list(post, "reposts"), uid) ? 1 : 0))
				.put("can_delete", canDelete(s, post, uid) ? 1 : 0).put("can_edit", post.getInt("from_id") == uid ? 1 : 0);
		for (String key : new String[] { "friends_only", "is_pinned", "postponed", "suggested", "signer_id" })
			if (post.has(key))
				item.put(key, post.get(key));
		addOwner(s, r, post.getInt("owner_id"));
		addOwner(s, r, post.getInt("from_id"));
		if (post.has("signer_id"))
			addOwner(s, r, post.getInt("signer_id"));
		item.put("attachments", attachments(s, r, post));
		if (post.has("copy_of")) {
			JSONObject orig = s.row("posts", post.getInt("copy_of"), 100, "Invalid post id");
			addOwner(s, r, orig.getInt("from_id"));
			JSONObject copy = new JSONObject().put("id", orig.getInt("id")).put("owner_id", orig.getInt("owner_id")).put("from_id", orig.getInt("from_id"))
					.put("date", orig.getInt("date")).put("text", orig.optString("text")).put("post_type", "post").put("attachments", attachments(s, r, orig));
			if (orig.has("signer_id")) {
				copy.put("signer_id", orig.getInt("signer_id"));
				addOwner(s, r, orig.getInt("signer_id"));
			}
			item.put("copy_history", new JSONArray().put(copy));
		}
		return item;
	}

	static JSONArray attachments(ApiServer s, JSONObject r, JSONObject post) throws Exception {
		JSONArray out = new JSONArray(), atts = post.optJSONArray("attachments");
		for (int i = 0; atts != null && i < atts.length(); i++) {
			String type = atts.getJSONObject(i).getString("type");
			Object ref = atts.getJSONObject(i).get(type);
			JSONObject a;
			if (type.equals("photo")) {
				a = PhotosMethods.photo(s, s.row("photos", (Integer) ref, 100, "Invalid photo id"));
			} else if (type.equals("video")) {
				// a post's video comes without its files: the player asks for them by id
				a = VideoMethods.video(s, s.row("videos", (Integer) ref, 100, "Invalid video id"));
				a.remove("files");
			} else if (type.equals("doc")) {
				a = new JSONObject(s.row("docs", (Integer) ref, 100, "Invalid doc id").toString());
				a.put("url", s.url() + "files/" + a.getString("file"));
				if (a.getString("ext").equals("png"))
					a.put("photo_130", a.getString("url"));
			} else if (type.equals("audio")) {
				a = new JSONObject(s.row("audios", (Integer) ref, 100, "Invalid audio id").toString());
			} else if (type.equals("poll")) {
				JSONObject poll = s.row("polls", (Integer) ref, 100, "Invalid poll id");
				a = new JSONObject().put("id", poll.getInt("id")).put("owner_id", poll.getInt("owner_id")).put("question", poll.getString("question"));
			} else if (type.equals("album")) {
				JSONObject album = s.row("albums", (Integer) ref, 100, "Invalid album id");
				JSONArray photos = s.table("photos");
				a = new JSONObject().put("id", album.getInt("id")).put("owner_id", album.getInt("owner_id")).put("title", album.getString("title")).put("size", 0);
				for (int j = 0; j < photos.length(); j++)
					if (photos.getJSONObject(j).getInt("album_id") == album.getInt("id")) {
						if (!a.has("thumb"))
							a.put("thumb", PhotosMethods.photo(s, photos.getJSONObject(j)));
						a.put("size", a.getInt("size") + 1);
					}
			} else if (type.equals("sticker")) {
				a = new JSONObject(ref.toString());
				String url = s.url() + "files/" + a.remove("file");
				a.put("images", new JSONArray().put(url).put(url).put(url));
			} else if (type.equals("geo")) {
				JSONObject g = (JSONObject) ref;
				if (g.has("place")) {
					JSONObject place = s.row("places", g.getInt("place"), 100, "Invalid place id");
					a = new JSONObject().put("id", place.getInt("id")).put("lat", place.getDouble("latitude")).put("lon", place.getDouble("longitude"));
				} else {
					a = new JSONObject(g.toString());
				}
			} else if (type.equals("wall")) {
				JSONObject w = s.row("posts", (Integer) ref, 100, "Invalid post id");
				a = new JSONObject().put("id", w.getInt("id")).put("owner_id", w.getInt("owner_id")).put("from_id", w.getInt("from_id"))
						.put("date", w.getInt("date")).put("text", w.optString("text"));
				addOwner(s, r, w.getInt("from_id"));
			} else {
				a = (JSONObject) ref;
			}
			out.put(new JSONObject().put("type", type).put(type, a));
		}
		return out;
	}

	/** The users' and groups' newest photos, one item a user or group: {type photo, photos}. */
	static List<JSONObject> photoItems(ApiServer s, Set<Integer> sources, int uid) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray photos = s.table("photos");
		for (int source : sources) {
			if (source == uid)
				continue;
			JSONArray list = new JSONArray();
			int date = 0;
			for (int i = photos.length() - 1; i >= 0; i--)
				if (photos.getJSONObject(i).getInt("owner_id") == source) {
					list.put(PhotosMethods.photo(s, photos.getJSONObject(i)));
					date = Math.max(date, photos.getJSONObject(i).getInt("date"));
				}
			if (list.length() > 0)
				items.add(new JSONObject().put("type", "photo").put("source_id", source).put("date", date)
						.put("photos", new JSONObject().put("count", list.length()).put("items", list)));
		}
		return items;
	}

	/** Adds the user or group to the reply's profiles or groups, once. */
	static void addOwner(ApiServer s, JSONObject r, int id) throws Exception {
		JSONArray list = r.getJSONArray(id > 0 ? "profiles" : "groups");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt("id") == Math.abs(id))
				return;
		if (id > 0) {
			JSONObject u = s.user(id);
			list.put(s.profile(u, "sex,photo_100" + (u.has("deactivated") ? ",deactivated" : "")));
		} else {
			list.put(GroupsMethods.group(s, s.row("groups", -id, 100, "Invalid group id"), ""));
		}
	}
}
