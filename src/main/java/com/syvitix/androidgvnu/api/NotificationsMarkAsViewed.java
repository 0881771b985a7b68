/*
 * Wraps the notifications.markAsViewed call. The response body is ignored: parse always reports
 * true. invokeCallback sends an ErrorResponse to fail with its code and message, and any other
 * result to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class NotificationsMarkAsViewed extends APIRequest {
    Callback callback;

    public NotificationsMarkAsViewed() {
        super("notifications.markAsViewed");
    }

    @Override
    public Object parse(JSONObject json) {
        return true;
    }

    @Override
    public void invokeCallback(Object result) {
        if (callback != null) {
            if (result instanceof ErrorResponse) {
                ErrorResponse er = (ErrorResponse) result;
                callback.fail(er.errorCode, er.errorMessage);
            } else {
                callback.success();
            }
        }
    }

    /**
     * Sets callback for this request.
     */
    public APIRequest setCallback(Callback cb) {
        // Returns this so calls can be chained. If no callback is ever set, invokeCallback does
        // nothing.
        callback = cb;
        return this;
    }

    public static interface Callback {
        void success();

        void fail(int ecode, String emsg);
    }
}
