package com.syvitix.androidgvnu.mediapicker.gallery;

import android.graphics.Bitmap;

import com.syvitix.androidgvnu.mediapicker.GalleryPickerActivity;
import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.BitmapEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.gl.ImageProcessor;
import com.syvitix.androidgvnu.mediapicker.utils.LocalImageLoader;
import com.syvitix.androidgvnu.mediapicker.utils.StrictCache;

/**
 * The editor's actions on the image open in the viewer: each sets the image's style, shows the
 * restyled bitmap and refreshes the thumbnails.
 */
public class InlineUtils {
    /**
     * Renders the image through the filter (id 0 takes it off); force renders a filter the image
     * has already.
     */
    public static void applyFilter(final GalleryPickerActivity activity, int filterId, final ImageEntry image, boolean force) {
        // Skips the render when the filter is unchanged, unless force asks for it.
        if (!force && image.getFilterId() == filterId)
            return;
        // The index and viewer are captured before the asynchronous render, so the callback
        // updates the thumbnail of this image even if the viewer has moved on.
        final int index = activity.getGalleryContext().currentImageIndex;
        final ImageViewerFragment viewer = activity.getGalleryContext().currentViewerFragment;
        image.getStyle(true).setFiltered(filterId);
        image.checkStyleTopicality();
        activity.getFiltersView().update(filterId);
        // The footer action is enabled only while the image still has a filter in its style.
        activity.getFooterView().updateEditorActionEnabled(320, image.getIsStyled() && image.getStyle().getIsFiltered());
        if (viewer != null)
            viewer.setPreventInvalidateViewer(true);
        ImageProcessor.instance().filter(ImageProcessor.CONTEXT_PRIVATE, image, image.getImageData().get(), true, false, new ActionCallback<Bitmap>() {
            @Override
            public void run(Bitmap result) {
                // A null result keeps the previous bitmap.
                if (result != null)
                    image.setImageData(result);
                if (viewer != null) {
                    viewer.setPreventInvalidateViewer(false);
                    viewer.invalidateViewer();
                }
                // If removing the filter left no style, null is passed, which brings back the
                // plain thumbnail.
                updateThumbnailForImage(image.getIsStyled() ? result : null, index, image, activity);
            }
        }, -1);
    }

    /**
     * Runs on the ImageProcessor queue: reloads the image with its contrast enhanced.
     */
    public static void applyEnhance(final GalleryPickerActivity activity, final ImageEntry image, final int index) {
        image.getStyle(true).setEnhanced(true);
        image.checkStyleTopicality();
        LocalImageLoader.instance().getImage(image, false, false, new ActionCallback<BitmapEntry>() {
            @Override
            public void run(BitmapEntry result) {
                if (result != null && result.get() != null)
                    image.setImageData(result);
                // The viewer is looked up again when the result arrives, not captured in advance
                // as in applyFilter.
                ImageViewerFragment viewer = activity.getGalleryContext().currentViewerFragment;
                if (viewer != null) {
                    // Clears the redraw hold in case a caller set it before the reload began.
                    viewer.setPreventInvalidateViewer(false);
                    viewer.invalidateViewer();
                }
                updateThumbnailForImage(result == null ? null : result.get(), index, image, activity);
            }
        }, false, -1, ImageProcessor.CONTEXT_PRIVATE);
    }

    /**
     * Sets the caption the viewer draws over the image; an empty text removes it.
     */
    public static void applyTextToImage(GalleryPickerActivity activity, boolean isNewText, String text, ImageEntry image) {
        image.getStyle(true).setText(text.length() > 0 ? text : null);
        image.checkStyleTopicality();
        activity.getFooterView().updateEditorActionEnabled(322, image.getIsStyled() && image.getStyle().getIsTexted());
        ImageViewerFragment viewer = activity.getGalleryContext().currentViewerFragment;
        if (viewer != null)
            viewer.invalidateViewer();
    }

    /**
     * The styled bitmap becomes the image's thumbnail; null goes back to the plain one.
     */
    public static void updateThumbnailForImage(Bitmap styled, int index, ImageEntry image, GalleryPickerActivity activity) {
        // Only cropped or processed images use a styled thumbnail. In every other case the entry
        // under the image's current full-size key is removed, so it is loaded again.
        if (styled != null && image.getUseAlternateThumb())
            ImageProcessor.instance().updateStyledThumb(styled, image);
        else
            StrictCache.instance().remove(image.getCacheKey(false));
        activity.updateThumbnail(index);
    }
}
