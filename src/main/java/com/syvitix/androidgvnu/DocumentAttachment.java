/*
 * Wraps a Document as an attachment that can be shown in a list, written to a stream and passed in
 * a Parcel. With a non-empty thumb, getViewForList uses the "doc_thumb" row and leaves the picture
 * to the ImageAttachment calls (getImageURL, then setImage or clearImage). Without a thumb, it
 * shows the common row with the extension.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.Document;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A document in a post or a message; its row shows the title and the file's type. A document with
 * a thumbnail (an image) shows it over its title.
 */
public class DocumentAttachment extends Attachment implements ImageAttachment {
	public int oid, did, size;
	public String thumb, title, url;
	private String ext;

	public DocumentAttachment(Document doc) {
		oid = doc.oid;
		did = doc.did;
		size = doc.size;
		thumb = doc.thumb;
		title = doc.title;
		url = doc.url;
		ext = doc.ext;
	}

	@Override
	public View getViewForList(Context context, View reuse) {
		if (getImageURL() != null) {
			// A recycled view is kept only when it was made as a "doc_thumb" row; any other view
			// is replaced by one from getReusableView.
			View v = reuse != null && "doc_thumb".equals(reuse.getTag()) ? reuse : getReusableView(context, "doc_thumb");
			((TextView) v.findViewById(R.id.attach_title)).setText(title);
			// Clears the picture so that a reused row never shows another document's image before
			// setImage brings this one.
			clearImage(v);
			return v;
		}
		// The extension is upper-cased for display, so "pdf" shows as "PDF"; a null extension
		// shows nothing.
		return getCommonView(context, reuse, R.drawable.ic_attach_doc, title, ext != null ? ext.toUpperCase() : "");
	}

	@Override
	public String getImageURL() {
		// An empty thumb counts as none, so such a document gets the plain row.
		return thumb != null && thumb.length() > 0 ? thumb : null;
	}

	@Override
	public void setImage(View v, Bitmap bmp, boolean newImage) {
		((ImageView) v.findViewById(R.id.attach_doc_image)).setImageBitmap(bmp);
	}

	@Override
	public void clearImage(View v) {
		((ImageView) v.findViewById(R.id.attach_doc_image)).setImageBitmap(null);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		os.writeInt(5);
		os.writeInt(oid);
		os.writeInt(did);
		os.writeInt(size);
		// writeUTF can't take null, so null strings are written as empty ones; getImageURL treats
		// an empty thumb as absent either way.
		for (String s : new String[] { thumb, title, url, ext })
			os.writeUTF(s != null ? s : "");
	}

	@Override
	public String toString() {
		// For example, oid -3 and did 2 give "doc-3_2".
		return "doc" + oid + "_" + did;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes must match the reads in CREATOR.
		dest.writeInt(oid);
		dest.writeInt(did);
		dest.writeInt(size);
		dest.writeString(thumb);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(ext);
	}

	public static final Parcelable.Creator<DocumentAttachment> CREATOR = new Parcelable.Creator<DocumentAttachment>() {
		@Override
		public DocumentAttachment createFromParcel(Parcel in) {
			Document doc = new Document();
			doc.oid = in.readInt();
			doc.did = in.readInt();
			doc.size = in.readInt();
			doc.thumb = in.readString();
			doc.title = in.readString();
			doc.url = in.readString();
			doc.ext = in.readString();
			return new DocumentAttachment(doc);
		}

		@Override
		public DocumentAttachment[] newArray(int size) {
			return new DocumentAttachment[size];
		}
	};
}
