/*
 * Sets the user's status text via status.set and reports completion through a Callback. parse does
 * not look at the response and returns true, so invokeCallback calls fail only for an
 * ErrorResponse and success otherwise.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class StatusSet extends APIRequest {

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

    public StatusSet(String status) {
        super("status.set");
        param("text", status);
    }

    Callback callback;

    /**
     * Stores the callback and returns this, so it can be chained onto the constructor call.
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
