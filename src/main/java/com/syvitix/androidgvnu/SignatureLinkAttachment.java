/*
 * Draws the signature as one text row in a list and, on tap, pulls the user id out of the link to
 * open ProfileFragment. It writes itself to a data stream and is rebuilt from a parcel.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The signature under a group's post: a link to the profile of the user who wrote it ("id5") with
 * the text "- name". A tap opens that profile.
 */
public class SignatureLinkAttachment extends LinkAttachment {
	public SignatureLinkAttachment(String url, String title, String description) {
		super(url, title, description);
	}

	@Override
	public View getViewForList(final Context context, View reuse) {
		// Only a view tagged "signature" is reused; any other gets a new one.
		View v = reuse != null && "signature".equals(reuse.getTag()) ? reuse : getReusableView(context, "signature");
		((TextView) v).setText(title);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle args = new Bundle();
				// Keeps the digits after the last "id" at the end of the link: a link ending in
				// "id5" gives 5.
				args.putInt("id", Integer.parseInt(url.replaceAll(".*id(\\d+)$", "$1")));
				Navigate.to("ProfileFragment", args, (android.app.Activity) context);
			}
		});
		return v;
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// Leading kind marker for the stream: 10 here, 9 in StickerAttachment.
		os.writeInt(10);
		for (String s : new String[] { url, title, description })
			os.writeUTF(s != null ? s : "");
	}

	public static final Parcelable.Creator<SignatureLinkAttachment> CREATOR = new Parcelable.Creator<SignatureLinkAttachment>() {
		@Override
		public SignatureLinkAttachment createFromParcel(Parcel in) {
			return new SignatureLinkAttachment(in.readString(), in.readString(), in.readString());
		}

		@Override
		public SignatureLinkAttachment[] newArray(int size) {
			return new SignatureLinkAttachment[size];
		}
	};
}
