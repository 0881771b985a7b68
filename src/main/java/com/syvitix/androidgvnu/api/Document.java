/*
 * Holds one document's id, owner, size, url, title, extension and thumbnail, built either from an
 * API JSON object or from a Parcel. writeToParcel and the Parcel constructor must use the same
 * field order so that CREATOR can rebuild Documents passed between Android components.
 */
package com.syvitix.androidgvnu.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKApplication;

import org.json.JSONObject;

public class Document implements Parcelable {
	public int did, oid, size;
	public String url, title, ext, thumb;

	public Document() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: three ints, then four strings; changing one
	 * side alone misaligns every later field.
	 */
	public Document(Parcel s) {
		did = s.readInt();
		oid = s.readInt();
		size = s.readInt();
		url = s.readString();
		title = s.readString();
		ext = s.readString();
		thumb = s.readString();
	}

	public Document(JSONObject j) {
		try {
			// Prefers "id", falls back to "did", and ends at 0 if neither key exists.
			did = j.optInt("id", j.optInt("did"));
			oid = j.getInt("owner_id");
			title = j.getString("title");
			size = j.getInt("size");
			ext = j.getString("ext");
			url = j.getString("url");
			// Thumbnail falls back from "photo_130" to "thumb" to an empty string.
			thumb = j.optString("photo_130", j.optString("thumb", ""));
			// A gift entry shows its url as the thumbnail, clears url and replaces the title with
			// a localized string resource.
			if (j.has("gift")) {
				thumb = url;
				url = null;
				title = VKApplication.context.getResources().getString(
						R.string.gift);
			}
		} catch (Exception x) {
			// A failure partway keeps fields set before it and leaves the rest at defaults; the
			// object is still constructed.
			Log.w("vk", "Error parsing doc", x);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
		@Override
		public Document createFromParcel(Parcel in) {
			return new Document(in);
		}

		@Override
		public Document[] newArray(int size) {
			return new Document[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(did);
		dest.writeInt(oid);
		dest.writeInt(size);
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(ext);
		dest.writeString(thumb);
	}
}
