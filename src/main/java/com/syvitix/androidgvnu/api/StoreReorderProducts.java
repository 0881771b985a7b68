/*
 * Moves one sticker pack within the user's order of packs, relative to a neighbour given by id.
 * The reply's content is not read, so any reply that is not an error calls success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class StoreReorderProducts extends APIRequest {
    /**
     * Moves the pack before beforeId or after afterId in the user's order; -1 is not sent.
     */
    public StoreReorderProducts(int packId, int beforeId, int afterId) {
        super("store.reorderProducts");
        param("type", "stickers");
        param("product_id", packId);
        // If both ids are given, both are sent; if both are -1, neither is sent, and only the
        // pack's id goes.
        if (beforeId != -1)
            param("before", beforeId);
        if (afterId != -1)
            param("after", afterId);
    }

    public interface Callback {
        public abstract void success();
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        // Only an ErrorResponse, handled in invokeCallback, means the move failed.
        return true;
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
                callback.success();
            }
        }
    }

}
