/*
 * A photo album attachment that reuses the photo attachment's image handling for its cover. Its
 * list view is the shared "album" view with the title and a plural count of photos, and a tap
 * opens the photo list for the album's owner and id. serialize writes tag 8 and then the fields in
 * the order that Attachment.deserialize reads them back; the parcel form keeps the same order
 * without the tag.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A photo album in a post: its cover (the images of its thumbnail photo), title and number of
 * photos. A tap opens the album's photos.
 */
public class AlbumAttachment extends PhotoAttachment {
	public String title;
	public int numPhotos;

	public AlbumAttachment(Image[] images, int oid, int aid, String title, int numPhotos) {
		// The photo fields an album has no use for are passed as zeros and empty strings; only the
		// images, owner and album id matter here.
		super(images, oid, 0, aid, "", 0, 0, "", 0);
		this.title = title;
		this.numPhotos = numPhotos;
	}

	@Override
	public View getViewForList(final Context context, View reuse) {
		// A reused view is taken only when its tag shows it is an album view; otherwise one comes
		// from the shared pool.
		View v = reuse != null && "album".equals(reuse.getTag()) ? reuse : getReusableView(context, "album");
		((TextView) v.findViewById(R.id.attach_title)).setText(title);
		((TextView) v.findViewById(R.id.attach_subtitle)).setText(Global.langPlural(R.array.album_photos, numPhotos, context.getResources()));
		ImageView img = (ImageView) v.findViewById(R.id.attach_album_image);
		// The old cover is cleared so that a recycled view shows no other album's image until
		// setImage supplies this one.
		img.setImageBitmap(null);
		v.setLayoutParams(getViewLayoutParams());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle args = new Bundle();
				args.putInt("uid", oid);
				args.putInt("aid", aid);
				args.putString("title", title);
				// The cast requires the view's context to be an Activity.
				Navigate.to("PhotoListFragment", args, (android.app.Activity) context);
			}
		});
		return v;
	}

	@Override
	public void setImage(View view, Bitmap img, boolean fromCache) {
		((ImageView) view.findViewById(R.id.attach_album_image)).setImageBitmap(img);
	}

	@Override
	public void clearImage(View view) {
		((ImageView) view.findViewById(R.id.attach_album_image)).setImageBitmap(null);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// Tag 8 lets Attachment.deserialize read the images and then these four fields, in exactly
		// this order.
		os.writeInt(8);
		writeImages(os);
		os.writeInt(oid);
		os.writeInt(aid);
		// writeUTF does not accept null, so a missing title is written as an empty string.
		os.writeUTF(title != null ? title : "");
		os.writeInt(numPhotos);
	}

	@Override
	public String toString() {
		// For example, oid 5 and aid 2 give "album5_2".
		return "album" + oid + "_" + aid;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match CREATOR's reads: images, oid, aid, title, numPhotos.
		writeImages(dest);
		dest.writeInt(oid);
		dest.writeInt(aid);
		dest.writeString(title);
		dest.writeInt(numPhotos);
	}

	public static final Parcelable.Creator<AlbumAttachment> CREATOR = new Parcelable.Creator<AlbumAttachment>() {
		@Override
		public AlbumAttachment createFromParcel(Parcel in) {
			return new AlbumAttachment(readImages(in), in.readInt(), in.readInt(), in.readString(), in.readInt());
		}

		@Override
		public AlbumAttachment[] newArray(int size) {
			return new AlbumAttachment[size];
		}
	};
}
