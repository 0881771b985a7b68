package com.syvitix.androidgvnu.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.androidgvnu.Log;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * A video: its owner and id, title, length in seconds and number of views.
 */
public class VideoFile implements Parcelable {
	public int oid, vid, duration, views;
	public String title;
	public String descr, urlThumb, urlBigThumb, accessKey;
	/**
	 * When it was added, unix time.
	 */
	public int date;

	public VideoFile() {
	}

	public VideoFile(JSONObject o) {
		try {
			oid = o.getInt("owner_id");
			vid = o.getInt("id");
			title = o.getString("title");
			duration = o.optInt("duration");
			views = o.optInt("views");
			date = o.optInt("date");
			urlThumb = o.optString("photo_130", null);
			urlBigThumb = o.optString("photo_320", urlThumb);
			accessKey = o.optString("access_key", null);
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	/**
	 * Fields are read in the same order writeToParcel writes them.
	 */
	public VideoFile(Parcel in) {
		oid = in.readInt();
		vid = in.readInt();
		duration = in.readInt();
		views = in.readInt();
		date = in.readInt();
		title = in.readString();
		descr = in.readString();
		urlThumb = in.readString();
		urlBigThumb = in.readString();
		accessKey = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(oid);
		dest.writeInt(vid);
		dest.writeInt(duration);
		dest.writeInt(views);
		dest.writeInt(date);
		dest.writeString(title);
		dest.writeString(descr);
		dest.writeString(urlThumb);
		dest.writeString(urlBigThumb);
		dest.writeString(accessKey);
	}

	/**
	 * The same fields for a cache file; a null string is written as "".
	 */
	public void writeToStream(DataOutputStream os) throws IOException {
		os.writeInt(oid);
		os.writeInt(vid);
		os.writeInt(duration);
		os.writeInt(views);
		os.writeInt(date);
		for (String s : new String[] { title, descr, urlThumb, urlBigThumb, accessKey })
			os.writeUTF(s != null ? s : "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<VideoFile> CREATOR = new Parcelable.Creator<VideoFile>() {
		@Override
		public VideoFile createFromParcel(Parcel in) {
			return new VideoFile(in);
		}

		@Override
		public VideoFile[] newArray(int size) {
			return new VideoFile[size];
		}
	};
}
