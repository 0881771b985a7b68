package com.syvitix.androidgvnu.mediapicker.entries;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.androidgvnu.mediapicker.providers.GalleryPickerProvider;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.LocalImageLoader;

import java.io.File;

/**
 * One image of the picker: a MediaStore image (by its id) or a file of its own ("temp": a shot, a
 * shared or a passed image, each with an id of its own below -1), with its selection, its loaded
 * bitmap and its style.
 */
public class ImageEntry implements Parcelable {
    /**
     * Counts down from -2, so temporary ids are -2, -3 and so on, kept apart from the non-negative
     * MediaStore ids.
     */
    private static int nextTempId = -2;

    private int imageId;
    private String path;
    private String passedPath;
    private boolean isTemp;
    private int orientation;
    private int bucketId = -1;
    private boolean checked;
    private BitmapEntry imageData;
    private StyleEntry style;
    private boolean useAlternateThumb;
    /**
     * The size of the screen-sized decode {width, height}, shared with the copies that the loader
     * decodes from.
     */
    private int[] cropSize = new int[2];

    /**
     * Synchronized so that two entries built at the same time never get the same id. The
     * post-decrement returns the current value and then lowers the counter.
     */
    private static synchronized int newTempId() {
        return nextTempId--;
    }

    /**
     * An image a caller passed by its path: its result stays that string until it is styled.
     */
    public ImageEntry(String path) {
        this.path = path;
        passedPath = path;
        isTemp = true;
        imageId = newTempId();
        // Orientation is not passed in; LocalImageLoader sets it from the file itself.
        LocalImageLoader.instance().setOrientationByPath(this, new File(GalleryPickerUtils.getFilePath(path)));
    }

    /**
     * A file of its own in the bucket (-1 when unknown).
     */
    public ImageEntry(int bucketId, String path, boolean isTemp, int orientation) {
        this.bucketId = bucketId;
        this.path = path;
        this.isTemp = isTemp;
        this.orientation = orientation;
        imageId = newTempId();
    }

    /**
     * A MediaStore image keeps its own id, is not temporary, and keeps bucket -1 until setBucketId
     * is called.
     */
    public ImageEntry(int imageId, String path, int orientation) {
        this.imageId = imageId;
        this.path = path;
        this.orientation = orientation;
    }

    /**
     * A copy to style apart: its own style, the same bitmap and decode size.
     */
    public ImageEntry(ImageEntry entry) {
        imageId = entry.imageId;
        path = entry.path;
        passedPath = entry.passedPath;
        isTemp = entry.isTemp;
        orientation = entry.orientation;
        bucketId = entry.bucketId;
        checked = entry.checked;
        imageData = entry.imageData;
        style = entry.style == null ? null : new StyleEntry(entry.style);
        useAlternateThumb = entry.useAlternateThumb;
        // The crop-size array is shared rather than copied, so setCropWidth on either entry
        // changes both.
        cropSize = entry.cropSize;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The bitmap isn't in the parcel,
     * and the crop size goes into this entry's own fresh array.
     */
    public ImageEntry(Parcel in) {
        imageId = in.readInt();
        path = in.readString();
        passedPath = in.readString();
        isTemp = in.readByte() == 1;
        orientation = in.readInt();
        bucketId = in.readInt();
        checked = in.readByte() == 1;
        cropSize[0] = in.readInt();
        cropSize[1] = in.readInt();
        if (in.readByte() == 1)
            style = StyleEntry.createFromParcel(in);
        // useAlternateThumb isn't in the parcel, so it is worked out again here from the restored
        // style.
        checkStyleTopicality();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(imageId);
        parcel.writeString(path);
        parcel.writeString(passedPath);
        parcel.writeByte((byte) (isTemp ? 1 : 0));
        parcel.writeInt(orientation);
        parcel.writeInt(bucketId);
        parcel.writeByte((byte) (checked ? 1 : 0));
        parcel.writeInt(cropSize[0]);
        parcel.writeInt(cropSize[1]);
        // A presence byte comes before the style, so the reader knows whether a style follows.
        parcel.writeByte((byte) (style != null ? 1 : 0));
        if (style != null)
            style.writeToParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ImageEntry> CREATOR = new Parcelable.Creator<ImageEntry>() {
        public ImageEntry createFromParcel(Parcel in) {
            return new ImageEntry(in);
        }

        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };

    public boolean getIsChecked() {
        return checked;
    }

    public void setIsChecked(boolean value) {
        checked = value;
    }

    public void toggleChecked() {
        checked = !checked;
    }

    public void setImageData(BitmapEntry data) {
        imageData = data;
    }

    public void setImageData(Bitmap bitmap) {
        imageData = new BitmapEntry(bitmap);
    }

    public BitmapEntry getImageData() {
        return imageData;
    }

    public boolean getIsImageLoaded() {
        // A recycled bitmap counts as not loaded, which prompts a reload.
        return imageData != null && imageData.get() != null && !imageData.get().isRecycled();
    }

    public boolean getIsLoaded() {
        return getIsImageLoaded();
    }

    public boolean getIsImageFailed() {
        return imageData != null && imageData.getFailed();
    }

    public boolean getIsStyled() {
        return style != null && style.getIsStyled();
    }

    public StyleEntry getStyle() {
        return style;
    }

    public StyleEntry getStyle(boolean create) {
        // Only creates a style when asked to, so plain reads never attach an empty style.
        if (style == null && create)
            style = new StyleEntry();
        return style;
    }

    /**
     * Drops a style left empty; a cropped or processed image takes its thumbnail from its styled
     * bitmap.
     */
    public void checkStyleTopicality() {
        if (style != null && !style.getIsStyled())
            style = null;
        // For example, an entry with only a caption keeps its style but uses the plain thumbnail,
        // while a cropped one switches to the styled thumbnail.
        useAlternateThumb = style != null && (style.getIsCropped() || style.getIsProcessed());
    }

    public boolean getUseAlternateThumb() {
        return useAlternateThumb;
    }

    public int getFilterId() {
        return style == null ? 0 : style.getFilterId();
    }

    public String getCropKeys() {
        // Example: crop data {0.1, 0.2, 0.9, 0.8} gives "0.1,0.2,0.9,0.8".
        if (style == null || !style.getIsCropped())
            return "0";
        StringBuilder keys = new StringBuilder();
        for (float value : style.getCropData())
            keys.append(keys.length() > 0 ? "," : "").append(value);
        return keys.toString();
    }

    public int getImageId() {
        return imageId;
    }

    /**
     * "local" or "styled", the id, and "_small" for the small thumbnail.
     */
    public String getCacheKey(boolean small) {
        // Image 42 gives "local42", or "local42_small" for the small thumbnail. After a crop it
        // gives "styled42".
        return (useAlternateThumb ? "styled" : "local") + imageId + (small ? "_small" : "");
    }

    /**
     * What the picker hands back: "impick://" with the style for a styled image, else the string
     * it was passed, or the file's uri.
     */
    public String getResultPath() {
        if (getIsStyled())
            return GalleryPickerProvider.getStyledUri(GalleryPickerUtils.getFilePath(path), style);
        // Which of these applies: a styled image returns its styled uri; otherwise a passed path
        // comes back unchanged, and anything else becomes a file uri.
        return passedPath != null ? passedPath : Uri.fromFile(new File(GalleryPickerUtils.getFilePath(path))).toString();
    }

    public String getPath() {
        return path;
    }

    public boolean getIsTemp() {
        return isTemp;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int value) {
        orientation = value;
    }

    public void setBucketId(int value) {
        bucketId = value;
    }

    public int getBucketId() {
        return bucketId;
    }

    public int getCropWidth() {
        return cropSize[0];
    }

    public void setCropWidth(int value) {
        cropSize[0] = value;
    }

    public int getCropHeight() {
        return cropSize[1];
    }

    public void setCropHeight(int value) {
        cropSize[1] = value;
    }

    @Override
    public String toString() {
        return "ImageEntry{id=" + imageId + ", path=" + path + (getIsStyled() ? ", styled" : "") + "}";
    }
}
