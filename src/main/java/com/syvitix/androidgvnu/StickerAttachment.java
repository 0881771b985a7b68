/*
 * Supplies the sticker's list view, its flow-layout size and the URL its image is fetched from,
 * then takes the loaded bitmap through setImage and clearImage. It writes itself to a data stream
 * and to a parcel, each in a fixed field order.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.syvitix.androidgvnu.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One sticker of a pack: its id, its size, and its images at 64, 128 and 256 px, each
 * "A|file://<local file>|<remote URL>" (a sticker in a post has the remote URLs alone). In a post
 * it shows its 128 px image, at most 128dp high.
 */
public class StickerAttachment extends Attachment implements ImageAttachment {
	public int id, width, height;
	public String[] images;

	@Override
	public View getViewForList(Context context, View reuse) {
		ImageView v = new ImageView(context);
		// FIT_START keeps the image at the top-left of its box.
		v.setScaleType(ImageView.ScaleType.FIT_START);
		v.setLayoutParams(getViewLayoutParams());
		return v;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams() {
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(0, Global.scale(2));
		lp.height = Global.scale(128);
		// Width keeps the sticker's shape at 128dp high: 256x128 gives 256dp wide, and a zero
		// height gives a 128dp square.
		lp.width = height > 0 ? lp.height * width / height : lp.height;
		lp.breakAfter = true;
		return lp;
	}

	@Override
	public String getImageURL() {
		// Takes the second entry, the 128 px image, or the only entry when there is just one.
		String s = images[Math.min(1, images.length - 1)];
		// The text after the last '|' is the remote URL; an entry with no '|' is used whole.
		return s.substring(s.lastIndexOf('|') + 1);
	}

	@Override
	public void setImage(View v, Bitmap bmp, boolean newImage) {
		((ImageView) v).setImageBitmap(bmp);
	}

	@Override
	public void clearImage(View v) {
		((ImageView) v).setImageBitmap(null);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// 9 marks a sticker in the stream. The image count comes before the strings so the reader
		// knows how many follow.
		os.writeInt(9);
		os.writeInt(id);
		os.writeInt(width);
		os.writeInt(height);
		os.writeInt(images.length);
		for (String s : images)
			os.writeUTF(s);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as createFromParcel reads.
		dest.writeInt(id);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeStringArray(images);
	}

	public static final Parcelable.Creator<StickerAttachment> CREATOR = new Parcelable.Creator<StickerAttachment>() {
		@Override
		public StickerAttachment createFromParcel(Parcel in) {
			StickerAttachment st = new StickerAttachment();
			st.id = in.readInt();
			st.width = in.readInt();
			st.height = in.readInt();
			st.images = in.createStringArray();
			return st;
		}

		@Override
		public StickerAttachment[] newArray(int size) {
			return new StickerAttachment[size];
		}
	};
}
