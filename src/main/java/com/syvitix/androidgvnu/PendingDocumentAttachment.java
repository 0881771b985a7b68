/*
 * Carries a picked file's uri and its upload id through a Parcel, so the pair can pass in an
 * Intent or saved state and be rebuilt on the other side.
 */
package com.syvitix.androidgvnu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file chosen to become a document, before its upload: its uri, and the id its upload goes
 * under.
 */
public class PendingDocumentAttachment implements Parcelable {
	public String url;
	public int did;

	public PendingDocumentAttachment(String url, int did) {
		this.url = url;
		this.did = did;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeInt(did);
	}

	public static final Parcelable.Creator<PendingDocumentAttachment> CREATOR = new Parcelable.Creator<PendingDocumentAttachment>() {
		@Override
		public PendingDocumentAttachment createFromParcel(Parcel in) {
			return new PendingDocumentAttachment(in.readString(), in.readInt());
		}

		@Override
		public PendingDocumentAttachment[] newArray(int size) {
			return new PendingDocumentAttachment[size];
		}
	};
}
