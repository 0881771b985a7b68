/*
 * Stand-in for the API server's photos, favourites and documents methods (part of ApiServer):
 * photos and albums (list, create, delete, edit), the photos the user likes, and documents.
 * A photo's sizes are its stored file, served under /files/.
 */
package standin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handlers walk a table from its end, so matches come in reverse table order, and hand them to
 * ApiServer.page. own() requires both that the owner_id param matches the row and that the caller
 * owns it, failing with the table's own code and then with 15. photo() scales each size so its
 * longer side is at most 75, 130 or 604 and never upscales: a 1200x800 photo gives s 75x50, m
 * 130x87 and x 604x403. Deleting an album also drops every photo whose album_id is that album's
 * id.
 */
class PhotosMethods {
	static final String[] PRIVACY = { "all", "friends", "friends_of_friends", "nobody" };

	static void register(final ApiServer s) {
		s.add("photos.getAll", (p, uid) -> {
			JSONArray items = new JSONArray(), t = s.table("photos");
			for (int i = t.length() - 1; i >= 0; i--)
				if (t.getJSONObject(i).getInt("owner_id") == ApiServer.num(p, "owner_id"))
					items.put(photo(s, t.getJSONObject(i)));
			return ApiServer.page(items, p);
		});
		s.add("fave.getPhotos", (p, uid) -> {
			JSONArray items = new JSONArray(), t = s.table("photos");
			for (int i = t.length() - 1; i >= 0; i--)
				if (ApiServer.has(t.getJSONObject(i).getJSONArray("likes"), uid))
					items.put(photo(s, t.getJSONObject(i)));
			return ApiServer.page(items, p);
		});
		s.add("photos.createAlbum", (p, uid) -> {
			int owner = uid;
			if (p.containsKey("group_id"))
				owner = -s.row("groups", ApiServer.num(p, "group_id"), 100, "Invalid group id").getInt("id");
			if (p.get("title") == null || p.get("title").isEmpty())
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: title");
			int now = (int) (System.currentTimeMillis() / 1000);
			JSONObject a = s.insert("albums", new JSONObject().put("owner_id", owner).put("title", p.get("title"))
					.put("description", p.get("description")).put("created", now).put("updated", now)
					.put("privacy", PRIVACY[p.containsKey("privacy") ? ApiServer.num(p, "privacy") : 0]));
			return album(s, a);
		});
		s.add("photos.getAlbums", (p, uid) -> {
			int owner = p.containsKey("owner_id") ? ApiServer.num(p, "owner_id") : uid;
			JSONArray items = new JSONArray(), t = s.table("albums");
			for (int i = t.length() - 1; i >= 0; i--)
				if (t.getJSONObject(i).getInt("owner_id") == owner)
					items.put(album(s, t.getJSONObject(i)));
			return ApiServer.page(items, p);
		});
		s.add("photos.editAlbum", (p, uid) -> {
			JSONObject a = s.row("albums", ApiServer.num(p, "album_id"), 114, "Invalid album id");
			int owner = p.containsKey("owner_id") ? ApiServer.num(p, "owner_id") : uid;
			if (a.getInt("owner_id") != owner || (owner > 0 && owner != uid))
				throw new ApiServer.ApiError(15, "Access denied");
			if (p.get("title") == null || p.get("title").isEmpty())
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: title");
			a.put("title", p.get("title")).put("description", p.get("description")).put("updated", (int) (System.currentTimeMillis() / 1000));
			if (p.containsKey("privacy"))
				a.put("privacy", PRIVACY[ApiServer.num(p, "privacy")]);
			return 1;
		});
		s.add("photos.deleteAlbum", (p, uid) -> {
			JSONObject a = s.row("albums", ApiServer.num(p, "album_id"), 114, "Invalid album id");
			if (a.getInt("owner_id") != (p.containsKey("group_id") ? -ApiServer.num(p, "group_id") : uid))
				throw new ApiServer.ApiError(15, "Access denied");
			s.delete("albums", a);
			JSONArray t = s.table("photos");
			for (int i = t.length() - 1; i >= 0; i--)
				if (t.getJSONObject(i).getInt("album_id") == a.getInt("id"))
					t.remove(i);
			return 1;
		});
		s.add("photos.delete", (p, uid) -> {
			s.delete("photos", own(s, "photos", p, "photo_id", uid, 200, "Invalid photo id"));
			return 1;
		});
		s.add("photos.edit", (p, uid) -> {
			own(s, "photos", p, "photo_id", uid, 200, "Invalid photo id").put("text", p.get("caption"));
			return 1;
		});
		s.add("execute.getDocs", (p, uid) -> {
			JSONArray items = new JSONArray(), t = s.table("docs");
			for (int i = t.length() - 1; i >= 0; i--) {
				JSONObject d = t.getJSONObject(i);
				if (d.getInt("owner_id") != ApiServer.num(p, "owner_id"))
					continue;
				items.put(doc(s, d));
			}
			return ApiServer.page(items, p).put("can_add", ApiServer.num(p, "owner_id") == uid ? 1 : 0);
		});
		s.add("docs.delete", (p, uid) -> {
			s.delete("docs", own(s, "docs", p, "doc_id", uid, 1150, "Invalid document id"));
			return 1;
		});
	}

	/** The user's own row of a table, named by the owner_id param and the id param. */
	static JSONObject own(ApiServer s, String table, Map<String, String> p, String idParam, int uid, int code, String msg) throws Exception {
		JSONObject r = s.row(table, ApiServer.num(p, idParam), code, msg);
		if (r.getInt("owner_id") != ApiServer.num(p, "owner_id"))
			throw new ApiServer.ApiError(code, msg);
		if (r.getInt("owner_id") != uid)
			throw new ApiServer.ApiError(15, "Access denied");
		return r;
	}

	/** An album as the API gives one out: its number of photos, privacy, and its latest photo as its thumb. */
	static JSONObject album(ApiServer s, JSONObject a) throws Exception {
		JSONObject r = new JSONObject(a.toString()).put("privacy_view", new JSONObject().put("type", a.getString("privacy")));
		JSONArray t = s.table("photos");
		int size = 0;
		for (int i = 0; i < t.length(); i++) {
			if (t.getJSONObject(i).getInt("album_id") != a.getInt("id"))
				continue;
			size++;
			r.put("thumb_src", s.url() + "files/" + t.getJSONObject(i).getString("file"));
		}
		return r.put("size", size);
	}

	/** A document as the API gives one out: its file's address, which is its thumb too for a PNG. */
	static JSONObject doc(ApiServer s, JSONObject d) throws Exception {
		JSONObject doc = new JSONObject(d.toString()).put("url", s.url() + "files/" + d.getString("file"));
		if (d.getString("ext").equals("png"))
			doc.put("photo_130", doc.getString("url"));
		return doc;
	}

	/** A photo as the API gives one out, with its sizes s, m and x scaled from the stored file's. */
	static JSONObject photo(ApiServer s, JSONObject ph) throws Exception {
		JSONArray sizes = new JSONArray();
		int w = ph.getInt("width"), h = ph.getInt("height"), big = Math.max(w, h);
		for (String[] size : new String[][] { { "s", "75" }, { "m", "130" }, { "x", "604" } }) {
			float scale = Math.min(1f, Integer.parseInt(size[1]) / (float) big);
			sizes.put(new JSONObject().put("type", size[0]).put("src", s.url() + "files/" + ph.getString("file"))
					.put("width", Math.round(w * scale)).put("height", Math.round(h * scale)));
		}
		return new JSONObject().put("pid", ph.getInt("id")).put("aid", ph.getInt("album_id")).put("owner_id", ph.getInt("owner_id"))
				.put("text", ph.optString("text")).put("created", ph.getInt("date")).put("sizes", sizes);
	}
}
