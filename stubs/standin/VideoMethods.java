/*
 * Stand-in for the API server's video methods (part of ApiServer): videos by id (a private one
 * only with its access key), and the play and view counters.
 */
package standin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class VideoMethods {
	static void register(final ApiServer s) {
		s.add("video.get", (p, uid) -> {
			JSONArray items = new JSONArray();
			for (String id : String.valueOf(p.get("videos")).split(",")) {
				String[] ov = id.split("_");
				JSONObject v = find(s, Integer.parseInt(ov[0]), Integer.parseInt(ov[1]));
				if (v != null && (!v.has("access_key") || v.getInt("owner_id") == uid || v.getString("access_key").equals(p.get("access_key"))))
					items.put(v);
			}
			return new JSONObject().put("count", items.length()).put("items", items);
		});
		s.add("video.incViewCounter", (p, uid) -> count(s, p, "views"));
		s.add("video.playStarted", (p, uid) -> count(s, p, "plays"));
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
