/*
 * Stand-in for the API server's uploads (part of ApiServer): each get*UploadServer method checks
 * the caller's right to add there and hands out an upload URL of this server (/upload/ID, one
 * row of the "uploads" table); that URL takes the app's multipart POST of one file, keeps the
 * file (served back under /files/) and answers what the save method then needs; the save method
 * stores it: photos.save as a photo of the album, photos.saveWallPhoto as a wall photo of the
 * owner, docs.save as a document of the owner. video.save makes the video first and hands out
 * its upload URL, whose file becomes the video's file.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class UploadMethods {
	static void register(final ApiServer s) {
		s.add("photos.getUploadServer", (p, uid) -> {
			JSONObject album = s.row("albums", ApiServer.num(p, "album_id"), 114, "Invalid album id");
			int owner = p.containsKey("group_id") ? -ApiServer.num(p, "group_id") : uid;
			if (album.getInt("owner_id") != owner || !canAdd(s, owner, uid))
				throw new ApiServer.ApiError(15, "Access denied");
			return server(s, "album", owner, uid, album.getInt("id"));
		});
		s.add("docs.getUploadServer", (p, uid) -> {
			int owner = p.containsKey("group_id") ? -ApiServer.num(p, "group_id") : uid;
			if (!canAdd(s, owner, uid))
				throw new ApiServer.ApiError(15, "Access denied");
			return server(s, "doc", owner, uid, 0);
		});
		// a wall photo goes to the owner's wall photos (album -7), for a post on that wall
		s.add("photos.getWallUploadServer", (p, uid) -> {
			int owner = p.containsKey("owner_id") ? ApiServer.num(p, "owner_id") : uid;
			if (!canAdd(s, owner, uid))
				throw new ApiServer.ApiError(15, "Access denied");
			return server(s, "wall", owner, uid, -7);
		});
		s.add("photos.saveWallPhoto", (p, uid) -> {
			JSONObject up = received(s, p.get("photo"), "wall", uid);
			return new JSONArray().put(PhotosMethods.photo(s, photo(s, up, null)));
		});
		s.add("photos.save", (p, uid) -> {
			JSONObject up = received(s, p.get("photos_list"), "album", uid);
			if (up.getInt("album_id") != ApiServer.num(p, "album_id"))
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: album_id");
			return new JSONArray().put(PhotosMethods.photo(s, photo(s, up, p.get("caption"))));
		});
		s.add("docs.save", (p, uid) -> {
			JSONObject up = received(s, p.get("file"), "doc", uid);
			String name = up.getString("name");
			JSONObject d = s.insert("docs", new JSONObject().put("owner_id", up.getInt("owner_id")).put("title", name)
					.put("ext", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "").put("size", up.getInt("size"))
					.put("file", up.getString("file")));
			up.put("saved", true);
			return new JSONArray().put(PhotosMethods.doc(s, d));
		});
		// a private video is seen only with its access key
		s.add("video.save", (p, uid) -> {
			int owner = p.containsKey("group_id") ? -ApiServer.num(p, "group_id") : uid;
			if (!canAdd(s, owner, uid))
				throw new ApiServer.ApiError(15, "Access denied");
			String key = Long.toHexString(new java.util.Random().nextLong());
			JSONObject v = new JSONObject().put("owner_id", owner).put("title", p.containsKey("name") ? p.get("name") : "")
					.put("description", p.containsKey("description") ? p.get("description") : "").put("duration", 0).put("views", 0)
					.put("date", System.currentTimeMillis() / 1000);
			if ("1".equals(p.get("is_private")))
				v.put("access_key", key);
			s.insert("videos", v);
			JSONObject up = s.insert("uploads", new JSONObject().put("kind", "video").put("owner_id", owner).put("user_id", uid).put("video_id", v.getInt("id")));
			return new JSONObject().put("upload_url", s.url() + "upload/" + up.getInt("id")).put("owner_id", owner).put("video_id", v.getInt("id")).put("title", v.getString("title"))
					.put("description", v.getString("description")).put("access_key", key);
		});
	}

	/** The user may add to the owner's albums and documents: their own, or a group's they manage. */
	static boolean canAdd(ApiServer s, int owner, int uid) throws Exception {
		return owner == uid || WallMethods.isAdmin(s, owner, uid);
	}

	/** A new upload URL for the kind of file, its owner and album. */
	static JSONObject server(ApiServer s, String kind, int owner, int uid, int album) throws Exception {
		JSONObject up = s.insert("uploads", new JSONObject().put("kind", kind).put("owner_id", owner).put("user_id", uid).put("album_id", album));
		return new JSONObject().put("upload_url", s.url() + "upload/" + up.getInt("id"));
	}

	/** The upload that the token names, received from the user for that kind and not saved yet. */
	static JSONObject received(ApiServer s, String token, String kind, int uid) throws Exception {
		JSONObject up = s.row("uploads", token == null || !token.matches("\\d+") ? 0 : Integer.parseInt(token), 100,
				"One of the parameters specified was missing or invalid: no file uploaded");
		if (!up.getString("kind").equals(kind) || up.getInt("user_id") != uid || !up.has("file") || up.has("saved"))
			throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: no file uploaded");
		return up;
	}

	/** The uploaded photo, stored in its album, with the caption. */
	static JSONObject photo(ApiServer s, JSONObject up, String caption) throws Exception {
		JSONObject ph = s.insert("photos", new JSONObject().put("owner_id", up.getInt("owner_id")).put("album_id", up.getInt("album_id"))
				.put("text", caption == null ? "" : caption).put("date", (int) (System.currentTimeMillis() / 1000)).put("file", up.getString("file"))
				.put("width", up.getInt("width")).put("height", up.getInt("height")).put("likes", new JSONArray()));
		up.put("saved", true);
		return ph;
	}

	/**
	 * The POST to an upload URL: the multipart body's one file, under the field the kind takes
	 * (file1 for an album's photo, photo for a wall photo, video_file for a video, file for a
	 * document). Photos must be images. Answers the fields of the save method, or {"error": ...}.
	 */
	static JSONObject receive(ApiServer s, String id, String contentType, byte[] body) throws Exception {
		JSONObject up = s.row("uploads", id.matches("\\d+") ? Integer.parseInt(id) : 0, 0, "");
		String kind = up.getString("kind");
		String field = kind.equals("album") ? "file1" : kind.equals("wall") ? "photo" : kind.equals("video") ? "video_file" : "file";
		Map<String, String> head = new java.util.HashMap<String, String>();
		byte[] file = part(contentType, body, head);
		if (file == null || file.length == 0 || !field.equals(head.get("name")) || up.has("file"))
			return new JSONObject().put("error", "no file in the field " + field);
		if (!kind.equals("doc") && !kind.equals("video")) {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
			if (img == null)
				return new JSONObject().put("error", "not an image");
			up.put("width", img.getWidth()).put("height", img.getHeight());
		}
		String name = head.containsKey("filename") ? head.get("filename") : "file";
		String stored = "upload" + up.getInt("id") + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
		s.files.put(stored, file);
		up.put("file", stored).put("name", name).put("size", file.length);
		String token = "" + up.getInt("id");
		if (kind.equals("video")) {
			VideoMethods.find(s, up.getInt("owner_id"), up.getInt("video_id")).put("files", new JSONObject().put("mp4_240", stored));
			up.put("saved", true);
			return new JSONObject().put("video_id", up.getInt("video_id")).put("size", file.length);
		}
		if (kind.equals("album"))
			return new JSONObject().put("aid", up.getInt("album_id")).put("photos_list", token).put("server", 1);
		if (kind.equals("wall"))
			return new JSONObject().put("server", 1).put("photo", token);
		return new JSONObject().put("file", token);
	}

	/** The first part of a multipart body: its bytes, and its name and filename put in head. */
	static byte[] part(String contentType, byte[] body, Map<String, String> head) throws Exception {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			return null;
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
		String text = new String(body, "ISO-8859-1");
		int start = text.indexOf(boundary), headEnd = text.indexOf("\r\n\r\n", start);
		int end = text.indexOf("\r\n" + boundary, headEnd);
		if (start < 0 || headEnd < 0 || end < 0)
			return null;
		String disposition = text.substring(start, headEnd).split("\r\n")[1];
		for (String kv : disposition.split(";")) {
			String[] pair = kv.trim().split("=", 2);
			if (pair.length == 2)
				head.put(pair[0], new String(pair[1].replace("\"", "").getBytes("ISO-8859-1"), "UTF-8"));
		}
		return text.substring(headEnd + 4, end).getBytes("ISO-8859-1");
	}
}
