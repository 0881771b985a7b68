/*
 * Shows an album's ImageEntry list in a black GridView whose column count comes from the screen
 * width; the grid is built once and reused across onCreateView calls. Tapping a cell reaches
 * openImage through the listener registered on ImageViewHolder, and openImage passes the index,
 * entry, whole list and cell view to the ImagesGridCallback. Touches are blocked at their start
 * while SelectionContext reports selection mode or scrolling disabled. setAlbumData swaps the
 * data, and updateList notifies the adapter.
 */
package com.syvitix.androidgvnu.mediapicker.gallery;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImagesGridCallback;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.providers.FragmentClassProvider;
import com.syvitix.androidgvnu.mediapicker.ui.LocalImageView;
import com.syvitix.androidgvnu.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.LocalImageLoader;
import com.syvitix.androidgvnu.mediapicker.utils.SelectionContext;

import java.util.ArrayList;
import java.util.List;

public class ImagesGridFragment extends FragmentClassProvider {

    private List<ImageEntry> images = new ArrayList<>();
    private GridView contentView;
    private ImagesGridCallback callback;
    /**
     * The clicked cell is cast to LocalImageView; openImage ignores positions outside the list.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openImage(position, (LocalImageView) view);
        }
    };
    private ImagesListAdapter adapter;
    private int bucketId;

    public void setCallback(ImagesGridCallback callback) {
        
        this.callback = callback;
    }

    /**
     * Converts an adapter index to a child index by subtracting the first visible position. For an
     * item that is off screen, getChildAt returns null.
     */
    public View getGridViewAt(int index) {
        
        return getContentView().getChildAt(index - getContentView().getFirstVisiblePosition());
    }

    public void openImage(int index, LocalImageView view) {
        
        if (callback != null && index >= 0 && index < images.size())
            callback.onImageOpened(index, images.get(index), images, view);
    }

    /**
     * Stores the list as given; the grid shows it only after updateList.
     */
    public void setAlbumData(int newBucketId, List<ImageEntry> newImages) {
        
        bucketId = newBucketId;
        images = newImages;
    }

    public ImageEntry getImageAt(int index) {
        
        return images.get(index);
    }

    public int getBucketId() {
        
        return bucketId;
    }

    public GridView getGridView() {
        
        return getContentView();
    }

    /**
     * The click listener is registered on every call, even when the grid already exists, and the
     * grid is then built only once.
     */
    private GridView getContentView() {
        ImageViewHolder.setOnItemClickListener(onItemClickListener);

        if (contentView != null)
            return contentView;

        contentView = new GridView(GalleryPickerUtils.sharedInstance) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return !SelectionContext.getIsInSelectionMode() && SelectionContext.getScrollEnabled() &&
                        super.onInterceptTouchEvent(ev);
            }

            //disable scrolling while in selection mode
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                boolean result;

                // Only ACTION_DOWN is gated. A view that rejects the down event normally gets no
                // more events of that gesture, while a gesture already accepted keeps scrolling.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        result = !SelectionContext.getIsInSelectionMode() && SelectionContext.getScrollEnabled() &&
                                super.onTouchEvent(ev);
                        break;

                    default:
                        result = super.onTouchEvent(ev);
                        break;
                }

                return result;
            }
        };
        final int padding = ActivityClassProvider.dp(2.0F);

        contentView.setCacheColorHint(0xFF000000);
        contentView.setBackgroundColor(0xFF000000);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setColumnWidth(ActivityClassProvider.dp(146.0F));
        contentView.setHorizontalSpacing(ActivityClassProvider.dp(2.0F));
        contentView.setVerticalSpacing(ActivityClassProvider.dp(2.0F));
        contentView.setPadding(padding, ActivityClassProvider.dp(50.0F), padding, ActivityClassProvider.dp(2.0F));
        contentView.setSelector(new ColorDrawable(0));
        contentView.setClipToPadding(false);
        contentView.setClipChildren(false);

        updateColumnsSize();

        contentView.setGravity(Gravity.CENTER);
        contentView.setAdapter(adapter = new ImagesListAdapter());

        return contentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached grid is detached from its FrameLayout parent so it can be attached again.
        if (contentView != null) {
            if (contentView.getParent() != null)
                ((FrameLayout) contentView.getParent()).removeView(contentView);
            return contentView;
        }


        return getContentView();
    }

    public void updateList() {
        
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Needs the grid to exist. The saved position is applied by the next updateColumnsSize.
     */
    public void rememberPosition() {
        
        mSelectedPosition = contentView.getFirstVisiblePosition();
    }

    /**
     * True only when at least two positions are visible. For example, first 0 and last 0 give
     * false.
     */
    public boolean checkAvailable() {
        
        return contentView.getLastVisiblePosition() > 0 &&
                contentView.getFirstVisiblePosition() >= 0 &&
                contentView.getLastVisiblePosition() - contentView.getFirstVisiblePosition() > 0;
    }

    private int mColumnSize, mNumColumns;

    // first visible position restored by updateColumnsSize
    private int mSelectedPosition = -1;

    /**
     * The thumbnail task limit is set once, while it is at most 0: columns along the longer screen
     * side times rows along the shorter side plus one. For example, 1920x1080 with 142dp=426px
     * gives 5 times 4, so 20.
     */
    public void updateColumnsSize() {
        
        final Resources res = ActivityClassProvider.getStaticLocalContext().getResources();
        final int screenWidth = res.getDisplayMetrics().widthPixels;
        final int columnWidth = ActivityClassProvider.dp(142.0F);
        if (LocalImageLoader.instance().getThumbTasksLimit() <= 0) {
            final int maxScreenSize = ActivityClassProvider.getScreenMaxSize();
            final int minScreenSize = ActivityClassProvider.getScreenMinSize();
            int maxColumns = (int) Math.ceil((float) maxScreenSize / columnWidth);
            final int maxRows = (int) Math.ceil((float) minScreenSize / columnWidth) + 1;
            LocalImageLoader.instance().setThumbTasksLimit(maxColumns * maxRows);
        }

        // For example, a width of 1080 gives ceil(2.54)=3 columns of 1080/3-2=358px. This
        // overrides the 146dp width set when the grid was built.
        mNumColumns = (int) Math.ceil((float) screenWidth / columnWidth);
        mColumnSize = (int) ((float) screenWidth / mNumColumns) - 2;

        contentView.setNumColumns(mNumColumns);
        contentView.setColumnWidth(mColumnSize);
        // mSelectedPosition starts at -1 until rememberPosition stores a real position.
        contentView.setSelection(mSelectedPosition);
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    public int getColumnSize() {
        return mColumnSize;
    }

    /**
     * Items are read only through getView, so getItem returns null and every id is 0. A recycled
     * view's holder is reused from its tag.
     */
    private class ImagesListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ImageViewHolder holder = (view != null && view.getTag() != null) ? (ImageViewHolder) view.getTag() : new ImageViewHolder();

            return holder.getView(GalleryPickerUtils.sharedInstance, view, i, images.get(i));
        }
    }

}
