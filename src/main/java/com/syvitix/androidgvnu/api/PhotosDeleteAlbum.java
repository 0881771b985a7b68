/*
 * Builds a photos.deleteAlbum request for an album, optionally scoped to a group, and reports the
 * outcome through a Callback. parse returns true whatever the body holds, so only an ErrorResponse
 * reaches fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class PhotosDeleteAlbum extends APIRequest {

    public PhotosDeleteAlbum(int aid, int gid) {
        super("photos.deleteAlbum");
        param("album_id", aid);
        // group_id is sent only for a positive gid; passing 0 or a negative value leaves the
        // parameter out entirely.
        if (gid > 0) param("group_id", gid);
    }

    public interface Callback {
        public abstract void success();
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        return true;
    }

    Callback callback;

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

    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }


}
