/*
 * Shows a horizontally scrollable strip of filter previews that slides up or fades into view and
 * marks the chosen filter. The strip is built on its first show, and never while
 * SelectionContext.getPreventStyling() is true. mIsShowing records whether the strip is meant to
 * be shown, apart from its actual visibility. toggle flips it, updateForImageViewer acts only
 * while it is true, and showIfHidden/hideIfShown change it only on animated calls. update moves
 * the selection mark from the previous filter to a new one.
 */
package com.syvitix.androidgvnu.mediapicker.ui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.mediapicker.gl.ImageProcessor;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.ui.holders.FilterViewHolder;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.SelectionContext;

public class FiltersListView extends FrameLayout {
    private LinearLayout filtersList;
    private HorizontalScrollView filtersScrollView;
    /**
     * Position of the marked filter; it starts at 0, so the first update clears the mark at
     * position 0.
     */
    private int last_filter_id = 0;
    /**
     * Set once the strip is built, so fillFiltersScrollView adds its children only once.
     */
    boolean filled = false;
    /**
     * Requested state, which can differ from getVisibility(), for example while a hide animation
     * runs or after a non-animated showIfHidden.
     */
    public boolean mIsShowing;

    public FiltersListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Builds the scroll view and its empty row but no filter items, and starts GONE so nothing
     * shows until show is called.
     */
    private void init(Context context) {
        mIsShowing = false;
        int pad = ActivityClassProvider.dp(5);
        setBackgroundResource(R.drawable.pe_filters_bg);

        filtersList = new LinearLayout(context);
        filtersList.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        filtersList.setOrientation(LinearLayout.HORIZONTAL);

        filtersScrollView = new HorizontalScrollView(context);
        filtersScrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setPadding(0, pad, 0, pad);
        filtersScrollView.addView(filtersList);
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            filtersScrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        }

        filtersScrollView.setHorizontalScrollBarEnabled(false);
        filtersScrollView.setHorizontalFadingEdgeEnabled(false);

        addView(filtersScrollView);
        setVisibility(GONE);
    }

    /**
     * Adds a pad-wide spacer, then one item per ImageProcessor.Filters row (passing that row's
     * first entry), then another spacer. Each item's id is its filter index, and the leading
     * spacer makes child index = filter position + 1, which updateVisibilityOnPosition relies on.
     */
    private void fillFiltersScrollView() {
        if (filled || SelectionContext.getPreventStyling()) {
            return;
        } else {
            filled = true;
            int pad = ActivityClassProvider.dp(5);
            View left = new View(GalleryPickerUtils.sharedInstance);
            left.setLayoutParams(new ViewGroup.LayoutParams(pad, ViewGroup.LayoutParams.MATCH_PARENT));
            filtersList.addView(left);
            for (int i = 0; i < ImageProcessor.Filters.length; i++) {
                FilterViewHolder holder = new FilterViewHolder();
                View view = holder.getView(GalleryPickerUtils.sharedInstance, null, i, ImageProcessor.Filters[i][0]);
                view.setId(i);
                filtersList.addView(view);
            }
            View right = new View(GalleryPickerUtils.sharedInstance);
            right.setLayoutParams(new ViewGroup.LayoutParams(pad, ViewGroup.LayoutParams.MATCH_PARENT));
            filtersList.addView(right);
        }
    }

    public boolean getIsShowing() {
        return this.mIsShowing;
    }

    /**
     * Does nothing unless mIsShowing is true. Otherwise it shows the strip while the image viewer
     * is showing and hides it when the viewer is not, without changing mIsShowing.
     */
    public void updateForImageViewer(boolean isImageViewerShowing) {
        if (getIsShowing()) {
            if (isImageViewerShowing) {
                show(false);
            } else {
                hide(false);
            }
        }
    }

    /**
     * Flips the requested state, applies it and returns the new state. While styling is prevented
     * it changes nothing and returns false.
     */
    public boolean toggle(boolean animated) {
        if (!SelectionContext.getPreventStyling()) {
            mIsShowing = !mIsShowing;
            if (mIsShowing) {
                show(animated);
            } else {
                hide(animated);
            }
            return mIsShowing;
        }
        return false;
    }

    /**
     * A non-animated call shows the strip without setting mIsShowing, so toggle and
     * updateForImageViewer still treat it as hidden.
     */
    public void showIfHidden(boolean animated) {
        if (!mIsShowing) {
            if (animated) {
                mIsShowing = true;
            }
            show(animated);
        }
    }

    /**
     * Builds the strip if needed and acts only when it is not already VISIBLE. The slide-in needs
     * API 12 for animate(); otherwise GalleryPickerUtils fades it in, taking 135 ms when animated
     * and the thumbnail animation duration when not.
     */
    public void show(boolean animated) {
        if (!SelectionContext.getPreventStyling()) {
            fillFiltersScrollView();
            if (android.os.Build.VERSION.SDK_INT >= 12) {
                // A running hide's cancel callback sets GONE, so the check below sees it as hidden.
                animate().cancel();
            }
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
                if (android.os.Build.VERSION.SDK_INT >= 12 && animated) {
                    showAnimated();
                } else {
                    GalleryPickerUtils.instance().fadeIn(this, null, animated ? 135 : GalleryPickerUtils.getThumbnailAnimationDuration());
                }
            }
        }
    }

    /**
     * Starts dp(116) lower and fully transparent, then animates into place over 135 ms.
     * onAnimationStart reapplies the starting values, and both end and cancel snap to the final
     * place, so an interrupted show still leaves the strip fully visible.
     */
    @TargetApi(12)
    private void showAnimated() {
        animate().cancel();
        setVisibility(VISIBLE);
        setTranslationY(ActivityClassProvider.dp(116));
        setAlpha(0);
        animate().translationY(0).alpha(1).setDuration(135).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setVisibility(VISIBLE);
                setTranslationY(ActivityClassProvider.dp(116));
                setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setAlpha(1);
                setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setAlpha(1);
                setTranslationY(0);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Mirror of showIfHidden: only animated calls clear mIsShowing.
     */
    public void hideIfShown(boolean animated) {
        if (mIsShowing) {
            if (animated) {
                mIsShowing = false;
            }
            hide(animated);
        }
    }

    /**
     * Does nothing when the strip is already GONE, and does not check getPreventStyling. The
     * fallback fades out and sets GONE in its callback, using the same durations as show.
     */
    public void hide(boolean animated) {
        if (getVisibility() != GONE) {
            if (android.os.Build.VERSION.SDK_INT >= 12 && animated) {
                hideAnimated();
            } else {
                GalleryPickerUtils.instance().fadeOut(this, new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                }, animated ? 135 : GalleryPickerUtils.getThumbnailAnimationDuration());
            }
        }
    }

    /**
     * Slides down by dp(116) while fading out over 135 ms. End and cancel both leave the strip
     * GONE at the lowered position, which is the state the cancel in show depends on.
     */
    @TargetApi(12)
    private void hideAnimated() {
        final float translation = ActivityClassProvider.dp(116);
        animate().cancel();
        animate().translationY(translation).alpha(0).setDuration(135).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setVisibility(VISIBLE);
                setTranslationY(0);
                setAlpha(1);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setAlpha(0);
                setTranslationY(translation);
                setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setAlpha(0);
                setTranslationY(translation);
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * position + 1 skips the leading spacer, and positions that getChildAt cannot find are
     * ignored. The view with id 336 inside the item switches between VISIBLE and INVISIBLE, so it
     * keeps its space in the layout.
     */
    private void updateVisibilityOnPosition(int position, boolean value) {
        View view = filtersList.getChildAt(position + 1);
        if (view != null) {
            View checkMark = view.findViewById(336);
            if (checkMark != null) {
                checkMark.setVisibility(value ? VISIBLE : INVISIBLE);
            }
        }
    }

    /**
     * Clears the mark on the previous filter before setting it on the new one, so the mark moves
     * instead of piling up.
     */
    public void update(int position) {
        updateVisibilityOnPosition(last_filter_id, false);
        last_filter_id = position;
        updateVisibilityOnPosition(position, true);
        scrollToPosition(position);
    }

    private void scrollToPosition(int position) {
    }

    /**
     * Consumes every touch that reaches this layout, so taps on its padding or gaps do not pass
     * through to views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return true;
    }
}
