package com.syvitix.androidgvnu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A post: who wrote it (userID, its name and photo) on whose wall (ownerID), when (unix time),
 * its text, attachments and flags.
 */
public class NewsEntry implements Parcelable {
	public int postID, ownerID, userID, time, flags;
	public String text, userName, userPhotoURL;
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();

	public NewsEntry() {
	}

	/**
	 * Fields are read in the same order writeToParcel writes them.
	 */
	public NewsEntry(Parcel in) {
		postID = in.readInt();
		ownerID = in.readInt();
		userID = in.readInt();
		time = in.readInt();
		flags = in.readInt();
		text = in.readString();
		userName = in.readString();
		userPhotoURL = in.readString();
		for (int n = in.readInt(); n > 0; n--)
			attachments.add((Attachment) in.readParcelable(Attachment.class.getClassLoader()));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(postID);
		dest.writeInt(ownerID);
		dest.writeInt(userID);
		dest.writeInt(time);
		dest.writeInt(this.flags);
		dest.writeString(text);
		dest.writeString(userName);
		dest.writeString(userPhotoURL);
		dest.writeInt(attachments.size());
		for (Attachment att : attachments)
			dest.writeParcelable(att, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NewsEntry> CREATOR = new Parcelable.Creator<NewsEntry>() {
		@Override
		public NewsEntry createFromParcel(Parcel in) {
			return new NewsEntry(in);
		}

		@Override
		public NewsEntry[] newArray(int size) {
			return new NewsEntry[size];
		}
	};
}
