/*
 * Holds one photo album, built either from a JSON album object or from a Parcel, and writes itself
 * to a Parcel so it can pass between Android components. The JSON constructor maps the
 * privacy_view object to one of the PRIVACY_ constants. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.syvitix.androidgvnu.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKApplication;

import org.json.JSONObject;

public class PhotoAlbum implements Parcelable {
    public int id, oid, updated, created, numPhotos;
    public String title, descr;
    public String thumbURL;
    public boolean canUpload;
    public int privacy;
    public static final int PRIVACY_ME = 3, PRIVACY_FRIENDS = 1, PRIVACY_XFRIENDS = 2, PRIVACY_ALL = 0, PRIVACY_UNKNOWN = -1, PRIVACY_EXTENDED=4;

    public PhotoAlbum() {
    }

    /**
     * A missing required key (title, id, owner_id, size) stops parsing at that point. The
     * exception is logged and the fields not yet set keep their defaults, so a partly filled album
     * comes back instead of an error.
     */
    public PhotoAlbum(JSONObject ja) {
        try {
            created = ja.optInt("created");
            updated = ja.optInt("updated");
            title = ja.getString("title");
            // An empty title is replaced by the localized unnamed-album string, which needs
            // VKApplication.context to be set.
            if (title.length() == 0)
                title = VKApplication.context.getResources().getString(R.string.album_unnamed);
            descr = ja.optString("description", "");
            id = ja.getInt("id");
            oid = ja.getInt("owner_id");
            numPhotos = ja.getInt("size");
            JSONObject jpriv = ja.optJSONObject("privacy_view");
            // Without privacy_view, privacy stays 0, which is the same value as PRIVACY_ALL.
            if (jpriv != null) {
                // Any list or user exception makes the setting extended whatever its type; for
                // example, type friends plus an except_users key gives PRIVACY_EXTENDED.
                if (jpriv.has("lists") || jpriv.has("except_lists") || jpriv.has("users") || jpriv.has("except_users"))
                    privacy = PRIVACY_EXTENDED;
                else {
                    String type = jpriv.getString("type");
                    if ("all".equals(type))
                        privacy = PRIVACY_ALL;
                    else if ("nobody".equals(type))
                        privacy = PRIVACY_ME;
                    else if ("friends".equals(type))
                        privacy = PRIVACY_FRIENDS;
                    else if ("friends_of_friends".equals(type))
                        privacy = PRIVACY_XFRIENDS;
                    else
                        privacy = PRIVACY_UNKNOWN;
                }
            }
            thumbURL = ja.optString("thumb_src");
        } catch (Exception x) {
            Log.w("vk", "Error parsing photo album", x);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(oid);
        dest.writeInt(updated);
        dest.writeInt(created);
        dest.writeInt(numPhotos);
        dest.writeString(title);
        dest.writeString(descr);
        dest.writeInt(privacy);
        dest.writeString(thumbURL);
        // canUpload is written as an int, 1 for true, and the Parcel constructor reads it back by
        // comparing with 1.
        dest.writeInt(canUpload ? 1 : 0);
    }

    public PhotoAlbum(Parcel in) {
        id = in.readInt();
        oid = in.readInt();
        updated = in.readInt();
        created = in.readInt();
        numPhotos = in.readInt();
        title = in.readString();
        descr = in.readString();
        privacy = in.readInt();
        thumbURL = in.readString();
        canUpload = in.readInt() == 1;
    }

    public static final Parcelable.Creator<PhotoAlbum> CREATOR = new Parcelable.Creator<PhotoAlbum>() {
        @Override
        public PhotoAlbum createFromParcel(Parcel in) {
            return new PhotoAlbum(in);
        }

        @Override
        public PhotoAlbum[] newArray(int size) {
            return new PhotoAlbum[size];
        }
    };
}
