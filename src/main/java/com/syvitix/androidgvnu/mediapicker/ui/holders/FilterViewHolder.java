/*
 * Builds and binds one tile of a filter list: a square preview of the filter, a highlight border
 * behind it, and the filter name at the bottom. The item is the filter name, while the tile's
 * adapter position serves as the filter id. update compares that position with the current image's
 * filter id to show the border, and asks the preview to draw that position. A shared touch
 * listener turns a completed tap into applying that filter to the current image.
 */
package com.syvitix.androidgvnu.mediapicker.ui.holders;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.mediapicker.gallery.InlineUtils;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.ui.LocalImageView;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.OnClickTouchListener;

public class FilterViewHolder extends Holder<String> {

    private FrameLayout wrap;
    private LocalImageView image;
    private TextView name;
    private View selection;

    private static boolean sizes_inited = false;
    private static int row_size;
    private static int row_padding;
    private static int row_height;
    private static int name_padding;
    private static int image_padding;

    @Override
    protected int getViewType(String item) {
        return 0;
    }

    @Override
    protected View initialize(Context c, int viewType, String item) {
        // Sizes are static and set on the first call only; image_padding uses 2.0 or 3.5 as its dp
        // argument, depending on whether the density is below 2.
        if (!sizes_inited) {
            row_size = ActivityClassProvider.dp(85);
            row_padding = ActivityClassProvider.dp(3);
            row_height = ActivityClassProvider.dp(116);
            name_padding = ActivityClassProvider.dp(9);
            image_padding = ActivityClassProvider.dp(ActivityClassProvider.getDensity() < 2 ? 2.0f : 3.5f);
            sizes_inited = true;
        }

        wrap = new FrameLayout(c);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(row_size, row_height));

        image = new LocalImageView(c, row_size);
        image.setPadding(image_padding, image_padding, image_padding, image_padding);
        image.setBackgroundColor(0);

        selection = new View(c);
        selection.setId(336);
        selection.setBackgroundResource(R.drawable.pe_filters_border);
        selection.setVisibility(View.INVISIBLE);

        name = new TextView(c);
        name.setTypeface(ActivityClassProvider.getDefaultTypeface());
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        name.setTextColor(0xffffffff);
        name.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        name.setPadding(0, 0, 0, name_padding);

        // The border and the image share the same row_size square at the top, and the border is
        // added first so it sits under the image. The name spans the full row_height with bottom
        // gravity, so with dp(116) against dp(85) its text sits under the square, lifted by
        // name_padding.
        wrap.addView(selection, new FrameLayout.LayoutParams(row_size, row_size, Gravity.TOP));
        wrap.addView(image, new FrameLayout.LayoutParams(row_size, row_size, Gravity.TOP));
        wrap.addView(name, new FrameLayout.LayoutParams(row_size, row_height, Gravity.BOTTOM));

        // A single static listener is shared by every tile; it finds the tile's holder through the
        // view's tag.
        wrap.setOnTouchListener(onTouchListener);

        return wrap;
    }

    @Override
    protected void getViews(View convertView, int viewType) {

    }

    @Override
    protected void update(Context c, int viewType, String item) {
        name.setText(item);
        // The border shows only when a shared instance exists, a current image is set and that
        // image's filter id equals this tile's position; otherwise it is invisible but keeps its
        // space.
        if (GalleryPickerUtils.sharedInstance != null && GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage != null && GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage.getFilterId() == getPosition()) {
            selection.setVisibility(View.VISIBLE);
        } else {
            selection.setVisibility(View.INVISIBLE);
        }
        image.displayFilterPreview(getPosition());
    }

    @Override
    protected void clear() {
        wrap = null;
        image = null;
        name = null;
    }

    private static View.OnTouchListener onTouchListener = new OnClickTouchListener() {
        @Override
        public void onTapCompleted(View view) {
            // A null shared instance, view or tag makes the tap do nothing.
            if (GalleryPickerUtils.sharedInstance != null && view != null) {
                FilterViewHolder holder = (FilterViewHolder)view.getTag();
                if (holder != null) {
                    // When filters are supported, the filter is applied only if there is a current
                    // image and it has not failed; otherwise the tap is ignored. When filters are
                    // not supported, a toast is shown whatever the state of the current image.
                    if (GalleryPickerUtils.getAreFiltersSupported()) {
                        if (GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage != null && !GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage.getIsImageFailed()) {
                            InlineUtils.applyFilter(GalleryPickerUtils.sharedInstance, holder.getPosition(), GalleryPickerUtils.sharedInstance.getGalleryContext().currentImage, false);
                        }
                    } else {
                        GalleryPickerUtils.showFiltersToast();
                    }
                }
            }
        }

        @Override
        public void onTapStarted(View view) {

        }

        @Override
        public void onTapCanceled(View view, boolean beforeCompleted) {

        }
    }.setCancelOnViewMove(true).toOnTouchListener();
}
