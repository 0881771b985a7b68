/*
 * Stand-in for the API server's sticker store methods (part of ApiServer): store.getProducts
 * lists the seed's sticker packs that the filters ask for (purchased: the user's own; promoted),
 * each with whether the user owns it and has it on; store.purchase gives the user a free pack
 * (a pack sold on Google Play, one with a store_id, is refused: no Play purchase is known here);
 * store.activateProducts and store.deactivateProducts turn the user's own packs on and off.
 */
package standin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class StoreMethods {
	static void register(final ApiServer s) {
		s.add("store.getProducts", (p, uid) -> {
			String filters = "," + p.get("filters") + ",";
			JSONArray items = new JSONArray(), packs = s.table("packs"), owned = s.ids("purchased", uid);
			for (int i = 0; i < packs.length(); i++) {
				JSONObject pack = packs.getJSONObject(i);
				int id = pack.getInt("id"), promoted = pack.optInt("promoted");
				if (!(filters.contains(",purchased,") && ApiServer.has(owned, id)) && !(filters.contains(",promoted,") && promoted == 1))
					continue;
				items.put(product(s, pack, uid));
			}
			return new JSONObject().put("count", items.length()).put("items", items);
		});
		s.add("store.purchase", (p, uid) -> {
			JSONObject pack = s.row("packs", ApiServer.num(p, "product_id"), 100, "One of the parameters specified was missing or invalid: product_id");
			JSONArray owned = s.ids("purchased", uid);
			JSONObject r = new JSONObject();
			if (!ApiServer.has(owned, pack.getInt("id")) && pack.has("store_id"))
				return r.put("state", 2).put("message", "The pack is not paid for").put("fatal", 1).put("product", product(s, pack, uid));
			if (!ApiServer.has(owned, pack.getInt("id"))) {
				owned.put(pack.getInt("id"));
				s.ids("active", uid).put(pack.getInt("id"));
			}
			return r.put("state", 1).put("product", product(s, pack, uid));
		});
		s.add("store.activateProducts", (p, uid) -> setActive(s, p, uid, true));
		s.add("store.deactivateProducts", (p, uid) -> setActive(s, p, uid, false));
	}

	/** A pack as the store gives one out, with its files' addresses under /files/stickers/. */
	static JSONObject product(ApiServer s, JSONObject pack, int uid) throws Exception {
		int id = pack.getInt("id");
		String base = s.url() + "files/stickers/" + id + "/";
		return new JSONObject().put("id", id).put("title", pack.getString("title")).put("base_url", base)
				.put("stickers", new JSONObject().put("sticker_ids", pack.getJSONArray("sticker_ids")).put("base_url", base))
				.put("purchased", ApiServer.has(s.ids("purchased", uid), id) ? 1 : 0).put("active", ApiServer.has(s.ids("active", uid), id) ? 1 : 0)
				.put("promoted", pack.optInt("promoted"));
	}

	/** Turns the user's packs in product_ids on or off; a pack the user doesn't own is refused. */
	static int setActive(ApiServer s, Map<String, String> p, int uid, boolean on) throws Exception {
		JSONArray owned = s.ids("purchased", uid), active = s.ids("active", uid);
		for (String id : String.valueOf(p.get("product_ids")).split(",")) {
			int pid = id.matches("\\d+") ? Integer.parseInt(id) : 0;
			s.row("packs", pid, 100, "One of the parameters specified was missing or invalid: product_ids");
			if (!ApiServer.has(owned, pid))
				throw new ApiServer.ApiError(15, "Access denied: the pack is not purchased");
			int i = ApiServer.indexOf(active, pid);
			if (on && i < 0)
				active.put(pid);
			else if (!on && i >= 0)
				active.remove(i);
		}
		return 1;
	}
}
