/*
 * Stand-in for the API server's video methods (part of ApiServer): videos by id (a private one
 * only with its access key) or by owner and album, the videos a user is marked in ("users"),
 * bookmarked ("likes") or found by title, adding another's video and deleting one, albums, and
 * the play and view counters. A video's files (the seed's "files", by quality) are served under
 * /files/.
 */
package standin;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class VideoMethods {
	static void register(final ApiServer s) {
		s.add("video.get", (p, uid) -> {
			JSONArray items = new JSONArray();
			if (!p.containsKey("videos")) {
				int owner = p.containsKey("owner_id") ? ApiServer.num(p, "owner_id") : uid;
				int album = p.containsKey("album_id") ? ApiServer.num(p, "album_id") : 0;
				JSONArray t = s.table("videos");
				for (int i = t.length() - 1; i >= 0; i--)
					if (t.getJSONObject(i).getInt("owner_id") == owner && (album == 0 || t.getJSONObject(i).optInt("album_id") == album))
						items.put(video(s, t.getJSONObject(i)));
				return ApiServer.page(items, p);
			}
			for (String id : String.valueOf(p.get("videos")).split(",")) {
				String[] ov = id.split("_");
				JSONObject v = find(s, Integer.parseInt(ov[0]), Integer.parseInt(ov[1]));
				if (v != null && (!v.has("access_key") || v.getInt("owner_id") == uid || v.getString("access_key").equals(p.get("access_key"))))
					items.put(video(s, v));
			}
			return new JSONObject().put("count", items.length()).put("items", items);
		});
		s.add("video.getUserVideos", (p, uid) -> marked(s, p, "users", s.userId(p, uid)));
		s.add("fave.getVideos", (p, uid) -> marked(s, p, "likes", uid));
		s.add("video.search", (p, uid) -> {
			String q = String.valueOf(p.get("q")).toLowerCase();
			JSONArray items = new JSONArray(), t = s.table("videos");
			for (int i = t.length() - 1; i >= 0; i--) {
				JSONObject v = t.getJSONObject(i);
				int length = v.getInt("duration");
				if (v.getString("title").toLowerCase().contains(q) && (!v.has("access_key") || v.getInt("owner_id") == uid)
						&& (!"1".equals(p.get("hd")) || v.optJSONObject("files") != null && v.getJSONObject("files").has("mp4_720"))
						&& (!"short".equals(p.get("filters")) || length < 600) && (!"long".equals(p.get("filters")) || length >= 600))
					items.put(video(s, v));
			}
			return ApiServer.page(items, p).getJSONArray("items");
		});
		// the caller's copy of the video, with an id of its own
		s.add("video.add", (p, uid) -> {
			JSONObject v = find(s, ApiServer.num(p, "owner_id"), ApiServer.num(p, "video_id"));
			if (v == null)
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: video_id");
			JSONObject copy = new JSONObject().put("owner_id", uid).put("title", v.getString("title")).put("duration", v.getInt("duration"))
					.put("date", System.currentTimeMillis() / 1000).put("files", v.optJSONObject("files"));
			if (v.has("photo"))
				copy.put("photo", v.getString("photo"));
			return s.insert("videos", copy).getInt("id");
		});
		// the owner's, or a group's by an admin of it
		s.add("video.delete", (p, uid) -> {
			int owner = ApiServer.num(p, "owner_id");
			JSONObject v = find(s, owner, ApiServer.num(p, "video_id"));
			if (v == null)
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: video_id");
			if (owner != uid && !(owner < 0 && ApiServer.has(s.ids("admins", -owner), uid)))
				throw new ApiServer.ApiError(15, "Access denied");
			s.delete("videos", v);
			return 1;
		});
		s.add("video.getAlbums", (p, uid) -> {
			int owner = p.containsKey("owner_id") ? ApiServer.num(p, "owner_id") : uid;
			JSONArray items = new JSONArray(), t = s.table("video_albums");
			for (int i = 0; i < t.length(); i++)
				if (t.getJSONObject(i).getInt("owner_id") == owner)
					items.put(t.getJSONObject(i));
			return ApiServer.page(items, p);
		});
		s.add("video.incViewCounter", (p, uid) -> count(s, p, "views"));
		s.add("video.playStarted", (p, uid) -> count(s, p, "plays"));
	}

	/** A video as the API gives it out: its preview and files as URLs, without the seed's lists. */
	static JSONObject video(ApiServer s, JSONObject v) throws Exception {
		JSONObject a = new JSONObject(v.toString());
		a.remove("users");
		a.remove("likes");
		if (v.has("photo"))
			a.put("photo_130", s.url() + "files/" + v.getString("photo")).put("photo_320", s.url() + "files/" + v.getString("photo"));
		JSONObject files = new JSONObject(), seed = v.optJSONObject("files");
		for (Iterator<String> q = seed != null ? seed.keys() : new JSONObject().keys(); q.hasNext();) {
			String k = q.next();
			files.put(k, s.url() + "files/" + seed.getString(k));
		}
		return a.put("files", files);
	}

	/** The page of videos whose list (users marked in it, users who bookmarked it) has the user. */
	static JSONObject marked(ApiServer s, Map<String, String> p, String list, int user) throws Exception {
		JSONArray items = new JSONArray(), t = s.table("videos");
		for (int i = t.length() - 1; i >= 0; i--)
			if (t.getJSONObject(i).has(list) && ApiServer.has(t.getJSONObject(i).getJSONArray(list), user))
				items.put(video(s, t.getJSONObject(i)));
		return ApiServer.page(items, p);
	}

	static JSONObject find(ApiServer s, int owner, int id) throws Exception {
		JSONArray t = s.table("videos");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getInt("owner_id") == owner && t.getJSONObject(i).getInt("id") == id)
				return t.getJSONObject(i);
		return null;
	}

	/** Adds one to a counter of the video that owner_id and video_id name. */
	static int count(ApiServer s, Map<String, String> p, String counter) throws Exception {
		JSONObject v = find(s, ApiServer.num(p, "owner_id"), ApiServer.num(p, "video_id"));
		if (v == null)
			throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: video_id");
		v.put(counter, v.optInt(counter) + 1);
		return 1;
	}
}
