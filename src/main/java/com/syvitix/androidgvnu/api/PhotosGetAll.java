/*
 * Fetches one page of an owner's photos with photos.getAll and hands the total count plus that
 * page's Photo objects to a Callback. The constructor always asks for extended data and photo
 * sizes. parse packs the count and a Vector into a two-element Object array, and invokeCallback
 * unpacks it in the same order, turning a null result into fail(-2, "").
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosGetAll extends APIRequest {

    public PhotosGetAll(int oid, int offset, int count) {
        super("photos.getAll");
        param("owner_id", oid).param("offset", offset).param("count", count).param("extended", 1);
        param("photo_sizes", 1);
    }

    public interface Callback {
        public abstract void success(int count, Vector<Photo> photos);
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        try {
            JSONArray arr = APIUtils.unwrapArray(resp, "response").array;
            Vector<Photo> result = new Vector<Photo>();
            // Each array element becomes a Photo; an exception from any of them, including from
            // the Photo constructor, abandons the whole page and parse returns null.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jp = arr.getJSONObject(i);
                Photo p = new Photo(jp);
                result.add(p);
            }
            // Slot 0 holds the count and slot 1 the photos; invokeCallback casts them back in this
            // order, so both sides must change together.
            return new Object[]{APIUtils.unwrapArray(resp, "response").count, result};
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
                Object[] r = (Object[])result;
                callback.success((Integer)r[0], (Vector<Photo>)r[1]);
            }
        }
    }

}
