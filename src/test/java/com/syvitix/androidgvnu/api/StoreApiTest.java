package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertEquals;

import com.syvitix.androidgvnu.data.StickerPack;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class StoreApiTest extends ApiTest {
	/** Each pack: id, title, state, sticker ids, and its address and thumbnail, relative. */
	String packs(Object list) {
		StringBuilder b = new StringBuilder();
		for (StickerPack p : (List<StickerPack>) list)
			b.append(b.length() > 0 ? "; " : "").append(pack(p));
		return b.toString();
	}

	String pack(StickerPack p) {
		// The thumbnail's base address becomes a space, so ".../stickers/1/thumb_51.png" prints as
		// "files/stickers/1/ thumb_51.png", and a null thumb adds nothing. " ?" is appended when
		// the sticker address or download link leaves the baseURL layout.
		return p.id + " " + p.title + " " + p.state + " " + p.ids + " " + p.baseURL.replace(server.url(), "") + (p.thumb != null ? p.thumb.replace(p.baseURL, " ") : "")
				+ (p.stickersBaseURL.equals(p.baseURL) && p.downloadLink.equals(p.baseURL + "content.zip") ? "" : " ?");
	}

	@Test
	public void packsBoughtAndTurnedOnAndOff() throws Exception {
		assertEquals("1 Cats 3 [1, 2, 3] files/stickers/1/ thumb_51.png; 3 Birds 5 [6] files/stickers/3/ thumb_51.png; 2 Dogs 6 [4, 5] files/stickers/2/ thumb_51.png",
				packs(run(new StoreGetPurchases()).get(1)));
		// a free pack becomes the user's, and on
		List<Object> r = run(new StorePurchase(2, null, null, null));
		// Getting a free pack returns 1 and the pack in state 3 with no thumbnail, followed by
		// null and false.
		assertEquals("success 1 2 Dogs 3 [4, 5] files/stickers/2/ null false", r.get(0) + " " + r.get(1) + " " + pack((StickerPack) r.get(2)) + " " + r.get(3) + " " + r.get(4));
		// a pack sold on Google Play that nobody paid for
		r = run(new StorePurchase(4, "stickers.fish", null, null));
		// The Google Play pack without payment returns 2, the message and true.
		assertEquals("success 2 The pack is not paid for true", r.get(0) + " " + r.get(1) + " " + r.get(3) + " " + r.get(4));
		assertEquals(call("success"), run(new StoreSetActive(3, true)));
		assertEquals(call("success"), run(new StoreSetActive(1, false)));
		// Packs 1 and 3 swap states: turning a pack off gives 5, turning it on gives 3.
		assertEquals("1 Cats 5 [1, 2, 3] files/stickers/1/ thumb_51.png; 3 Birds 3 [6] files/stickers/3/ thumb_51.png; 2 Dogs 3 [4, 5] files/stickers/2/ thumb_51.png",
				packs(run(new StoreGetPurchases()).get(1)));
		assertEquals(call("fail", 15, "Access denied: the pack is not purchased"), run(new StoreSetActive(4, true)));
		assertEquals(call("fail", 100, "One of the parameters specified was missing or invalid: product_id"), run(new StorePurchase(9, null, null, null)));
	}

	@Test
	public void packListsThatCannotBeReadFail() throws Exception {
		// A response without the "response" array makes parse return null, which reaches the
		// callback as fail(-2, "").
		server.add("store.getInventory", (p, uid) -> new JSONObject().put("count", 0));
		assertEquals(call("fail", -2, ""), run(new StoreGetInventory()));
		// StoreGetPurchases reads store.getProducts, so replacing that method makes it fail the
		// same way.
		server.add("store.getProducts", (p, uid) -> new JSONObject().put("count", 0));
		assertEquals(call("fail", -2, ""), run(new StoreGetPurchases()));
	}

	@Test
	public void getProductsAsksAMethodTheServerDoesNotHave() throws Exception {
		assertEquals(call("fail", 3, "Unknown method passed"), run(new StoreGetProducts()));
	}
}
