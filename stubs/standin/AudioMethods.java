/*
 * Stand-in for the API server's audio methods (part of ApiServer): a user's (or group's) audio
 * files and albums, search, recommendations (what the user's friends have and the user doesn't),
 * audio files by id, and the audio shown in a status (setBroadcast; status.get reads it). Each
 * seed audio's file is served as files/audio<id>.mp3 (AudioSample).
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

class AudioMethods {
	static void register(final ApiServer s) throws Exception {
		JSONArray audios = s.table("audios");
		for (int i = 0; i < audios.length(); i++) {
			JSONObject a = audios.getJSONObject(i);
			byte[] cover = a.has("cover") ? Files.readAllBytes(Paths.get("stubs/files", a.getString("cover"))) : null;
			s.files.put("audio" + a.getInt("id") + ".mp3", AudioSample.make(a.getString("artist"), a.getString("title"), cover));
		}
		// the newest first
		s.add("audio.get", (p, uid) -> {
			int owner = p.containsKey("owner_id") ? ApiServer.num(p, "owner_id") : uid;
			JSONArray items = new JSONArray();
			for (int i = s.table("audios").length() - 1; i >= 0; i--)
				if (s.table("audios").getJSONObject(i).getInt("owner_id") == owner)
					items.put(audio(s, s.table("audios").getJSONObject(i)));
			return ApiServer.page(items, p);
		});
		s.add("audio.getAlbums", (p, uid) -> {
			int owner = p.containsKey("owner_id") ? ApiServer.num(p, "owner_id") : uid;
			JSONArray items = new JSONArray();
			for (int i = 0; i < s.table("audio_albums").length(); i++)
				if (s.table("audio_albums").getJSONObject(i).getInt("owner_id") == owner)
					items.put(s.table("audio_albums").getJSONObject(i));
			return ApiServer.page(items, p);
		});
		s.add("audio.search", (p, uid) -> {
			String q = String.valueOf(p.get("q")).toLowerCase();
			JSONArray items = new JSONArray();
			for (int i = 0; i < s.table("audios").length(); i++) {
				JSONObject a = s.table("audios").getJSONObject(i);
				if ((a.getString("artist") + " " + a.getString("title")).toLowerCase().contains(q))
					items.put(audio(s, a));
			}
			return ApiServer.page(items, p);
		});
		s.add("audio.getRecommendations", (p, uid) -> {
			int id = s.userId(p, uid);
			JSONArray items = new JSONArray(), friends = s.ids("friends", id);
			for (int i = 0; i < s.table("audios").length(); i++) {
				JSONObject a = s.table("audios").getJSONObject(i);
				if (ApiServer.has(friends, a.getInt("owner_id")) && !owns(s, id, a))
					items.put(audio(s, a));
			}
			return ApiServer.page(items, p);
		});
		// audios: "oid_aid,..."
		s.add("audio.getById", (p, uid) -> {
			JSONArray items = new JSONArray();
			for (String id : String.valueOf(p.get("audios")).split(",")) {
				JSONObject a = s.row("audios", Integer.parseInt(id.split("_")[1]), 15, "Access denied");
				if (a.getInt("owner_id") == Integer.parseInt(id.split("_")[0]))
					items.put(audio(s, a));
			}
			return items;
		});
		// the user's status, or a group's that the user runs (a negative id); no audio stops showing one
		s.add("audio.setBroadcast", (p, uid) -> {
			JSONObject shown = s.db.has("broadcast") ? s.db.getJSONObject("broadcast") : new JSONObject();
			s.db.put("broadcast", shown);
			JSONArray done = new JSONArray();
			for (String t : String.valueOf(p.get("target_ids")).split(",")) {
				int target = Integer.parseInt(t);
				if (target != uid && !(target < 0 && ApiServer.has(s.ids("admins", -target), uid)))
					throw new ApiServer.ApiError(15, "Access denied");
				if (p.containsKey("audio"))
					shown.put(t, p.get("audio"));
				else
					shown.remove(t);
				done.put(target);
			}
			return done;
		});
	}

	/** The audio that the target's status shows, or null. */
	static JSONObject shown(ApiServer s, int target) throws Exception {
		String id = s.db.has("broadcast") ? s.db.getJSONObject("broadcast").optString("" + target, null) : null;
		return id == null ? null : audio(s, s.row("audios", Integer.parseInt(id.split("_")[1]), 15, "Access denied"));
	}

	/** An audio as the API gives one out, with its file's url. */
	static JSONObject audio(ApiServer s, JSONObject a) throws Exception {
		JSONObject o = new JSONObject(a.toString());
		o.remove("cover");
		return o.put("url", s.url() + "files/audio" + a.getInt("id") + ".mp3");
	}

	/** The user has a track of that artist and title. */
	static boolean owns(ApiServer s, int uid, JSONObject track) throws Exception {
		for (int i = 0; i < s.table("audios").length(); i++) {
			JSONObject a = s.table("audios").getJSONObject(i);
			if (a.getInt("owner_id") == uid && a.getString("artist").equals(track.getString("artist")) && a.getString("title").equals(track.getString("title")))
				return true;
		}
		return false;
	}
}
