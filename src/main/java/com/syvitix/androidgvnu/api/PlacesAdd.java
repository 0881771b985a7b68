/*
 * Creates a place via places.add from a title, an address and coordinates, and hands the new
 * place's id to a Callback. parse reads id from the response object; when that fails it returns
 * null, which invokeCallback turns into fail(-2, "").
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class PlacesAdd extends APIRequest {
    public PlacesAdd(String title, String address, double lat, double lon) {
        super("places.add");
        param("title", title);
        param("address", address);
        // Coordinates are sent as strings built by double concatenation, so 55.75 becomes "55.75"
        // while 0.0001 becomes "1.0E-4".
        param("latitude", lat + "");
        param("longitude", lon + "");
        param("type", 21);
    }

    public interface Callback {
        public abstract void success(int id);
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        try {
            return resp.getJSONObject("response").getInt("id");
        } catch (Exception x) {
        }
        return null;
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
            } else if (result == null) {
                callback.fail(-2, "");
            } else {
                callback.success((Integer)result);
            }
        }
    }

}
