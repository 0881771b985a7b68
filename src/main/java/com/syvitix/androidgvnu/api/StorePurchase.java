/*
 * Reports a sticker-pack purchase to the server and reads back its state, the pack, a message and
 * whether a refusal is final. This covers both a free pack and one paid on Google Play. parse
 * returns either the four-value array or an ErrorResponse, so invokeCallback always gets one or
 * the other.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.data.StickerPack;

import org.json.JSONObject;

public class StorePurchase extends APIRequest {
    /**
     * A free pack passes null for the last three; a pack bought on Google Play passes the Play
     * product id, order id and purchase token, for the server to check.
     */
    public StorePurchase(int packId, String storeProductId, String orderId, String purchaseToken) {
        super("store.purchase");
        param("type", "stickers");
        param("product_id", packId);
        param("store_product_id", storeProductId);
        param("order_id", orderId);
        param("purchase_token", purchaseToken);
    }

    /**
     * state 0: the server is still checking the payment; 1: the pack is the user's; any other:
     * refused, with fatal telling whether the purchase can never go through.
     */
    public interface Callback {
        public abstract void success(int state, StickerPack pack, String message, boolean fatal);
        public abstract void fail(int ecode, String emsg);
    }

    /**
     * A reply without a state is logged and goes to fail(-1, "").
     */
    @Override
    public Object parse(JSONObject resp) {
        try {
            JSONObject r = resp.getJSONObject("response");
            // When product is absent, the pack handed to success is null.
            JSONObject product = r.optJSONObject("product");
            // state is required. message is null when absent, and fatal is true only for 1.
            return new Object[]{r.getInt("state"), product != null ? new StickerPack(product) : null, r.optString("message", null), r.optInt("fatal") == 1};
        } catch (Exception x) {
            Log.w("vk", x);
        }
        // Returning an ErrorResponse rather than null keeps the Object[] cast in invokeCallback
        // from ever getting null.
        return new ErrorResponse(-1, "");
    }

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
            } else {
                Object[] r = (Object[])result;
                // The Integer and Boolean values unbox to the callback's int and boolean
                // parameters.
                callback.success((Integer)r[0], (StickerPack)r[1], (String)r[2], (Boolean)r[3]);
            }
        }
    }

}
