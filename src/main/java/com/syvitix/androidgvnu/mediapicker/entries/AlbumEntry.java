/*
 * Groups the images of one media bucket into an album, and tracks a preview image, a selected
 * count and localized counter strings. addImage and addImageToBeginning choose the preview and
 * raise the selected count for entries that are already checked. The album can be written to a
 * Parcel and rebuilt from one.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.androidgvnu.mediapicker.providers.LangProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumEntry implements Serializable, Parcelable {
    private int preview_id;
    private Integer bucket_id;
    private String bucket_name;
    private ImageEntry preview;
    private List<ImageEntry> images;
    /**
     * Running count of checked images, changed only through incrementSelectedCount.
     */
    private int selected_count;
    private String selected_counter;
    private String counter;
    /**
     * Stored as 1 or 0; getIsCamera compares against 1.
     */
    private byte isCamera;
    private boolean hasNext;

    public AlbumEntry(int bucketId, String bucketName, int previewId) {
        bucket_id = bucketId;
        bucket_name = bucketName;
        preview_id = previewId;
        images = new ArrayList<ImageEntry>();
    }

    public void setIsCamera(boolean value) {
        isCamera = (byte) (value ? 1 : 0);
    }
    public boolean getIsCamera() {
        return isCamera == 1;
    }

    public void setBucketId(int value) {
        bucket_id = value;
    }

    public int getBucketId() {
        return bucket_id;
    }

    public void setPreviewId(int value) {
        preview_id = value;
    }

    public int getPreviewId() {
        return preview_id;
    }

    public ImageEntry getPreview() {
        return preview;
    }

    /**
     * Takes the entry as the preview when the list is still empty, so the first image added wins,
     * or when forced. It must run before the add, because afterwards the list is never empty.
     */
    private void updateThumbnailForAlbum(ImageEntry entry, boolean force) {
        if (images.size() == 0 || force) {
            preview_id = entry.getImageId();
            preview = entry;
        }
    }

    public void addImageToBeginning(ImageEntry entry) {
        // Forced, so an image put at the front always becomes the preview.
        updateThumbnailForAlbum(entry, true);
        images.add(0, entry);

        // Only this path refreshes the counter string; addImage leaves it unchanged until
        // updateCounter is called.
        updateCounter();

        if (entry.getIsChecked())
            incrementSelectedCount(true);
    }

    public void addImage(ImageEntry entry) {
        updateThumbnailForAlbum(entry, false);
        images.add(entry);

        if (entry.getIsChecked()) {
            incrementSelectedCount(true);
        }
    }

    public List<ImageEntry> getImages() {
        return images;
    }

    public int getCount() {
        return images.size();
    }

    /**
     * Passing false lowers the count. The label is rebuilt on each call, e.g. count 2 gives the
     * lowercased localized label followed by ": 2".
     */
    public void incrementSelectedCount(boolean increment) {
        selected_count += increment ? 1 : -1;
        selected_counter = LangProvider.getLocalizedString(16).toLowerCase() + ": " + selected_count;
    }

    public int getSelectedCount() {
        return selected_count;
    }

    public String getSelectedCounter() {
        return selected_counter;
    }

    public void setBucketName(String bucketName) {
        bucket_name = bucketName;
    }

    public String getBucketName() {
        return bucket_name;
    }

    public void setCounter(String value) {
        counter = value;
    }

    public void updateCounter() {
        // The plural form is picked by the current image count, so it must be called again after
        // images are added.
        setCounter(LangProvider.getLocalizedPluralString(80, getCount()));
    }

    public String getCounter() {
        return counter;
    }

    public void setHasNext() {
        hasNext = true;
    }

    public boolean getHasNext() {
        return hasNext;
    }

    @Override
    public int hashCode() {
        // Hashes only the bucket id. Integer.hashCode equals the int value, so bucket 42 hashes to
        // 42.
        return bucket_id.hashCode();
    }

    public static final Parcelable.Creator<AlbumEntry> CREATOR
            = new Parcelable.Creator<AlbumEntry>() {
        public AlbumEntry createFromParcel(Parcel in) {
            return new AlbumEntry(in);
        }

        public AlbumEntry[] newArray(int size) {
            return new AlbumEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here must match the parcel constructor: preview id, bucket id, name, image
        // count, then each image.
        parcel.writeInt(preview_id);
        // Unboxes bucket_id, which both constructors always set.
        parcel.writeInt(bucket_id);
        parcel.writeString(bucket_name);

        parcel.writeInt(images.size());
        for (ImageEntry entry : images) {
            // Each image writes itself inline, so the reader must take exactly the same values for
            // each image through the ImageEntry parcel constructor.
            entry.writeToParcel(parcel, flags);
        }

    }

    /**
     * Restores only the fields written by writeToParcel. The counters, selection count
     * and flags keep their defaults.
     */
    private AlbumEntry(Parcel in) {
        preview_id = in.readInt();
        bucket_id = in.readInt();
        bucket_name = in.readString();
        // Written just before the images; it tells the loop how many ImageEntry records follow.
        int count = in.readInt();
        images = new ArrayList<ImageEntry>();
        for (int i = 0; i < count; i++) {
            images.add(new ImageEntry(in));
        }
    }
}
