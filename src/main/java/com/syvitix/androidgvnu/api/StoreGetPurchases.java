/*
 * Requests sticker products from store.getProducts, filtered to purchased and promoted packs. Each
 * product becomes a StickerPack with a thumbnail chosen by screen density, and the list goes to a
 * Callback. A failed parse is logged and returns null; invokeCallback sends an ErrorResponse's
 * code and message to fail and a non-null list to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.data.StickerPack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetPurchases extends APIRequest {
    public StoreGetPurchases() {
        super("store.getProducts");
        param("type", "stickers");
        param("extended", 1);
        param("filters", "purchased,promoted");
    }

    public interface Callback {
        public abstract void success(List<StickerPack> stickers);
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        try {
            ArrayList<StickerPack> r = new ArrayList<>();
            JSONArray arr = APIUtils.unwrapArray(resp, "response").array;
            // One malformed pack throws out of the loop, so the catch discards the packs already
            // converted and no partial list is returned.
            for (int j = 0; j < arr.length(); j++) {
                JSONObject o = arr.getJSONObject(j);
                StickerPack p = new StickerPack(o);
                // Screens with displayDensity above 1.0 get the 102 thumbnail, others the 51 one.
                // With baseURL "b/" and density 2.0 this gives "b/thumb_102.png", while a density
                // of exactly 1.0 gives "b/thumb_51.png".
                p.thumb = p.baseURL + "thumb_" + (Global.displayDensity > 1.0f ? 102 : 51) + ".png";
                r.add(p);
            }
            return r;
        } catch (Exception x) {
            Log.w("vk", x);
        }
        return null;
    }

    Callback callback;

    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }

    /**
     * A parse failure goes to fail(-2, "").
     */
    @Override
    public void invokeCallback(Object result) {
        if (callback != null) {
            if (result instanceof ErrorResponse) {
                ErrorResponse er = (ErrorResponse)result;
                callback.fail(er.errorCode, er.errorMessage);
            } else if (result == null) {
                callback.fail(-2, "");
            } else {
                callback.success((List<StickerPack>)result);
            }
        }
    }

}
