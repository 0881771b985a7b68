/*
 * Holds a reposted item's author and ids, shows it as a row with the repost icon, and writes it to
 * a cache stream and to a Parcel.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A post that a post or a message passes on: its author's name and photo, its owner, time, id and
 * type (0 a wall post, 1 a photo, 2 a video). Its row shows the author and the time.
 */
public class RepostAttachment extends Attachment {
	public String name, photo;
	public int ownerID, time, postID, type;

	@Override
	public View getViewForList(Context context, View reuse) {
		// The row's second line is the time as a relative date from Global.langDateRelative.
		return getCommonView(context, reuse, R.drawable.ic_attach_repost, name, Global.langDateRelative(time, context.getResources()));
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// 11 marks the attachment type in the stream. A null name or photo is written as an empty
		// string, since writeUTF can't take null.
		os.writeInt(11);
		os.writeUTF(name != null ? name : "");
		os.writeUTF(photo != null ? photo : "");
		os.writeInt(ownerID);
		os.writeInt(time);
		os.writeInt(postID);
		os.writeInt(type);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match createFromParcel field for field, and name and photo may come
		// back null.
		dest.writeString(name);
		dest.writeString(photo);
		dest.writeInt(ownerID);
		dest.writeInt(time);
		dest.writeInt(postID);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<RepostAttachment> CREATOR = new Parcelable.Creator<RepostAttachment>() {
		@Override
		public RepostAttachment createFromParcel(Parcel in) {
			RepostAttachment r = new RepostAttachment();
			r.name = in.readString();
			r.photo = in.readString();
			r.ownerID = in.readInt();
			r.time = in.readInt();
			r.postID = in.readInt();
			r.type = in.readInt();
			return r;
		}

		@Override
		public RepostAttachment[] newArray(int size) {
			return new RepostAttachment[size];
		}
	};
}
