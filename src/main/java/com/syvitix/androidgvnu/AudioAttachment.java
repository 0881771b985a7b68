/*
 * An audio file attached to a post. Its list view is an AudioAttachView filled from this object,
 * including the playlist and position that the caller sets. serialize writes tag 3 and the five
 * core fields for Attachment.deserialize. The parcel carries only those five fields, so an
 * unparcelled copy has no referer or playlist and its playlistPos is 0.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An audio file in a post; its view plays it, as part of the playlist of the post's audio files.
 */
public class AudioAttachment extends Attachment {
	/**
	 * aid is the file's id and oid its owner's id; duration is in seconds, which the view formats
	 * as minutes and seconds.
	 */
	public int aid, oid, duration;
	public String artist, title;
	/**
	 * Where it is played from, for the player's statistics.
	 */
	public String referer;
	/**
	 * Set by whoever builds the post's view; the view plays playlist[playlistPos] and what follows
	 * it.
	 */
	public AudioFile[] playlist;
	public int playlistPos;

	public AudioAttachment(int aid, int oid, String artist, String title, int duration) {
		this.aid = aid;
		this.oid = oid;
		this.artist = artist;
		this.title = title;
		this.duration = duration;
	}

	@Override
	public View getViewForList(Context context, View reuse) {
		// Any AudioAttachView is reused as it is; otherwise an "audio" view comes from the shared
		// pool.
		AudioAttachView v = (AudioAttachView) (reuse instanceof AudioAttachView ? reuse : getReusableView(context, "audio"));
		v.setData(this);
		return v;
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// Tag 3, then aid, oid, artist, title and duration, the order in which deserialize reads
		// them.
		os.writeInt(3);
		os.writeInt(aid);
		os.writeInt(oid);
		// Null text is written as an empty string, because writeUTF does not accept null.
		os.writeUTF(artist != null ? artist : "");
		os.writeUTF(title != null ? title : "");
		os.writeInt(duration);
	}

	@Override
	public String toString() {
		// For example, oid 4 and aid 1 give "audio4_1".
		return "audio" + oid + "_" + aid;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match CREATOR's reads.
		dest.writeInt(aid);
		dest.writeInt(oid);
		dest.writeString(artist);
		dest.writeString(title);
		dest.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioAttachment> CREATOR = new Parcelable.Creator<AudioAttachment>() {
		@Override
		public AudioAttachment createFromParcel(Parcel in) {
			return new AudioAttachment(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readInt());
		}

		@Override
		public AudioAttachment[] newArray(int size) {
			return new AudioAttachment[size];
		}
	};
}
