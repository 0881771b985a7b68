/*
 * Shows a list of ImageEntry items in a full-screen ImageViewer, wrapped in a FrameLayout that is
 * built once and reused on later onCreateView calls. The viewer reads the images field through an
 * adapter. Opening is a two-step handshake: animateIn records the source thumbnail and its rect
 * and sets needAnimate, then the next onCreateView adds the viewer's overlay and starts the enter
 * animation, hiding that thumbnail. Viewer events are forwarded to the IVCallback, and position
 * changes also update currentIndex. A square cropper overlay sized from the viewport can be shown,
 * animated and hidden, and crop state is converted to and from a nine-float array. Most public
 * methods dereference imageViewer directly, so onCreateView must have run before they are called.
 */
package com.syvitix.androidgvnu.mediapicker.gallery;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvitix.androidgvnu.mediapicker.entries.IVAdapter;
import com.syvitix.androidgvnu.mediapicker.entries.IVBackgroundListener;
import com.syvitix.androidgvnu.mediapicker.entries.IVCallback;
import com.syvitix.androidgvnu.mediapicker.entries.IVDismissListener;
import com.syvitix.androidgvnu.mediapicker.entries.IVNavigationListener;
import com.syvitix.androidgvnu.mediapicker.entries.IVZoomListener;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.providers.FragmentClassProvider;
import com.syvitix.androidgvnu.mediapicker.ui.CropperView;
import com.syvitix.androidgvnu.mediapicker.ui.ImageViewer;
import com.syvitix.androidgvnu.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerFragment extends FragmentClassProvider {

    private ImageViewer imageViewer;
    private FrameLayout contentView;

    private IVCallback callback;

    private Rect currentRect;
    private View currentThumb;
    private boolean needAnimate;

    private boolean setOnly;

    private CropperView cropperView;

    /**
     * Every method reads the images field at call time, so a list swapped in by setImages is seen
     * without rebinding. A null list gives a count of 0. isPositionAvailable bounds-checks the
     * index, but getItemAt does not.
     */
    private IVAdapter adapter = new IVAdapter() {
        @Override
        public int getCount() {
            return images == null ? 0 : images.size();
        }

        @Override
        public ImageEntry getItemAt(int i) {
            return images == null ? null : images.get(i);
        }

        @Override
        public boolean isPositionAvailable(int i) {
            return (images != null && i >= 0 && i < images.size());
        }
    };
    private List<ImageEntry> images = new ArrayList<>();

    public void setCallback(IVCallback callback) {
        
        this.callback = callback;
    }

    public void setImages(List<ImageEntry> images) {
        
        this.images = images;
    }

    public List<ImageEntry> getImages() {
        
        return images;
    }

    /**
     * Before onCreateView this becomes the viewer's start index and centres the first neighbour
     * load. Afterwards only the navigation listener keeps it in step, because setCurrentIndex does
     * not tell the viewer.
     */
    private int currentIndex;

    public int getCurrentIndex() {
        
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        
        currentIndex = index;
    }

    public void invalidateViewer() {
        imageViewer.postInvalidate();
    }

    /**
     * Cached so the value can be applied when the viewer is created later.
     */
    private boolean closeEnabled = true;

    public void setCloseEnabled(boolean closeEnabled) {
        
        this.closeEnabled = closeEnabled;

        if (imageViewer != null)
            imageViewer.setCloseEnabled(closeEnabled);
    }

    /**
     * For a loaded entry, onCreateView is called early so the viewer exists to take the thumbnail.
     * needAnimate is set after that call, so the enter animation waits for the next onCreateView.
     */
    public void animateIn(ImageEntry entry, final View view, boolean setOnly) {
        if (entry.getIsImageLoaded()) {
            onCreateView(null, null, null);
            imageViewer.setThumb(entry.getImageData().get());
        }
        currentRect = getRectForView(view);
        currentThumb = view;
        needAnimate = true;
        this.setOnly = setOnly;
    }

    public void animateOut(View view, Runnable callback) {

        if (view == null)
            view = currentThumb;

        final Rect rect = getRectForView(view);
        // The offset is how far the rect starts above zero: a top of -30 gives 30, and a null rect
        // or a non-negative top gives 0.
        final int offset = (rect != null && rect.top < 0) ? -rect.top : 0;
        imageViewer.animateOut(rect, offset, callback);
    }

    public boolean isAnimating() {
        return imageViewer != null && imageViewer.isAnimating();
    }

    public void setViewerEnabled(boolean enabled) {
        imageViewer.setTouchEnabled(enabled);
    }

    public void setSwitchEnabled(boolean enabled) {
        imageViewer.setSwitchEnabled(enabled);
    }

    public boolean hasRect() {
        return currentRect != null;
    }

    public void clearRect() {
        currentRect = null;
    }

    public void clearThumb() {
        clearRect();
        currentThumb = null;
    }

    /**
     * Makes the old thumbnail visible again before switching, so that only one grid cell is hidden
     * at a time. The rect and index are recomputed for the new thumbnail.
     */
    public void setRect(int index, View thumb) {
        setCurrentThumbVisibility(View.VISIBLE);
        this.currentThumb = thumb;
        this.currentRect = getRectForView(currentThumb);
        this.currentIndex = index;
        setCurrentThumbVisibility(View.INVISIBLE);
    }

    /**
     * Same swap as setRect, but the stored rect and index are kept.
     */
    public void updateRect(View thumb) {
        setCurrentThumbVisibility(View.VISIBLE);
        this.currentThumb = thumb;
        setCurrentThumbVisibility(View.INVISIBLE);
    }

    private void setCurrentThumbVisibility(int visibility) {
        if (currentThumb != null)
            currentThumb.setVisibility(visibility);
    }

    public void showThumb() {
        setCurrentThumbVisibility(View.VISIBLE);
    }

    public void clearImages() {
        imageViewer.clearImages();
    }

    public void clearImage(int index) {
        imageViewer.clearImage(index);
    }

    /**
     * Indices of -1 or one past the end are passed to the viewer unchanged.
     */
    public void clearNeighborImages(int index) {
        imageViewer.clearImage(index - 1);
        imageViewer.clearImage(index + 1);
    }

    public void loadNeighborImages(int index) {
        loadImages(new int[]{index - 1, index + 1});
    }

    /**
     * Indices requested before the viewer exists; onCreateView loads them, with true as the second
     * argument, instead of the default neighbours.
     */
    private int[] loadIndexes;

    public void loadImages(int[] indexes) {
        
        if (imageViewer != null)
            imageViewer.load(indexes, false);
        else
            loadIndexes = indexes;
    }

    /**
     * The view's tag must be an ImageViewHolder. Its wrap view's bounds, taken relative to its
     * parent, are shifted down by 25dp. For example, a top of 100px at density 2 becomes 150.
     */
    private Rect getRectForView(View view) {
        if (view == null)
            return null;

        View thumb = ((ImageViewHolder) view.getTag()).wrap;
        int offsetY = ActivityClassProvider.dp(25.0F);
        Rect rc = new Rect();
        rc.top = thumb.getTop() + offsetY;
        rc.bottom = thumb.getBottom() + offsetY;
        rc.right = thumb.getRight();
        rc.left = thumb.getLeft();
        return rc;
    }

    /**
     * Runs at most once per animateIn. The overlay view is added above the viewer, and the offset
     * follows the same rule as animateOut.
     */
    private void animate() {
        if (needAnimate) {
            needAnimate = false;
            contentView.addView(imageViewer.getOverlayView());
            imageViewer.animateIn(currentRect, (currentRect != null && currentRect.top < 0) ? -currentRect.top : 0, this.setOnly);

            setCurrentThumbVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse path: the view is detached from its old parent, which is cast to FrameLayout,
        // before being returned again, and any pending enter animation runs.
        if (contentView != null) {
            if (contentView.getParent() != null)
                ((FrameLayout) contentView.getParent()).removeView(contentView);
            animate();
            return contentView;
        }

        imageViewer = new ImageViewer(ActivityClassProvider.getStaticLocalContext());
        imageViewer.setCloseEnabled(closeEnabled);
        imageViewer.setCurrentIndex(currentIndex);
        imageViewer.setOnNavigationListener(new IVNavigationListener() {
            @Override
            public void onPositionChanged(int index, ImageEntry entry) {
                
                if (callback != null)
                    callback.onPositionChanged(index, entry);

                currentIndex = index;
            }
        });
        imageViewer.setOnDismissListener(new IVDismissListener() {
            @Override
            public void onDismiss() {
                if (callback != null)
                    callback.onDismiss();
            }

            @Override
            public void onPrepareDismiss() {
                if (callback != null)
                    callback.onPrepareDismiss();
            }
        });
        imageViewer.setOnZoomListener(new IVZoomListener() {
            @Override
            public void onZoomChanged(float zoom, float centerX, float centerY) {
                if (callback != null)
                    callback.onZoomChanged(zoom, centerX, centerY);
            }
        });
        imageViewer.setOnBackgroundUpdateListener(new IVBackgroundListener() {
            @Override
            public void onUpdated(float value) {
                // While dismissing or dismissed, a value of 1 or more is reported as 0.99, so the
                // callback never sees full opacity then. For example, 1.0 becomes 0.99 and 0.5
                // stays 0.5.
                if (callback != null)
                    callback.onBackgroundUpdate((imageViewer.dismissing || imageViewer.dismissed) && value >= 1F ? 0.99F : value);
            }
        });
        imageViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onClick(view);
            }
        });
        imageViewer.setAdapter(adapter);
        // Without queued indices, the neighbours of the start index are preloaded.
        if (loadIndexes != null)
            imageViewer.load(loadIndexes, true);
        else
            imageViewer.load(new int[]{currentIndex + 1, currentIndex - 1}, false);

        contentView = new FrameLayout(ActivityClassProvider.getStaticLocalContext());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(imageViewer);
        animate();

        return contentView;
    }

    /**
     * Returns {x0, y0, x1, y1, w, h, scale, dx, dy}, with the translation converted to image
     * pixels. For example, w=1000, h=800, scale 0.5, cropper 600 and translateX 100 give a half
     * side of 600 and dx 200. The centre is then 300,400, so the corners are (-300,-200) and
     * (900,1000). Corners are not clamped to the image.
     */
    public float[] getCropData() {
        ImageEntry img = imageViewer.getCurrentImage();
        float scale = imageViewer.getCurrentScale();

        int w = img.getCropWidth();
        int h = img.getCropHeight();

        float offset = getCropperSize() / scale / 2;

        float dx = imageViewer.getTranslateX() / scale;
        float dy = imageViewer.getTranslateY() / scale;

        int offsetX = (int) (w / 2.0F - dx);
        int offsetY = (int) (h / 2.0F - dy);

        int x0 = Math.round(offsetX - offset);
        int x1 = Math.round(offsetX + offset);
        int y0 = Math.round(offsetY - offset);
        int y1 = Math.round(offsetY + offset);

        return new float[]{x0, y0, x1, y1, w, h, scale, dx, dy};
    }

    public void applyEmptyCropDataToViewer() {
        applyCropDataToViewer(null, null);
    }

    /**
     * Expects the layout produced by getCropData: indices 7 and 8 times index 6 restore the viewer
     * translation. A null array resets the pseudo translation and scale to 0.
     */
    public void applyCropDataToViewer(float[] coords, ImageEntry img) {
        Loggable.Warn("Coords: " + coords);
        if (coords == null) {
            imageViewer.setPseudoTranslate(0, 0);
            imageViewer.setPseudoScale(0);
        } else {
            imageViewer.setPseudoTranslate(coords[7] * coords[6], coords[8] * coords[6]);
            imageViewer.setPseudoScale(coords[6]);
            imageViewer.setCurrentScale(coords[6]);
        }
    }

    private int getCropperFullSize() {
        return Math.min(imageViewer.getViewportWidth(), imageViewer.getViewerHeight());
    }

    /**
     * The shorter side minus a 10dp margin on each side. For example, a 1080x1920 viewport at
     * density 3 gives 1080-60=1020.
     */
    private int getCropperSize() {
        return Math.min(imageViewer.getViewportWidth(), imageViewer.getViewerHeight()) - getCropperMargin() * 2;
    }

    private int getCropperMargin() {
        return ActivityClassProvider.dp(10.0F);
    }

    /**
     * The scale at which the image's shorter side fills the cropper: landscape divides by the
     * height, otherwise by the width. For example, a 1020 cropper and a 2000x1000 image give 1.02.
     */
    private float getCropperScale(ImageEntry img) {
        float size = getCropperSize();
        float imgProportions = (float) img.getCropWidth() / img.getCropHeight();
        return imgProportions > 1 ? size / img.getCropHeight() : size / img.getCropWidth();
    }

    /**
     * The cropper is created once and later only made visible again. It is centred along the
     * longer axis and inset by the margin along the shorter one. For example, 1080x1920 at density
     * 3 gives bounds (30, 450, 1020, 1020).
     */
    public void showCropper(boolean noeffects) {
        if (cropperView == null) {
            cropperView = new CropperView(getActivity());
            contentView.addView(cropperView);
        } else
            cropperView.setVisibility(View.VISIBLE);
        cropperView.resetAnimation();
        ImageEntry img = imageViewer.getCurrentImage();

        float cropperSize = getCropperSize();
        int cropperMax = Math.max(imageViewer.getViewportWidth(), imageViewer.getViewerHeight());
        int cropperPosition = (int) (cropperMax / 2f - cropperSize / 2f);
        float cropperScale = getCropperScale(img);

        if (imageViewer.getViewportWidth() > imageViewer.getViewerHeight())
            cropperView.setBounds(cropperPosition, getCropperMargin(), (int) cropperSize, (int) cropperSize);
        else
            cropperView.setBounds(getCropperMargin(), cropperPosition, (int) cropperSize, (int) cropperSize);
        cropperView.setSquareMode((int) cropperSize);

        // The viewer receives the cropper size and the cover scale as its minimum.
        imageViewer.setMinimumScale((int) cropperSize, cropperScale);

        // With noeffects the cropper appears at once at full alpha, otherwise it fades in over
        // 200ms.
        if (noeffects)
            GalleryPickerUtils.instance().setAlpha(cropperView, 1F);
        else
            GalleryPickerUtils.instance().fadeIn(cropperView, null, 200);
    }

    /**
     * Needs showCropper to have run. The cropper is hidden in a runnable posted to the viewer, so
     * it is removed only after the invalidations above are queued.
     */
    public void animateCrop() {
        imageViewer.invalidate();
        imageViewer.invalidateOverlayView();
        imageViewer.clearMinimumScale(true);
        imageViewer.post(new Runnable() {
            @Override
            public void run() {
                cropperView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears the minimum scale with false, unlike animateCrop, then fades the cropper out over
     * 200ms before setting it GONE.
     */
    public void hideCropper() {
        imageViewer.clearMinimumScale(false);
        GalleryPickerUtils.instance().fadeOut(cropperView, new Runnable() {
            @Override
            public void run() {
                cropperView.setVisibility(View.GONE);

            }
        }, 200);
    }

    public void fadeCropper(Runnable callback) {
        cropperView.fadeOut(callback);
    }

    public void setPreventInvalidateViewer(boolean value) {
        imageViewer.setPreventInvalidate(value);
    }

    public void dropTouches() {
        imageViewer.dropTouches();
    }


}
