/*
 * Searches for places around a coordinate within a radius, optionally filtered by a query, and
 * delivers them to a Callback as GeoPlace objects. parse converts each element of the response
 * array, and invokeCallback passes any non-error result straight to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.GeoPlace;
import com.syvitix.androidgvnu.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesSearch extends APIRequest {
    public PlacesSearch(double lat, double lon, int radius, String q) {
        super("places.search");
        param("latitude", lat + "");
        param("longitude", lon + "");
        param("radius", radius);
        // A null or empty q leaves the q parameter out, so the search uses only position and
        // radius.
        if (q != null && q.length() > 0) {
            param("q", q);
        }
    }

    public interface Callback {
        public abstract void success(ArrayList<GeoPlace> places);
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        try {
            JSONArray arr = APIUtils.unwrapArray(resp, "response").array;
            ArrayList<GeoPlace> result = new ArrayList<GeoPlace>();
            for (int i = 0; i < arr.length(); i++) {
                GeoPlace p = new GeoPlace(arr.getJSONObject(i));
                result.add(p);
            }
            return result;
        } catch (Exception x) {
            Log.w("vk", x);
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
            } else {
                callback.success((ArrayList<GeoPlace>)result);
            }
        }
    }

}
