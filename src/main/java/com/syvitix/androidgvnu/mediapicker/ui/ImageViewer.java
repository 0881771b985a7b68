package com.syvitix.androidgvnu.mediapicker.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.BitmapEntry;
import com.syvitix.androidgvnu.mediapicker.entries.IVAdapter;
import com.syvitix.androidgvnu.mediapicker.entries.IVBackgroundListener;
import com.syvitix.androidgvnu.mediapicker.entries.IVDismissListener;
import com.syvitix.androidgvnu.mediapicker.entries.IVNavigationListener;
import com.syvitix.androidgvnu.mediapicker.entries.IVZoomListener;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.gl.ImageProcessor;
import com.syvitix.androidgvnu.mediapicker.providers.GalleryPickerProvider;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.LocalImageLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * The full-screen viewer: the adapter's images side by side, swiped between, zoomed by pinch or
 * double tap, panned when zoomed, and dragged up or down to close. It opens from a grid cell's
 * rect and closes into one. While the cropper shows, the image can't get smaller than the
 * cropper's square nor leave it. Scale is in screen pixels per bitmap pixel, translation is the
 * offset of the image's centre from the viewport's. Its overlay view draws the caption.
 */
public class ImageViewer extends View {
    private static final float MAXIMUM_ZOOM = 4;

    public boolean dismissing, dismissed;

    private IVAdapter adapter;
    private int currentIndex;
    private IVNavigationListener navigationListener;
    private IVDismissListener dismissListener;
    private IVZoomListener zoomListener;
    private IVBackgroundListener backgroundListener;
    private boolean closeEnabled = true;
    private boolean touchEnabled = true;
    private boolean switchEnabled = true;
    private boolean preventInvalidate;
    private boolean touchesDropped;
    private Bitmap thumb;
    private View overlayView;
    private Set<ImageEntry> loading = new HashSet<ImageEntry>();
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private float scale = 1;
    private boolean fitted = true;
    private float translateX, translateY;
    private int cropperSize;
    private float minimumScale;
    private float pseudoTranslateX, pseudoTranslateY, pseudoScale;

    private static final int DRAG_NONE = 0, DRAG_PAN = 1, DRAG_PAGE = 2, DRAG_DISMISS = 3;
    private int dragMode = DRAG_NONE;
    private float pageOffset, dismissOffset;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    /**
     * 0 at the grid cell's rect, 1 in place.
     */
    private float progress = 1;
    private Rect cellRect;
    private int cellOffset;
    private ValueAnimator animator;

    public ImageViewer(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (cropperSize == 0 && getCurrentBitmap() != null) {
                    float fit = getFitScale();
                    zoomTo(getCurrentScale() > fit * 1.01f ? fit : fit * MAXIMUM_ZOOM / 2, e.getX(), e.getY());
                    fitted = scale == fit;
                    if (fitted)
                        translateX = translateY = 0;
                    redraw();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaleGestures.isInProgress() || getCurrentBitmap() == null)
                    return true;
                if (dragMode == DRAG_NONE) {
                    if (cropperSize > 0 || getCurrentScale() > getFitScale() * 1.01f)
                        dragMode = DRAG_PAN;
                    else if (Math.abs(dx) >= Math.abs(dy))
                        dragMode = switchEnabled ? DRAG_PAGE : DRAG_PAN;
                    else
                        dragMode = closeEnabled ? DRAG_DISMISS : DRAG_PAN;
                }
                if (dragMode == DRAG_PAN) {
                    translateX -= dx;
                    translateY -= dy;
                    clampTranslate();
                } else if (dragMode == DRAG_PAGE) {
                    boolean hasNext = adapter.isPositionAvailable(currentIndex + (pageOffset - dx < 0 ? 1 : -1));
                    pageOffset -= hasNext ? dx : dx / 3;
                } else {
                    dismissOffset -= dy;
                    reportBackground();
                }
                redraw();
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getCurrentBitmap() == null)
                    return false;
                zoomTo(getCurrentScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setAdapter(IVAdapter adapter) {
        this.adapter = adapter;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public void setOnNavigationListener(IVNavigationListener listener) {
        navigationListener = listener;
    }

    public void setOnDismissListener(IVDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnZoomListener(IVZoomListener listener) {
        zoomListener = listener;
    }

    public void setOnBackgroundUpdateListener(IVBackgroundListener listener) {
        backgroundListener = listener;
    }

    public void setCloseEnabled(boolean value) {
        closeEnabled = value;
    }

    public void setTouchEnabled(boolean value) {
        touchEnabled = value;
    }

    public void setSwitchEnabled(boolean value) {
        switchEnabled = value;
    }

    public void setThumb(Bitmap bitmap) {
        thumb = bitmap;
        redraw();
    }

    public ImageEntry getCurrentImage() {
        return adapter != null && adapter.isPositionAvailable(currentIndex) ? adapter.getItemAt(currentIndex) : null;
    }

    /**
     * Loads the images at these indexes that aren't loaded yet (all of them, with force).
     */
    public void load(int[] indexes, boolean force) {
        if (adapter == null)
            return;
        for (int index : indexes) {
            if (!adapter.isPositionAvailable(index))
                continue;
            final ImageEntry image = adapter.getItemAt(index);
            if ((!force && image.getIsImageLoaded()) || loading.contains(image))
                continue;
            loading.add(image);
            LocalImageLoader.instance().getImage(image, false, false, new ActionCallback<BitmapEntry>() {
                @Override
                public void run(BitmapEntry result) {
                    loading.remove(image);
                    if (result != null && result.get() != null)
                        image.setImageData(result);
                    redraw();
                }
            }, false, -1, ImageProcessor.CONTEXT_PRIVATE);
        }
    }

    public void clearImage(int index) {
        if (adapter != null && adapter.isPositionAvailable(index))
            adapter.getItemAt(index).setImageData((BitmapEntry) null);
    }

    public void clearImages() {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            clearImage(i);
    }

    private Bitmap getBitmap(int index) {
        if (adapter == null || !adapter.isPositionAvailable(index))
            return null;
        ImageEntry image = adapter.getItemAt(index);
        if (image.getIsImageLoaded())
            return image.getImageData().get();
        return index == currentIndex && thumb != null && !thumb.isRecycled() ? thumb : null;
    }

    private Bitmap getCurrentBitmap() {
        return getBitmap(currentIndex);
    }

    private float getFitScale(Bitmap bitmap) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0)
            return 1;
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private float getFitScale() {
        return getFitScale(getCurrentBitmap());
    }

    public float getCurrentScale() {
        return fitted ? getFitScale() : scale;
    }

    public void setCurrentScale(float value) {
        scale = value;
        fitted = false;
        clampTranslate();
        redraw();
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setPseudoTranslate(float x, float y) {
        pseudoTranslateX = x;
        pseudoTranslateY = y;
    }

    /**
     * The scale the cropper starts at; 0 for its least.
     */
    public void setPseudoScale(float value) {
        pseudoScale = value;
    }

    public int getViewportWidth() {
        return getWidth();
    }

    public int getViewerHeight() {
        return getHeight();
    }

    /**
     * The cropper's square shows: the image starts at the pseudo scale and translation and keeps
     * the square covered.
     */
    public void setMinimumScale(int cropperSize, float scale) {
        this.cropperSize = cropperSize;
        minimumScale = scale;
        this.scale = Math.max(pseudoScale, scale);
        fitted = false;
        translateX = pseudoTranslateX;
        translateY = pseudoTranslateY;
        clampTranslate();
        redraw();
    }

    /**
     * The cropper is gone: the image fits the viewport again. Animated, it grows from the
     * cropper's square, where the cropped image was.
     */
    public void clearMinimumScale(boolean animated) {
        Bitmap bitmap = getCurrentBitmap();
        final int size = cropperSize;
        cropperSize = 0;
        minimumScale = 0;
        translateX = translateY = 0;
        if (animated && size > 0 && bitmap != null) {
            final float from = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
            final float to = getFitScale(bitmap);
            startAnimation(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scale = from + (to - from) * animation.getAnimatedFraction();
                    redraw();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    fitted = true;
                }
            });
        } else {
            fitted = true;
            redraw();
        }
    }

    private void zoomTo(float value, float focusX, float focusY) {
        float least = cropperSize > 0 ? minimumScale : getFitScale();
        float target = Math.max(least, Math.min(value, least * MAXIMUM_ZOOM));
        float factor = target / getCurrentScale();
        // the point under the focus stays there
        translateX = (translateX + getWidth() / 2f - focusX) * factor + focusX - getWidth() / 2f;
        translateY = (translateY + getHeight() / 2f - focusY) * factor + focusY - getHeight() / 2f;
        scale = target;
        fitted = false;
        clampTranslate();
        if (zoomListener != null)
            zoomListener.onZoomChanged(target / getFitScale(), focusX, focusY);
        redraw();
    }

    private void clampTranslate() {
        Bitmap bitmap = getCurrentBitmap();
        if (bitmap == null)
            return;
        float s = getCurrentScale();
        float limitX = Math.max(0, (bitmap.getWidth() * s - (cropperSize > 0 ? cropperSize : getWidth())) / 2);
        float limitY = Math.max(0, (bitmap.getHeight() * s - (cropperSize > 0 ? cropperSize : getHeight())) / 2);
        translateX = Math.max(-limitX, Math.min(limitX, translateX));
        translateY = Math.max(-limitY, Math.min(limitY, translateY));
    }

    /**
     * Where the current image shows now, also while it opens or closes.
     */
    private RectF getCurrentRect() {
        Bitmap bitmap = getCurrentBitmap();
        if (bitmap == null)
            return null;
        float s = getCurrentScale();
        float cx = getWidth() / 2f + translateX + pageOffset;
        float cy = getHeight() / 2f + translateY + dismissOffset;
        RectF rect = new RectF(cx - bitmap.getWidth() * s / 2, cy - bitmap.getHeight() * s / 2, cx + bitmap.getWidth() * s / 2, cy + bitmap.getHeight() * s / 2);
        if (progress < 1 && cellRect != null) {
            // from the image covering the cell, as its thumbnail does
            float cover = Math.max((float) cellRect.width() / bitmap.getWidth(), (float) cellRect.height() / bitmap.getHeight());
            RectF from = new RectF(cellRect.exactCenterX() - bitmap.getWidth() * cover / 2, cellRect.exactCenterY() - bitmap.getHeight() * cover / 2,
                    cellRect.exactCenterX() + bitmap.getWidth() * cover / 2, cellRect.exactCenterY() + bitmap.getHeight() * cover / 2);
            rect.set(from.left + (rect.left - from.left) * progress, from.top + (rect.top - from.top) * progress,
                    from.right + (rect.right - from.right) * progress, from.bottom + (rect.bottom - from.bottom) * progress);
        }
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Math.round(255 * getBackgroundAlpha()) << 24);
        Bitmap bitmap = getCurrentBitmap();
        RectF rect = getCurrentRect();
        if (bitmap == null || bitmap.isRecycled())
            return;
        canvas.save();
        if (progress < 1 && cellRect != null) {
            // the cell's bounds open up to the viewport's
            canvas.clipRect(cellRect.left * (1 - progress), (cellRect.top + cellOffset) * (1 - progress),
                    cellRect.right + (getWidth() - cellRect.right) * progress, cellRect.bottom + (getHeight() - cellRect.bottom) * progress);
        }
        canvas.drawBitmap(bitmap, null, rect, paint);
        canvas.restore();
        if (pageOffset != 0) {
            int neighbour = currentIndex + (pageOffset < 0 ? 1 : -1);
            Bitmap next = getBitmap(neighbour);
            if (next != null && !next.isRecycled()) {
                float s = getFitScale(next);
                float cx = getWidth() / 2f + pageOffset + (pageOffset < 0 ? 1 : -1) * getWidth();
                canvas.drawBitmap(next, null, new RectF(cx - next.getWidth() * s / 2, getHeight() / 2f - next.getHeight() * s / 2,
                        cx + next.getWidth() * s / 2, getHeight() / 2f + next.getHeight() * s / 2), paint);
            }
        }
    }

    private float getBackgroundAlpha() {
        return progress * Math.max(0, 1 - Math.abs(dismissOffset) / (getHeight() / 2f + 1));
    }

    private void reportBackground() {
        if (backgroundListener != null)
            backgroundListener.onUpdated(getBackgroundAlpha());
    }

    public View getOverlayView() {
        if (overlayView == null) {
            overlayView = new View(getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    ImageEntry image = getCurrentImage();
                    RectF rect = getCurrentRect();
                    if (image != null && rect != null && progress == 1 && cropperSize == 0)
                        GalleryPickerProvider.drawCaption(canvas, image.getStyle(), rect);
                }
            };
        }
        return overlayView;
    }

    public void invalidateOverlayView() {
        if (overlayView != null)
            overlayView.invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        invalidateOverlayView();
    }

    public void setPreventInvalidate(boolean value) {
        preventInvalidate = value;
        if (!value)
            invalidate();
    }

    private void redraw() {
        if (!preventInvalidate)
            invalidate();
    }

    public void dropTouches() {
        touchesDropped = true;
        dragMode = DRAG_NONE;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    private void startAnimation(ValueAnimator.AnimatorUpdateListener update, final Runnable end) {
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(GalleryPickerUtils.getThumbnailAnimationDuration());
        animator.addUpdateListener(update);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null)
                    end.run();
                redraw();
            }
        });
        animator.start();
    }

    /**
     * Grows the image from the grid cell's rect into place, or puts it there at once.
     */
    public void animateIn(Rect rect, int offset, boolean setOnly) {
        cellRect = rect;
        cellOffset = offset;
        if (setOnly || rect == null) {
            progress = 1;
            reportBackground();
            redraw();
            return;
        }
        progress = 0;
        startAnimation(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = animation.getAnimatedFraction();
                reportBackground();
                redraw();
            }
        }, null);
    }

    /**
     * Shrinks the image into the grid cell's rect (into the centre without one), then runs the
     * callback.
     */
    public void animateOut(Rect rect, int offset, final Runnable callback) {
        dismissing = true;
        cellRect = rect != null ? rect : new Rect(getWidth() / 2, getHeight() / 2, getWidth() / 2 + 1, getHeight() / 2 + 1);
        cellOffset = offset;
        final float startDismiss = dismissOffset;
        startAnimation(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = 1 - animation.getAnimatedFraction();
                dismissOffset = startDismiss * progress;
                reportBackground();
                redraw();
            }
        }, new Runnable() {
            @Override
            public void run() {
                dismissing = false;
                dismissed = true;
                if (callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            touchesDropped = false;
        if (!touchEnabled || touchesDropped || isAnimating() || dismissing || dismissed)
            return true;
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            endDrag();
        return true;
    }

    /**
     * A swipe past a fifth of the width shows the neighbour, a drag past a sixth of the height
     * closes the viewer; shorter ones go back.
     */
    private void endDrag() {
        int mode = dragMode;
        dragMode = DRAG_NONE;
        if (mode == DRAG_PAGE) {
            final int next = currentIndex + (pageOffset < 0 ? 1 : -1);
            final boolean switching = Math.abs(pageOffset) > getWidth() / 5f && adapter.isPositionAvailable(next);
            final float from = pageOffset;
            final float to = switching ? (pageOffset < 0 ? -getWidth() : getWidth()) : 0;
            startAnimation(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pageOffset = from + (to - from) * animation.getAnimatedFraction();
                    redraw();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    pageOffset = 0;
                    if (switching)
                        switchTo(next);
                }
            });
        } else if (mode == DRAG_DISMISS) {
            if (Math.abs(dismissOffset) > getHeight() / 6f && dismissListener != null) {
                dismissListener.onPrepareDismiss();
                dismissListener.onDismiss();
            } else {
                final float from = dismissOffset;
                startAnimation(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        dismissOffset = from * (1 - animation.getAnimatedFraction());
                        reportBackground();
                        redraw();
                    }
                }, null);
            }
        }
    }

    private void switchTo(int index) {
        currentIndex = index;
        thumb = null;
        fitted = true;
        translateX = translateY = 0;
        if (navigationListener != null)
            navigationListener.changePosition(index, adapter.getItemAt(index));
        load(new int[]{index, index + 1, index - 1}, false);
        redraw();
    }
}
