/*
 * Builds a photos.edit request that sets a photo's caption and reports the outcome through a
 * Callback. parse reads the integer under response and returns whether it equals 1, or null when
 * that value cannot be read as an integer.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class PhotosEdit extends APIRequest {

    public interface Callback {
        public abstract void success();
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        try {
            return resp.getInt("response") == 1;
        } catch (Exception x) {
        }
        return null;
    }

    public PhotosEdit(int oid, int pid, String descr) {
        super("photos.edit");
        param("owner_id", oid).param("photo_id", pid).param("caption", descr);
    }

    Callback callback;

    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }

    /**
     * Only an ErrorResponse leads to fail; every other value, whatever parse produced, leads to
     * success().
     */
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
