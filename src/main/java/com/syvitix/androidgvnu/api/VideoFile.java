/*
 * Holds one video's data, filled from an API JSON object, from a Parcel, or left empty by the
 * no-arg constructor. The Parcel constructor and writeToParcel must keep exactly the same field
 * order and types. writeToStream writes only the ids, counts and the first five text fields, so
 * the file URLs, owner fields and repeat are not in that form.
 */
package com.syvitix.androidgvnu.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.androidgvnu.Log;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * A video: its owner and id, title, length in seconds and number of views; the files of its
 * qualities (240 also takes a ".flv"), or else an external page and its embedded player.
 */
public class VideoFile implements Parcelable {
	public int oid, vid, duration, views;
	public String title;
	public String descr, urlThumb, urlBigThumb, accessKey;
	/**
	 * When it was added, unix time.
	 */
	public int date;
	public String url240, url360, url480, url720, urlExternal, urlEmbed;
	/**
	 * The owner, when the list that gave the video named it.
	 */
	public String ownerName, ownerPhoto;
	/**
	 * Plays in a loop.
	 */
	public boolean repeat;

	public VideoFile() {
	}

	public VideoFile(JSONObject o) {
		try {
			// getInt and getString throw when owner_id, id or title is missing. The catch below
			// logs it, and every field after the failing one stays at its default, so the object
			// is built only partly filled.
			oid = o.getInt("owner_id");
			vid = o.getInt("id");
			title = o.getString("title");
			duration = o.optInt("duration");
			views = o.optInt("views");
			date = o.optInt("date");
			urlThumb = o.optString("photo_130", null);
			// The big thumbnail falls back to the small one, so a reply with only photo_130 puts
			// the same URL in both.
			urlBigThumb = o.optString("photo_320", urlThumb);
			accessKey = o.optString("access_key", null);
			JSONObject files = o.optJSONObject("files");
			if (files != null) {
				// When there is no mp4_240, the flv_320 file stands in for the lowest quality, and
				// the field is null if neither exists.
				url240 = files.optString("mp4_240", files.optString("flv_320", null));
				url360 = files.optString("mp4_360", null);
				url480 = files.optString("mp4_480", null);
				url720 = files.optString("mp4_720", null);
				// Without a "files" object, all five file URLs stay null and only the embedded
				// player URL below can be set.
				urlExternal = files.optString("external", null);
			}
			urlEmbed = o.optString("player", null);
			repeat = o.optInt("repeat") == 1;
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	/**
	 * Fields are read in the same order writeToParcel writes them.
	 */
	public VideoFile(Parcel in) {
		// Five ints are read first, then thirteen strings, then repeat, the same order
		// writeToParcel uses. A mismatch would shift every later field.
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
		url240 = in.readString();
		url360 = in.readString();
		url480 = in.readString();
		url720 = in.readString();
		urlExternal = in.readString();
		urlEmbed = in.readString();
		ownerName = in.readString();
		ownerPhoto = in.readString();
		// repeat travels as an int, 1 for true, because that is how writeToParcel writes it.
		repeat = in.readInt() == 1;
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
		// These eight strings follow accessKey in the same order the Parcel constructor reads
		// them.
		for (String s : new String[] { url240, url360, url480, url720, urlExternal, urlEmbed, ownerName, ownerPhoto })
			dest.writeString(s);
		dest.writeInt(repeat ? 1 : 0);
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

	/**
	 * Parcelable needs this static CREATOR to rebuild objects; it delegates to the Parcel
	 * constructor.
	 */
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
