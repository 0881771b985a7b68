/*
 * Turns one sticker pack on or off for the user and reports the result through its Callback. parse
 * always returns true, so invokeCallback only has to tell an ErrorResponse from that marker and
 * call fail or success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class StoreSetActive extends APIRequest {
    public StoreSetActive(int packId, boolean active) {
        // Each direction has its own method, and both send the same two params: the type
        // "stickers" and the single pack id.
        super(active ? "store.activateProducts" : "store.deactivateProducts");
        param("type", "stickers");
        param("product_ids", packId);
    }

    public interface Callback {
        public abstract void success();
        public abstract void fail(int ecode, String emsg);
    }

    /**
     * The reply body is not read, so any non-error reply counts as success.
     */
    @Override
    public Object parse(JSONObject resp) {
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
