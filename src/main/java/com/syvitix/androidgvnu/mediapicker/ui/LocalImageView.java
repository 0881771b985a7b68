/*
 * Shows one thumbnail at a time, an ImageEntry's or a filter's preview, each loaded asynchronously
 * through LocalImageLoader. The entry and filterId fields record what the view is bound to, and
 * each display call clears the other field. A load callback draws only if its field still matches,
 * so a recycled cell never shows a late result from an earlier binding. The touch constructor
 * turns tap start into the dark overlay and a completed tap into performClick, which finds the
 * grid position through the parent's Holder tag.
 */
package com.syvitix.androidgvnu.mediapicker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.ImageDataEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImageGestureListener;
import com.syvitix.androidgvnu.mediapicker.ui.holders.Holder;
import com.syvitix.androidgvnu.mediapicker.utils.LocalImageLoader;
import com.syvitix.androidgvnu.mediapicker.utils.OnClickTouchListener;
import com.syvitix.androidgvnu.mediapicker.utils.SelectionContext;

/**
 * A thumbnail from LocalImageLoader: an image's, or a filter's preview. A grid cell's view darkens
 * while pressed and reports its tap to the grid's listener; in multi mode its long press and drag
 * select cells.
 */
public class LocalImageView extends ImageView {
    private ImageEntry entry;
    /**
     * -1 means no filter preview is bound.
     */
    private int filterId = -1;
    /**
     * Edge in pixels, used only for filter previews; thumbnails get their size from isGridCell.
     */
    private int size;
    /**
     * Set on tap start and cleared by hideOverlayView; onDraw paints the tint while it is true.
     */
    private boolean overlayShowing;

    public LocalImageView(Context context, int sizePx) {
        super(context);
        size = sizePx;
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundColor(0xff222222);
    }

    public LocalImageView(Context context, int sizePx, final AdapterView.OnItemClickListener listener) {
        this(context, sizePx);
        OnClickTouchListener touchListener = new OnClickTouchListener() {
            @Override
            public void onTapStarted(View v) {
                overlayShowing = true;
                invalidate();
            }

            @Override
            public void onTapCanceled(View v, boolean fromOnTapCompleted) {
                // When the cancel follows a completed tap the overlay stays on, and only
                // hideOverlayView clears it then.
                if (!fromOnTapCompleted)
                    hideOverlayView(false);
            }

            @Override
            public void onTapCompleted(View v) {
                performClick();
            }
        };
        // SelectionContext is read once here, so a view built in single mode never gets long press
        // or drag detection.
        if (!SelectionContext.getSingleMode())
            touchListener.setGestureDetector(new GestureDetector(context, new ImageGestureListener().bindTouchListener(touchListener)));
        setOnTouchListener(touchListener.toOnTouchListener());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holder.getView tags the row with its holder, so this view must be a direct child
                // of that row; with no tag the click is dropped.
                Holder holder = (Holder) ((View) getParent()).getTag();
                if (listener != null && holder != null)
                    listener.onItemClick(null, LocalImageView.this, holder.getPosition(), 0);
            }
        });
    }

    /**
     * Shows the image's thumbnail: the grid's size for a grid cell, else the small one. The same
     * image is loaded again only when forced.
     */
    public void display(final ImageEntry image, boolean isGridCell, boolean force) {
        if (image == null) {
            entry = null;
            setImageDrawable(null);
            return;
        }
        // Identity comparison: an equal but distinct ImageEntry loads again.
        if (!force && image == entry && getDrawable() != null)
            return;
        entry = image;
        // Resetting filterId makes a pending preview callback fail its check.
        filterId = -1;
        // Clearing first keeps the previous bitmap from showing while the new one loads.
        setImageDrawable(null);
        LocalImageLoader.instance().getThumbnailForImage(image, isGridCell, new ActionCallback<Object>() {
            @Override
            public void run(Object result) {
                if (entry == image)
                    setBitmap(result);
            }
        });
    }

    public void displayFilterPreview(final int filterId) {
        // There is no force flag here: the same filter reloads only when nothing is drawn.
        if (this.filterId == filterId && getDrawable() != null)
            return;
        this.filterId = filterId;
        // Nulling entry makes a pending thumbnail callback discard its result.
        entry = null;
        setImageDrawable(null);
        LocalImageLoader.instance().getPreviewForFilter(getContext(), filterId, size, new ActionCallback<Object>() {
            @Override
            public void run(Object result) {
                if (LocalImageView.this.filterId == filterId)
                    setBitmap(result);
            }
        });
    }

    private void setBitmap(Object result) {
        // The result may be an ImageDataEntry wrapper or a bare Bitmap; any other type fails the
        // cast.
        Bitmap bitmap = result instanceof ImageDataEntry ? ((ImageDataEntry) result).getBitmap() : (Bitmap) result;
        // A null or recycled bitmap is ignored, leaving the view empty.
        if (bitmap != null && !bitmap.isRecycled())
            setImageBitmap(bitmap);
    }

    public void hideOverlayView(boolean animated) {
        overlayShowing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Canvas throws when drawing a recycled bitmap, so the frame is skipped, overlay included.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().isRecycled())
            return;
        super.onDraw(canvas);
        if (overlayShowing)
            canvas.drawColor(0x66000000);
    }
}
