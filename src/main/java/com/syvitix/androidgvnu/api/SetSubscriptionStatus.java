/*
 * Sends execute.setSubscriptionStatus for an id with a subscribe flag, and passes the integer
 * status from the response to a Callback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class SetSubscriptionStatus extends APIRequest {
    public SetSubscriptionStatus(int id, boolean subscribe) {
        super("execute.setSubscriptionStatus");
        param("id", id);
        // The boolean is sent as 1 to subscribe and 0 to unsubscribe.
        param("subscribe", subscribe ? 1 : 0);
    }

    public interface Callback {
        public abstract void success(int status);
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        int status;
        try {
            status = resp.getInt("response");
        } catch (Exception x) {
            // parse never returns null: an unreadable response becomes -1, which invokeCallback
            // passes to success like any other status.
            status = -1;
        }
        return status;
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
                callback.success((Integer)result);
            }
        }
    }
}
