/*
 * Stand-in for the API server's places methods (part of ApiServer): adding a place, and finding
 * the places within a radius of a point, nearest first.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * places.search keeps the places within RADIUS[radius] metres (code 1, 300 m, by default) by
 * haversine distance on a 6371 km sphere whose titles contain q in any case; coord turns a bad
 * number into error 100.
 */
class PlacesMethods {
	/** The radius codes 1..4 in metres. */
	static final int[] RADIUS = { 0, 300, 2400, 18000, 150000 };

	static void register(final ApiServer s) {
		s.add("places.add", (p, uid) -> {
			if (p.get("title") == null || p.get("title").isEmpty())
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: title");
			return new JSONObject().put("id", s.insert("places", new JSONObject().put("title", p.get("title")).put("address", p.get("address"))
					.put("latitude", coord(p, "latitude")).put("longitude", coord(p, "longitude")).put("type", p.get("type")).put("created_by", uid)).getInt("id"));
		});
		s.add("places.search", (p, uid) -> {
			double lat = coord(p, "latitude"), lon = coord(p, "longitude");
			int radius = RADIUS[p.containsKey("radius") ? ApiServer.num(p, "radius") : 1];
			String q = String.valueOf(p.containsKey("q") ? p.get("q") : "").toLowerCase();
			List<JSONObject> found = new ArrayList<JSONObject>();
			JSONArray t = s.table("places");
			for (int i = 0; i < t.length(); i++) {
				JSONObject pl = t.getJSONObject(i);
				int d = (int) distance(lat, lon, pl.getDouble("latitude"), pl.getDouble("longitude"));
				if (d <= radius && pl.getString("title").toLowerCase().contains(q))
					found.add(new JSONObject(pl.toString()).put("distance", d));
			}
			found.sort((a, b) -> a.optInt("distance") - b.optInt("distance"));
			return new JSONObject().put("count", found.size()).put("items", new JSONArray(found));
		});
	}

	static double coord(Map<String, String> p, String key) throws ApiServer.ApiError {
		try {
			return Double.parseDouble(p.get(key));
		} catch (Exception x) {
			throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: " + key);
		}
	}

	/** Metres between two points on the globe. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}
}
