/*
 * Fetches the sticker store's packs with store.getInventory (type "stickers") and passes them to a
 * Callback. parse turns each element of the response array into a StickerPack, adds the store
 * fields and a thumbnail address that depends on screen density, and returns the list. If anything
 * in the response cannot be read, parse returns null instead. invokeCallback maps the result: an
 * ErrorResponse goes to fail with its code and message, null goes to fail(-2, ""), and a list goes
 * to success. When no callback is set, the result is dropped.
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

public class StoreGetInventory extends APIRequest {
    public StoreGetInventory() {
        super("store.getInventory");
        param("type", "stickers");
    }

    public interface Callback {
        public abstract void success(List<StickerPack> stickers);
        public abstract void fail(int ecode, String emsg);
    }

    /**
     * Every pack of the store; StickerPack(JSONObject) reads what the user's packs have, and the
     * store's own fields are read here: author, description, previews, the Google Play id
     * (store_id, empty for a free pack) and whether the pack is new.
     */
    @Override
    public Object parse(JSONObject resp) {
        try {
            ArrayList<StickerPack> r = new ArrayList<>();
            JSONArray arr = APIUtils.unwrapArray(resp, "response").array;
            for (int j = 0; j < arr.length(); j++) {
                JSONObject o = arr.getJSONObject(j);
                StickerPack p = new StickerPack(o);
                p.author = o.optString("author");
                p.description = o.optString("description");
                p.storeID = o.optString("store_id");
                p.isNew = o.optInt("new") == 1;
                p.previews = new ArrayList<String>();
                JSONArray previews = o.optJSONArray("previews");
                // A pack without a "previews" array keeps the empty list created above, so
                // previews is never null after parsing.
                for (int i = 0; previews != null && i < previews.length(); i++) {
                    p.previews.add(previews.getString(i));
                }
                // The thumbnail size follows screen density: above 1.0 picks 102, otherwise 51. A
                // pack whose baseURL ends in "stickers/2/" on a density-1.0 screen gets
                // "stickers/2/thumb_51.png".
                p.thumb = p.baseURL + "thumb_" + (Global.displayDensity > 1.0f ? 102 : 51) + ".png";
                r.add(p);
            }
            return r;
        } catch (Exception x) {
            // Any failure discards the packs read so far, so the caller gets null rather than a
            // partial list. A missing "response" array and a non-object element both count as
            // failures.
            Log.w("vk", x);
        }
        return null;
    }

    /**
     * Set by setCallback, which returns this so the call can be chained.
     */
    Callback callback;

    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }

    @Override
    public void invokeCallback(Object result) {
        if (callback != null) {
            if (result instanceof ErrorResponse) {
                ErrorResponse er = (ErrorResponse)result;
                callback.fail(er.errorCode, er.errorMessage);
            } else if (result == null) {
                // -2 with an empty message marks a response that could not be read, as opposed to
                // an error the server reported.
                callback.fail(-2, "");
            } else {
                // The only non-null value parse returns is a list of packs, so this unchecked cast
                // holds for results parse produced.
                callback.success((List<StickerPack>)result);
            }
        }
    }

}
