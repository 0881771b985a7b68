/*
 * An audio track as the player and the playlists use it. It can be built from an attachment, an
 * API object or a parcel, and it is sent between components as a Parcelable. Two files count as
 * equal when their owner and id are equal. equalsAdded recognises a copy that took new ids when it
 * was added to the user's own list, by comparing the copy's old ids with this file's ids.
 */
package com.syvitix.androidgvnu;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * An audio file: its owner and id, artist, title, length in seconds, URL (null until it is known),
 * and the album of the user's list it is in. After it is added to the user's own list it takes
 * new ids, and keeps the ones it had in oldOid and oldAid.
 */
public class AudioFile implements Parcelable {
	public int oid, aid, oldOid, oldAid;
	public String url, artist, title;
	public int duration;
	public int playlistID;
	/**
	 * Its URL was fetched again after it failed.
	 */
	public boolean retried;

	public AudioFile(int aid, int oid, String artist, String title, int duration, String url) {
		this.aid = aid;
		this.oid = oid;
		// A null artist or title becomes an empty string, so display code needs no null checks.
		this.artist = artist != null ? artist : "";
		this.title = title != null ? title : "";
		this.duration = duration;
		this.url = url;
	}

	public AudioFile(AudioAttachment att) {
		// An attachment has no URL, so url stays null until it is fetched.
		this(att.aid, att.oid, att.artist, att.title, att.duration, null);
	}

	/**
	 * An audio object of the API: id, owner_id, artist, title, duration, url, album_id.
	 */
	public AudioFile(JSONObject o) {
		// url is null when the object has no "url" key; missing numbers become 0.
		this(o.optInt("id"), o.optInt("owner_id"), o.optString("artist"), o.optString("title"), o.optInt("duration"), o.optString("url", null));
		playlistID = o.optInt("album_id");
	}

	public AudioFile(Parcel in) {
		// The read order must match writeToParcel: aid, oid, artist, title, duration, url, then
		// the old ids and playlistID.
		this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readInt(), in.readString());
		oldOid = in.readInt();
		oldAid = in.readInt();
		playlistID = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(aid);
		dest.writeInt(oid);
		dest.writeString(artist);
		dest.writeString(title);
		dest.writeInt(duration);
		dest.writeString(url);
		dest.writeInt(oldOid);
		dest.writeInt(oldAid);
		dest.writeInt(playlistID);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AudioFile> CREATOR = new Parcelable.Creator<AudioFile>() {
		@Override
		public AudioFile createFromParcel(Parcel in) {
			return new AudioFile(in);
		}

		@Override
		public AudioFile[] newArray(int size) {
			return new AudioFile[size];
		}
	};

	/**
	 * The same file: the same owner and id.
	 */
	@Override
	public boolean equals(Object o) {
		// Only owner and id are compared; URL, text and old ids are ignored.
		return o instanceof AudioFile && ((AudioFile) o).oid == oid && ((AudioFile) o).aid == aid;
	}

	@Override
	public int hashCode() {
		// Consistent with equals; for example, oid 2 and aid 3 give 65.
		return oid * 31 + aid;
	}

	/**
	 * The other is this file after it was added to the user's list (it had this one's ids).
	 */
	public boolean equalsAdded(AudioFile other) {
		return other != null && other.oldOid == oid && other.oldAid == aid;
	}

	@Override
	public String toString() {
		return "audio" + oid + "_" + aid + " " + artist + " - " + title;
	}
}
