/*
 * Builds and binds one cell of an image grid: a thumbnail and, outside single-selection mode, a
 * check mark in the top-right corner plus a selection border overlay. initialize makes the cell
 * square by measuring it with the width spec for both dimensions. The last width spec is kept in a
 * static field that thumbnails then use for both sides. update shows the entry, hides the cell
 * that matches the gallery's current image, and syncs the check and border with the entry's
 * checked state.
 */
package com.syvitix.androidgvnu.mediapicker.ui.holders;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.ui.ImageCheckView;
import com.syvitix.androidgvnu.mediapicker.ui.LocalImageView;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.SelectionContext;

public class ImageViewHolder extends Holder<ImageEntry> {

    public static final float GridSize = 146;
    public static final float PaddingSize = 2;


    public FrameLayout wrap;
    public LocalImageView image;
    private static int checkSize;
    public ImageCheckView check;
    public View overlay;

    private static int checkPaddingSizeSmall;
    private static int checkPaddingSize;
    private static boolean sizes_inited = false;

    /**
     * Holds the last width MeasureSpec any cell received, not a pixel width, and is shared by all
     * cells; -1 means no cell has been measured yet.
     */
    static int measuredWidth = -1;

    /**
     * Read when each thumbnail is constructed, so a listener set later reaches only the cells
     * created after that call.
     */
    private static AdapterView.OnItemClickListener onItemClickListener;

    public static void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    protected int getViewType(ImageEntry item) {
        return 0;
    }

    @Override
    protected View initialize(Context c, int viewType, ImageEntry item) {
        if (!sizes_inited) {
            sizes_inited = true;
            checkSize = ActivityClassProvider.dp(24);
            checkPaddingSizeSmall = ActivityClassProvider.dp(PaddingSize);
            checkPaddingSize = ActivityClassProvider.dp(24);

            // The total check area is dp(24) plus dp(24) plus dp(2). With padding of dp(24) on the
            // left and bottom and dp(2) on the top and right, the mark keeps a dp(24) square in
            // the top-right corner, inset by dp(2).
            checkSize += checkPaddingSize + checkPaddingSizeSmall;
        }

        wrap = new FrameLayout(c) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measuredWidth = widthMeasureSpec;
                // Passing the width spec as the height makes every cell square, whatever height
                // its parent offers.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        };
        wrap.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        image = new LocalImageView(c, AbsListView.LayoutParams.MATCH_PARENT, onItemClickListener) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Before any cell has been measured, the thumbnail measures normally; afterwards
                // it uses the shared spec for both sides.
                if (measuredWidth == -1) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(measuredWidth, measuredWidth);
                }
            }
        };
        image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        overlay = new View(c);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundResource(R.drawable.pe_selected_border);

        wrap.addView(image);

        // In single mode neither the check nor the overlay is attached, and check stays null,
        // which updateCheck allows for.
        if (!SelectionContext.getSingleMode()) {
            check = new ImageCheckView(c);
            check.setPadding(checkPaddingSize, checkPaddingSizeSmall, checkPaddingSizeSmall, checkPaddingSize);

            wrap.addView(check, new FrameLayout.LayoutParams(checkSize, checkSize, Gravity.RIGHT));
            wrap.addView(overlay);
        }

        return wrap;
    }

    @Override
    protected void getViews(View convertView, int viewType) {

    }

    public static void updateBorder(boolean checked, View overlay) {
        overlay.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    public static void updateCheck(boolean checked, ImageCheckView check) {
        // Skips the repaint when the state already matches; a null check, as in single mode, is
        // ignored.
        if (check != null && checked != check.getIsChecked()) {
            check.setIsChecked(checked);
            check.invalidate();
        }
    }

    @Override
    protected void update(Context c, int viewType, ImageEntry item) {
        // The cell that matches the gallery's current image is made invisible rather than gone, so
        // the grid keeps its slot.
        wrap.setVisibility(GalleryPickerUtils.sharedInstance != null && GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage != null && GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage.getImageId() == item.getImageId() ? View.INVISIBLE : View.VISIBLE);
        image.display(item, true, false);
        image.setTag(item);
        updateCheck(item.getIsChecked(), check);
        updateBorder(item.getIsChecked(), overlay);
    }

    public void updateImage(ImageEntry entry) {
        image.display(entry, true, true);
    }

    @Override
    protected void clear() {
        wrap = null;
        check = null;
        image = null;
    }
}
