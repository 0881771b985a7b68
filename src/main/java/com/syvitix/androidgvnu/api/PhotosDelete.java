/*
 * Builds a photos.delete request from an owner id and a photo id, and reports the outcome through
 * a Callback. parse ignores the response body and yields true, so invokeCallback sends only an
 * ErrorResponse to fail and every other result to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class PhotosDelete extends APIRequest {

    public PhotosDelete(int oid, int pid) {
        super("photos.delete");
        param("owner_id", oid).param("photo_id", pid);
    }

    public interface Callback {
        public abstract void success();
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        try {
            return true;
        } catch (Exception x) {
        }
        return null;
    }

    Callback callback;

    /**
     * Stores the callback and returns this, so it can be attached in the same expression that
     * builds the request.
     */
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
