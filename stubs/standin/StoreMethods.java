/*
 * Stand-in for the API server's sticker store method (part of ApiServer): store.getProducts lists
 * the seed's sticker packs that the filters ask for (purchased: the user's own; promoted), each
 * with whether the user owns it and has it on.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class StoreMethods {
	static void register(final ApiServer s) {
		s.add("store.getProducts", (p, uid) -> {
			String filters = "," + p.get("filters") + ",";
			JSONArray items = new JSONArray(), packs = s.table("packs"), owned = s.ids("purchased", uid), on = s.ids("active", uid);
			for (int i = 0; i < packs.length(); i++) {
				JSONObject pack = packs.getJSONObject(i);
				int id = pack.getInt("id"), promoted = pack.optInt("promoted");
				if (!(filters.contains(",purchased,") && ApiServer.has(owned, id)) && !(filters.contains(",promoted,") && promoted == 1))
					continue;
				String base = s.url() + "files/stickers/" + id + "/";
				items.put(new JSONObject().put("id", id).put("title", pack.getString("title")).put("base_url", base)
						.put("stickers", new JSONObject().put("sticker_ids", pack.getJSONArray("sticker_ids")).put("base_url", base))
						.put("purchased", ApiServer.has(owned, id) ? 1 : 0).put("active", ApiServer.has(on, id) ? 1 : 0).put("promoted", promoted));
			}
			return new JSONObject().put("count", items.length()).put("items", items);
		});
	}
}
