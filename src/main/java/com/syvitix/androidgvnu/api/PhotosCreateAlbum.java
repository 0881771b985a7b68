/*
 * Builds a photos.createAlbum request from a title, description, privacy and optional group, and
 * turns the response object into a PhotoAlbum for the callback. Errors reach the callback's fail
 * method as the code and message from ErrorResponse.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

public class PhotosCreateAlbum extends APIRequest {
    Callback callback;

    public PhotosCreateAlbum(String title, String descr, int privacy, int gid) {
        super("photos.createAlbum");
        param("title", title).param("description", descr).param("privacy", privacy);
        // A gid of 0 means no group. Otherwise the id is sent as a positive number, so -15 and 15
        // both send group_id 15.
        if (gid != 0)
            param("group_id", Math.abs(gid));
    }

    @Override
    public Object parse(JSONObject json) {
        PhotoAlbum album = null;
        try {
            JSONObject ja = json.getJSONObject("response");
            album = new PhotoAlbum(ja);
        } catch (Exception x) {
            Log.w("vk", x);
        }
        return album;
    }

    @Override
    public void invokeCallback(Object result) {
        if (callback != null) {
            if (result instanceof ErrorResponse) {
                ErrorResponse er = (ErrorResponse) result;
                callback.fail(er.errorCode, er.errorMessage);
            } else {
                callback.success((PhotoAlbum) result);
            }
        }
    }

    /**
     * Sets callback for this request.
     */
    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }

    public static interface Callback {
        void success(PhotoAlbum album);

        void fail(int ecode, String emsg);
    }
}
