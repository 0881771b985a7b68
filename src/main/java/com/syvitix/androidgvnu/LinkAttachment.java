/*
 * Holds a link's address, title and description and copies them two ways: a cache record written
 * by serialize, and a Parcel read back by CREATOR in the same field order. Its list row shows only
 * title and url.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A link in a post; its row shows the title and the address.
 */
public class LinkAttachment extends Attachment {
	public String url, title, description;

	public LinkAttachment(String url, String title, String description) {
		this.url = url;
		this.title = title;
		this.description = description;
	}

	@Override
	public View getViewForList(Context context, View reuse) {
		// The row has the link icon with title and url as its two texts, so description is never
		// shown in the list.
		return getCommonView(context, reuse, R.drawable.ic_attach_link, title, url);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// The int 6 goes ahead of the fields, then url, title and description in that order. A
		// null is written as the empty string, unlike NewsEntry.serialize, which marks null with a
		// NUL string.
		os.writeInt(6);
		for (String s : new String[] { url, title, description })
			os.writeUTF(s != null ? s : "");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order url, title, description must match createFromParcel.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
	}

	public static final Parcelable.Creator<LinkAttachment> CREATOR = new Parcelable.Creator<LinkAttachment>() {
		@Override
		public LinkAttachment createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three readString calls fill url,
			// title and description in the order writeToParcel wrote them.
			return new LinkAttachment(in.readString(), in.readString(), in.readString());
		}

		@Override
		public LinkAttachment[] newArray(int size) {
			return new LinkAttachment[size];
		}
	};
}
