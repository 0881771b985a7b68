/*
 * Stand-in for the API server's sticker store methods (part of ApiServer): store.getInventory
 * lists every pack of the seed's store; store.getProducts lists the packs that the filters ask for
 * (purchased: the user's own, in the user's order; promoted), each with whether the user owns it
 * and has it on; store.purchase gives the user a free pack, and turns it on, but a pack sold on
 * Google Play (one with a store_id) only for a purchase that the Play billing stand-in
 * (PlayBilling) holds: the first call for it answers that the payment is being checked, the next
 * one confirms it; store.activateProducts and store.deactivateProducts turn the user's own packs
 * on and off, and store.reorderProducts moves one of them before or after another. It serves each
 * pack's files under /files/stickers/<id>/: placeholder images, one solid square in the pack's
 * colour each (thumbnails, background, each sticker in three sizes), and content.zip with them all.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class StoreMethods {
	static void register(final ApiServer s) throws Exception {
		s.add("store.getInventory", (p, uid) -> {
			JSONArray items = new JSONArray(), packs = s.table("packs");
			for (int i = 0; i < packs.length(); i++) {
				JSONObject pack = packs.getJSONObject(i), item = product(s, pack, uid);
				JSONArray previews = new JSONArray(), ids = pack.getJSONArray("sticker_ids");
				for (int j = 0; j < ids.length(); j++)
					previews.put(item.getString("base_url") + ids.getInt(j) + "/256b.png");
				items.put(item.put("author", pack.optString("author")).put("description", pack.optString("description"))
						.put("previews", previews).put("store_id", pack.optString("store_id")).put("new", pack.optInt("new")));
			}
			return new JSONObject().put("count", items.length()).put("items", items);
		});
		s.add("store.getProducts", (p, uid) -> {
			String filters = "," + p.get("filters") + ",";
			JSONArray items = new JSONArray(), packs = s.table("packs"), owned = s.ids("purchased", uid);
			for (int i = 0; filters.contains(",purchased,") && i < owned.length(); i++)
				items.put(product(s, s.row("packs", owned.getInt(i), 100, "no pack"), uid));
			for (int i = 0; filters.contains(",promoted,") && i < packs.length(); i++) {
				JSONObject pack = packs.getJSONObject(i);
				if (pack.optInt("promoted") == 1 && !ApiServer.has(owned, pack.getInt("id")))
					items.put(product(s, pack, uid));
			}
			return new JSONObject().put("count", items.length()).put("items", items);
		});
		s.add("store.purchase", (p, uid) -> {
			JSONObject pack = s.row("packs", ApiServer.num(p, "product_id"), 100, "One of the parameters specified was missing or invalid: product_id");
			int id = pack.getInt("id");
			JSONArray owned = s.ids("purchased", uid);
			JSONObject r = new JSONObject();
			if (!ApiServer.has(owned, id) && pack.has("store_id")) {
				JSONObject bought = PlayBilling.find(s, p.get("purchase_token"));
				if (bought == null || !bought.getString("productId").equals(pack.getString("store_id")) || !bought.getString("orderId").equals(p.get("order_id"))
						|| !bought.getString("developerPayload").equals(uid + ",1," + id))
					return r.put("state", 2).put("message", "The pack is not paid for").put("fatal", 1).put("product", product(s, pack, uid));
				if (!bought.optBoolean("checked")) {
					bought.put("checked", true);
					return r.put("state", 0).put("product", product(s, pack, uid));
				}
			}
			if (!ApiServer.has(owned, id))
				owned.put(id);
			if (!ApiServer.has(s.ids("active", uid), id))
				s.ids("active", uid).put(id);
			return r.put("state", 1).put("product", product(s, pack, uid));
		});
		s.add("store.activateProducts", (p, uid) -> setActive(s, p, uid, true));
		s.add("store.deactivateProducts", (p, uid) -> setActive(s, p, uid, false));
		s.add("store.reorderProducts", (p, uid) -> {
			JSONArray owned = s.ids("purchased", uid);
			int id = ApiServer.num(p, "product_id"), i = ApiServer.indexOf(owned, id);
			int next = p.containsKey("before") ? ApiServer.num(p, "before") : ApiServer.num(p, "after");
			if (i < 0 || ApiServer.indexOf(owned, next) < 0 || next == id)
				throw new ApiServer.ApiError(15, "Access denied: the pack is not purchased");
			ArrayList<Integer> order = new ArrayList<Integer>();
			while (owned.length() > 0) {
				order.add(owned.getInt(0));
				owned.remove(0);
			}
			order.remove(Integer.valueOf(id));
			order.add(order.indexOf(next) + (p.containsKey("before") ? 0 : 1), id);
			for (int pid : order)
				owned.put(pid);
			return 1;
		});
		JSONArray packs = s.table("packs");
		for (int i = 0; i < packs.length(); i++)
			addFiles(s, packs.getJSONObject(i));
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

	/**
	 * The pack's files, in the pack's colour: thumb_<34|51|68|102>[b].png and background.png, and
	 * for each sticker <sid>/<64|128|256>b.png, which content.zip holds as <sid>_<size>b.png.
	 */
	static void addFiles(ApiServer s, JSONObject pack) throws Exception {
		int id = pack.getInt("id"), color = new int[] {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D}[id % 4];
		String dir = "stickers/" + id + "/";
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		for (int size : new int[] {34, 51, 68, 102}) {
			for (String name : new String[] {"thumb_" + size + ".png", "thumb_" + size + "b.png"})
				put(s, zip, dir, name, name, png(size, color));
		}
		put(s, zip, dir, "background.png", "background.png", png(320, color));
		JSONArray ids = pack.getJSONArray("sticker_ids");
		for (int i = 0; i < ids.length(); i++) {
			for (int size : new int[] {64, 128, 256})
				put(s, zip, dir, ids.getInt(i) + "/" + size + "b.png", ids.getInt(i) + "_" + size + "b.png", png(size, color));
		}
		zip.close();
		s.files.put(dir + "content.zip", zipped.toByteArray());
	}

	private static void put(ApiServer s, ZipOutputStream zip, String dir, String served, String zipped, byte[] data) throws Exception {
		s.files.put(dir + served, data);
		zip.putNextEntry(new ZipEntry(zipped));
		zip.write(data);
		zip.closeEntry();
	}

	/** A square PNG of one colour. */
	static byte[] png(int size, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[size * size];
		Arrays.fill(pixels, rgb);
		img.setRGB(0, 0, size, size, pixels, 0, size);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
