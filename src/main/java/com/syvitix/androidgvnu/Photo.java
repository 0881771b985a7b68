/*
 * Builds a photo with a list of sized images from an attachment, from a JSON object or from a
 * Parcel, and writes it back to a Parcel. getImage then picks one image by its size letter.
 * viewBounds and viewClipTop are set by callers and are not written to the Parcel.
 */
package com.syvitix.androidgvnu;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A photo with its sizes: one image per size letter ('s', 'm', 'x'...).
 */
public class Photo implements Parcelable {
	public static class Image {
		public char type;
		public String url;
		public int width, height;
	}

	public int id, albumID;
	private ArrayList<Image> images = new ArrayList<Image>();
	/**
	 * Where its thumbnail is on the screen, and how much of it the list hides at the top: the
	 * viewer opens from there.
	 */
	public Rect viewBounds;
	public int viewClipTop;

	/**
	 * Copies each image of the attachment into new Image objects of this class, keeping their
	 * order, so the two lists don't share image objects.
	 */
	public Photo(PhotoAttachment att) {
		id = att.pid;
		albumID = att.aid;
		for (PhotoAttachment.Image a : att.images) {
			Image im = new Image();
			im.type = a.type;
			im.url = a.url;
			im.width = a.width;
			im.height = a.height;
			images.add(im);
		}
	}

	/**
	 * "pid" and "sizes" are required, while "aid", "width" and "height" default to 0. If any read
	 * throws, the exception goes to Log.w and the photo keeps whatever id and images it had read
	 * by then.
	 */
	public Photo(JSONObject o) {
		try {
			id = o.getInt("pid");
			albumID = o.optInt("aid");
			JSONArray sizes = o.getJSONArray("sizes");
			for (int i = 0; i < sizes.length(); i++) {
				JSONObject s = sizes.getJSONObject(i);
				Image im = new Image();
				// Only the first character of "type" is kept; an empty string throws here and
				// stops the loop at that size.
				im.type = s.getString("type").charAt(0);
				im.url = s.getString("src");
				im.width = s.optInt("width");
				im.height = s.optInt("height");
				images.add(im);
			}
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	/**
	 * The image of that size, or null when the photo has none.
	 */
	public Image getImage(char size) {
		// If two images share a letter, the first one in the list wins.
		for (Image im : images)
			if (im.type == size)
				return im;
		return null;
	}

	/**
	 * For example, getImage('x', 'm') returns the 'x' image, or the 'm' one when there is no 'x',
	 * or null when neither exists.
	 */
	public Image getImage(char size, char fallback) {
		Image im = getImage(size);
		return im != null ? im : getImage(fallback);
	}

	public Photo(Parcel in) {
		id = in.readInt();
		albumID = in.readInt();
		// The count that writeToParcel wrote comes first, and then each image is read field by
		// field in its written order.
		for (int n = in.readInt(); n > 0; n--) {
			Image im = new Image();
			im.type = (char) in.readInt();
			im.url = in.readString();
			im.width = in.readInt();
			im.height = in.readInt();
			images.add(im);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(albumID);
		dest.writeInt(images.size());
		for (Image im : images) {
			// The size letter travels as an int and is cast back to char when read.
			dest.writeInt(im.type);
			dest.writeString(im.url);
			dest.writeInt(im.width);
			dest.writeInt(im.height);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		@Override
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};
}
