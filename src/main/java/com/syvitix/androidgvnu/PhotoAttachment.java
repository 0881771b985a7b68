/*
 * Holds a photo attachment's images and ids, lays it out as a thumbnail, and saves it to a cache
 * stream and to a Parcel. The ratio and size getters read the widest image, while getThumbURL and
 * getViewLayoutParams use the size that setViewSize stores, so they depend on it having been
 * called first. The stream and the Parcel both write the images first, then the fields in one
 * fixed order that the readers must follow.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.syvitix.androidgvnu.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A photo in a post or a message: its images (one per size letter), owner, id, album, caption,
 * who added it and when. As a thumbnail it takes the size ZhukovLayout gives it, and shows the
 * smallest image that is at least that wide.
 */
public class PhotoAttachment extends Attachment implements ThumbAttachment, ImageAttachment {
	public static class Image {
		public char type;
		public String url;
		public int width, height;

		public Image(char type, String url, int width, int height) {
			this.type = type;
			this.url = url;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * A thumbnail's view: its size is set by its layout params; a new image fades in, unless
	 * dontAnimate follows.
	 */
	public static class FixedSizeImageView extends ImageView {
		public FixedSizeImageView(Context context) {
			super(context);
			// Only the code-built view crops to fill; the one built from XML attributes keeps
			// whatever scale type those give.
			setScaleType(ScaleType.CENTER_CROP);
		}

		public FixedSizeImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setImageBitmap(Bitmap bmp) {
			super.setImageBitmap(bmp);
			// A null bitmap clears the view without a fade, which is how getViewForList and
			// clearImage reset it.
			if (bmp != null) {
				AlphaAnimation a = new AlphaAnimation(0, 1);
				a.setDuration(200);
				startAnimation(a);
			}
		}

		public void dontAnimate() {
			clearAnimation();
		}
	}

	public Image[] images;
	public int oid, pid, aid, userID, date, postID;
	public String descr, accessKey;
	/**
	 * Set by setViewSize; both are 0 before it is called.
	 */
	private int displayW, displayH;
	private boolean paddingAfter, breakAfter, floating;

	public PhotoAttachment(Image[] images, int oid, int pid, int aid, String descr, int userID, int date, String accessKey, int postID) {
		this.images = images;
		this.oid = oid;
		this.pid = pid;
		this.aid = aid;
		this.descr = descr;
		this.userID = userID;
		this.date = date;
		this.accessKey = accessKey;
		this.postID = postID;
	}

	private Image getLargest() {
		// The widest image wins, and of two equal widths the first one does. An empty array gives
		// null, which the callers below turn into 0, a ratio of 1 or a null URL.
		Image r = null;
		for (Image im : images)
			if (r == null || im.width > r.width)
				r = im;
		return r;
	}

	@Override
	public float getRatio() {
		Image im = getLargest();
		// For example, a largest image of 807x538 gives about 1.5. A missing image or a zero side
		// gives 1, so there is no division by zero.
		return im == null || im.width == 0 || im.height == 0 ? 1 : (float) im.width / im.height;
	}

	@Override
	public void setViewSize(float w, float h, boolean newLine, boolean abs) {
		// Rounded to whole pixels, so 120.6 becomes 121.
		displayW = Math.round(w);
		displayH = Math.round(h);
		breakAfter = newLine;
		floating = abs;
	}

	@Override
	public void setPaddingAfter(boolean paddingAfter) {
		this.paddingAfter = paddingAfter;
	}

	@Override
	public int getWidth() {
		Image im = getLargest();
		return im == null ? 0 : im.width;
	}

	@Override
	public int getHeight() {
		Image im = getLargest();
		return im == null ? 0 : im.height;
	}

	/**
	 * The width of the image of that size letter; of the largest when there is none.
	 */
	@Override
	public int getWidth(char size) {
		// With no image of that letter, the widest image's width is returned instead; for example,
		// asking for a letter the photo lacks gives getWidth().
		for (Image im : images)
			if (im.type == size)
				return im.width;
		return getWidth();
	}

	@Override
	public String getThumbURL() {
		Image r = null;
		// Picks the narrowest image at least displayW wide. With widths 130, 604 and 807, a
		// displayW of 300 gives the 604 one, while 1000 finds none and falls back to the 807 one.
		// Before setViewSize, displayW is 0, so the narrowest image of all is taken.
		for (Image im : images)
			if (im.width >= displayW && (r == null || im.width < r.width))
				r = im;
		if (r == null)
			r = getLargest();
		return r == null ? null : r.url;
	}

	@Override
	public String getImageURL() {
		return getThumbURL();
	}

	@Override
	public void setImage(View view, Bitmap img, boolean fromCache) {
		((ImageView) view).setImageBitmap(img);
	}

	@Override
	public void clearImage(View view) {
		((ImageView) view).setImageBitmap(null);
	}

	@Override
	public View getViewForList(Context context, View reuse) {
		// A recycled view is reused only if it is a FixedSizeImageView; anything else goes to
		// getReusableView with the "photo" key.
		ImageView iv = reuse instanceof FixedSizeImageView ? (ImageView) reuse : (ImageView) getReusableView(context, "photo");
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Clears the previous row's bitmap, so it isn't shown before this photo's image arrives.
		iv.setImageBitmap(null);
		iv.setLayoutParams(getViewLayoutParams());
		return iv;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams() {
		// The second value is 10 scaled units instead of 2 when paddingAfter is set. Width and
		// height come from setViewSize, not from the image's own size.
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(Global.scale(2), Global.scale(paddingAfter ? 10 : 2));
		lp.breakAfter = breakAfter;
		lp.floating = floating;
		lp.width = displayW;
		lp.height = displayH;
		return lp;
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// The leading 1 marks the attachment type for the reader. Null descr and accessKey are
		// written as empty strings, since writeUTF can't take null.
		os.writeInt(1);
		writeImages(os);
		os.writeInt(oid);
		os.writeInt(pid);
		os.writeInt(aid);
		os.writeUTF(descr != null ? descr : "");
		os.writeInt(userID);
		os.writeInt(date);
		os.writeUTF(accessKey != null ? accessKey : "");
		os.writeInt(postID);
	}

	@Override
	public String toString() {
		// The media id: for example, oid 5 and pid 77 give "photo5_77".
		return "photo" + oid + "_" + pid;
	}

	/**
	 * The images, for a cache stream (and an album's), as Attachment.deserialize reads them.
	 */
	void writeImages(DataOutputStream os) throws IOException {
		os.writeInt(images.length);
		for (Image im : images) {
			os.writeChar(im.type);
			os.writeUTF(im.url);
			os.writeInt(im.width);
			os.writeInt(im.height);
		}
	}

	void writeImages(Parcel dest) {
		dest.writeInt(images.length);
		for (Image im : images) {
			// type is written as an int and cast back to char in readImages, and the four fields
			// per image must stay in this order.
			dest.writeInt(im.type);
			dest.writeString(im.url);
			dest.writeInt(im.width);
			dest.writeInt(im.height);
		}
	}

	static Image[] readImages(Parcel in) {
		Image[] images = new Image[in.readInt()];
		for (int i = 0; i < images.length; i++)
			images[i] = new Image((char) in.readInt(), in.readString(), in.readInt(), in.readInt());
		return images;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Images come first, then the fields in the exact order createFromParcel passes them to
		// the constructor.
		writeImages(dest);
		dest.writeInt(oid);
		dest.writeInt(pid);
		dest.writeInt(aid);
		dest.writeString(descr);
		dest.writeInt(userID);
		dest.writeInt(date);
		dest.writeString(accessKey);
		dest.writeInt(postID);
	}

	public static final Parcelable.Creator<PhotoAttachment> CREATOR = new Parcelable.Creator<PhotoAttachment>() {
		@Override
		public PhotoAttachment createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so each read takes the next value in the
			// order writeToParcel wrote it; descr and accessKey may come back null.
			return new PhotoAttachment(readImages(in), in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readString(), in.readInt());
		}

		@Override
		public PhotoAttachment[] newArray(int size) {
			return new PhotoAttachment[size];
		}
	};
}
