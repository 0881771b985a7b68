/*
 * Saves an album's title, description and privacy. The reply's content is not read, so any reply
 * that is not an error calls success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class PhotosEditAlbum extends APIRequest {

    /**
     * owner_id is sent only for a group's album (a negative oid); 0 leaves it out.
     */
    public PhotosEditAlbum(int aid, String title, String descr, int privacy, int oid) {
        super("photos.editAlbum");
        // All four values are sent every time, so the caller passes the unchanged ones too.
        param("album_id", aid).param("title", title).param("description", descr).param("privacy", privacy);
        if (oid != 0) param("owner_id", oid);
    }

    public interface Callback {
        public abstract void success();
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        // Any reply not turned into an ErrorResponse counts as done.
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
