/*
 * Builds and fills one row of an album list: a square preview thumbnail on the left, the album
 * name with an optional camera icon, a count line under the name, and a thin divider along the
 * bottom. initialize creates the view tree for a row and stores its child views in fields. update
 * then rebinds those same views to each AlbumEntry, and updateImage redraws only the thumbnail.
 * Pixel sizes are static: they are computed on the first initialize and shared by every row.
 */
package com.syvitix.androidgvnu.mediapicker.ui.holders;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.mediapicker.GalleryPickerActivity;
import com.syvitix.androidgvnu.mediapicker.entries.AlbumEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.ui.LocalImageView;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;

public class AlbumViewHolder extends Holder<AlbumEntry> {

    private LinearLayout wrapper;
    private RelativeLayout wrap;
    private TextView name;
    private ImageView camera_icon;
    private TextView count;
    private LocalImageView image;
    private DividerView divider;

    /**
     * Guards the one-time size setup in initialize; once it is true, later rows reuse the stored
     * sizes, so the values come from the state at the first call.
     */
    private static boolean sizes_inited = false;

    private static int row_size;

    private static int name_padding_left;
    private static int name_padding_top;
    private static int name_padding_bottom;

    private static int image_size;

    private static int camera_padding;
    private static int camera_offset;

    @Override
    protected int getViewType(AlbumEntry item) {
        // Every album row uses the same layout, so a single view type lets any recycled row serve
        // any entry.
        return 0;
    }

    @Override
    protected View initialize(Context c, int viewType, AlbumEntry item) {
        if (!sizes_inited) {
            sizes_inited = true;

            row_size = ActivityClassProvider.dp(74);

            name_padding_left = ActivityClassProvider.dp(17);
            name_padding_top = ActivityClassProvider.dp(1);
            name_padding_bottom = ActivityClassProvider.dp(2);

            camera_padding = - ActivityClassProvider.dp(4);
            camera_offset = ActivityClassProvider.dp(0.5f);

            // The thumbnail takes the first dp(74) as a square, and the row then grows to
            // dp(74)+dp(1). That leaves a strip at the bottom for the dp(1)-high divider, which is
            // aligned to the parent bottom, so the divider does not overlap the image.
            image_size = row_size;
            row_size += ActivityClassProvider.dp(1);
        }

        // The context must be a GalleryPickerActivity or this cast throws. Its list padding insets
        // both the row content and the divider on the left and right.
        int itemPadding = ((GalleryPickerActivity) c).getListPadding();

        wrapper = new LinearLayout(c);
        wrapper.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, row_size));
        wrapper.setPadding(itemPadding, 0, itemPadding, 0);

        wrap = new RelativeLayout(c);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        GalleryPickerUtils.instance().setSelector(wrap, true, 0x9933b5e5);

        image = new LocalImageView(c, image_size);
        image.setLayoutParams(new RelativeLayout.LayoutParams(image_size, image_size));

        LinearLayout nameWrap = new LinearLayout(c);
        nameWrap.setOrientation(LinearLayout.VERTICAL);
        nameWrap.setGravity(Gravity.CENTER_VERTICAL);
        // A left padding of image_size plus name_padding_left starts the text just right of the
        // thumbnail, because the thumbnail and this column both sit at the left edge of the same
        // RelativeLayout.
        nameWrap.setPadding(name_padding_left + image_size, name_padding_top, 0, 0);

        name = new TextView(c);
        name.setTextColor(0xffffffff);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        name.setPadding(0, 0, 0, name_padding_bottom);

        count = new TextView(c);
        count.setTextColor(0xffa0a1a3);
        count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        camera_icon = new ImageView(c);
        camera_icon.setScaleType(ImageView.ScaleType.CENTER);
        camera_icon.setImageResource(R.drawable.pe_camera_small);
        // Hidden by default; update shows it only for entries marked as camera.
        camera_icon.setVisibility(View.GONE);
        camera_icon.setPadding(camera_padding, 0, 0, camera_offset);

        LinearLayout nameContainer = new LinearLayout(c);
        nameContainer.setOrientation(LinearLayout.HORIZONTAL);
        nameContainer.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ActivityClassProvider.dp(1));
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dividerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        divider = new DividerView(c);
        divider.setLayoutParams(dividerParams);
        divider.setPadding(itemPadding, 0, itemPadding, 0);

        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        nameParams.addRule(RelativeLayout.CENTER_VERTICAL);

        nameContainer.addView(camera_icon);
        nameContainer.addView(name);

        nameWrap.addView(nameContainer);
        nameWrap.addView(count);

        wrap.addView(image);
        wrap.addView(nameWrap, nameParams);
        wrap.addView(divider);

        wrapper.addView(wrap);

        return wrapper;
    }

    @Override
    protected void getViews(View convertView, int viewType) {

    }

    /**
     * Redraws only the thumbnail with a new entry, passing true as the third display argument
     * where update passes false; the name, count and divider are left unchanged.
     */
    public void updateImage(ImageEntry entry) {
        image.display(entry, false, true);
    }

    @Override
    public void update(Context c, int viewType, AlbumEntry item) {
        name.setText(item.getBucketName());
        // Shows the counter text alone, or the counter followed by "; " and the selected counter
        // when at least one item in the album is selected.
        count.setText(item.getCounter() + (item.getSelectedCount() > 0 ? "; " + item.getSelectedCounter() : ""));
        image.display(item.getPreview(), false, false);
        // A row that has a following album gets the divider color; the last row, with no next
        // entry, gets the second fill color.
        divider.setHasDivider(item.getHasNext());

        camera_icon.setVisibility(item.getIsCamera() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void clear() {
        wrapper = null;
        wrap = null;
        name = null;
        camera_icon = null;
        image = null;
        count = null;
    }

    /**
     * Draws nothing but a solid fill over its own bounds, choosing one of two colors by the
     * hasDivider flag, which starts true until update sets it.
     */
    private static class DividerView extends View {

        private boolean hasDivider = true;

        public DividerView(Context context) {
            super(context);
        }

        public void setHasDivider(boolean hasDivider) {
            this.hasDivider = hasDivider;
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawColor(hasDivider ? 0xff3b3b3b : 0xff1a1a1a);
        }
    };

    private static View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (GalleryPickerUtils.sharedInstance != null && GalleryPickerUtils.sharedInstance.getGalleryContext().albumsFragment != null) {
                AlbumViewHolder holder = (AlbumViewHolder) v.getTag();
                if (holder != null) {
                    GalleryPickerUtils.sharedInstance.getGalleryContext().albumsFragment.onItemClick(holder.getPosition());
                }
            }
        }
    };
}
