/*
 * Keeps the picker's request and its current selection in static fields shared by every caller, so
 * there is one picker session at a time. initialize(int, boolean, boolean) resets all of it and
 * should come first. initialize(List) then rebuilds the selection from the images' checked flags.
 * The performSelection overloads turn a touch into a check or an uncheck: the View and position
 * overloads find the grid image and skip one already in the gesture's target state. They then pass
 * to the View/ImageEntry overload, which applies the limit and updates the cell, footer badge and
 * album counter through GalleryPickerUtils.sharedInstance.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;

import com.syvitix.androidgvnu.mediapicker.GalleryPickerActivity;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.gallery.ImagesGridFragment;
import com.syvitix.androidgvnu.mediapicker.ui.LocalImageView;
import com.syvitix.androidgvnu.mediapicker.ui.holders.ImageViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * What the picker was asked for (limit, single mode, square crop, options, edit mode) and what is
 * selected, in the order it was selected. The selection results are OnImageTouchListener's
 * CheckConstants.
 */
public class SelectionContext {
    /**
     * Maximum number of selected images; the -1 default, like any value of 0 or less, means
     * unlimited, since addImageToSelected and performSelection only test it when it is above 0.
     */
    private static int limit = -1;
    private static boolean singleMode;
    private static boolean needSquare;
    private static boolean preventStyling;
    private static boolean singleImageShowing;
    private static boolean editMode;
    /**
     * A copy of the paths given to setEditModeEnabled, or null; getPassedItems hands out this list
     * itself.
     */
    private static ArrayList<String> passedItems;
    private static ArrayList<String> completeOptions;
    private static ArrayList<String> completeSingleOptions;
    /**
     * Selected images in selection order. initialize and retrieveSelectedImages replace the list
     * rather than clear it, so a list handed out earlier keeps its contents.
     */
    private static List<ImageEntry> selected = new ArrayList<ImageEntry>();
    /**
     * True while a gesture is under way; selectionMode below is the checked state it started from,
     * and it stays set after leaving until the next enter.
     */
    private static boolean inSelectionMode;
    private static boolean selectionMode;
    private static boolean scrollEnabled = true;

    /**
     * A limit of 0 or less means no limit.
     */
    public static void initialize(int selectionLimit, boolean single, boolean square) {
        limit = selectionLimit;
        singleMode = single;
        needSquare = square;
        // Everything else goes back to its default, so nothing from an earlier picker session
        // carries into this one.
        preventStyling = false;
        singleImageShowing = false;
        editMode = false;
        passedItems = null;
        completeOptions = null;
        completeSingleOptions = null;
        selected = new ArrayList<ImageEntry>();
        inSelectionMode = false;
        scrollEnabled = true;
    }

    /**
     * The selection becomes the checked ones of these images.
     */
    public static void initialize(List<ImageEntry> images) {
        // Rebuilt in the images' own order, so any earlier selection order is lost; unchecked
        // images are dropped.
        selected = new ArrayList<ImageEntry>();
        for (ImageEntry image : images)
            if (image.getIsChecked())
                selected.add(image);
    }

    public static void setCompleteOptions(ArrayList<String> options, ArrayList<String> singleOptions) {
        completeOptions = options;
        completeSingleOptions = singleOptions;
    }

    /**
     * The options, then the options for a single image while at most one is selected.
     */
    public static CharSequence[] getCompleteOptions() {
        List<String> result = new ArrayList<String>();
        if (completeOptions != null)
            result.addAll(completeOptions);
        // With two or more selected, the single-image options are left out: 3 general and 2 single
        // options give 5 entries for one selection and 3 for two.
        if (completeSingleOptions != null && getSelectedCount() <= 1)
            result.addAll(completeSingleOptions);
        return result.toArray(new CharSequence[result.size()]);
    }

    public static int getCompleteOptionsSize() {
        // Counts only the general options, so an index below this value falls among
        // completeOptions in getCompleteOptions' result.
        return completeOptions == null ? 0 : completeOptions.size();
    }

    public static void setPreventStyling(boolean value) {
        preventStyling = value;
    }

    public static boolean getPreventStyling() {
        return preventStyling;
    }

    public static boolean getNeedSquare() {
        return needSquare;
    }

    public static void setSingleImageShowing(boolean value) {
        singleImageShowing = value;
    }

    public static boolean getIsSingleImageShowing() {
        return singleImageShowing;
    }

    public static void setSingleModeEnabled(boolean value) {
        singleMode = value;
    }

    public static boolean getSingleMode() {
        return singleMode;
    }

    public static void setEditModeEnabled(boolean value, ArrayList<String> paths) {
        editMode = value;
        // Copied so later changes to the caller's list don't alter the passed items; null stays
        // null.
        passedItems = paths == null ? null : new ArrayList<String>(paths);
    }

    public static boolean getIsInEditMode() {
        return editMode;
    }

    public static ArrayList<String> getPassedItems() {
        return passedItems;
    }

    public static int getSelectedCount() {
        return selected.size();
    }

    /**
     * False when the image is selected already or the limit is reached.
     */
    public static boolean addImageToSelected(ImageEntry image) {
        // contains relies on ImageEntry equality. With limit 3 and 3 selected, a fourth add
        // returns false and the image stays unchecked.
        if (selected.contains(image) || (limit > 0 && selected.size() >= limit))
            return false;
        image.setIsChecked(true);
        selected.add(image);
        return true;
    }

    /**
     * The selected images, in the order of selection; the selection is empty afterwards.
     */
    public static List<ImageEntry> retrieveSelectedImages() {
        // Hands over the list itself, not a copy; the new empty list keeps later selections out of
        // it.
        List<ImageEntry> result = selected;
        selected = new ArrayList<ImageEntry>();
        return result;
    }

    /**
     * Checks the image or unchecks it, and shows it in its grid cell (the wrap, when given), the
     * badge and its album's counter. Over the limit the badge shakes and nothing changes.
     */
    public static int performSelection(View wrap, ImageEntry image) {
        // CANCELED is the one result playSoundEffect keeps silent.
        if (image == null)
            return OnImageTouchListener.CheckConstants.CANCELED;
        GalleryPickerActivity activity = GalleryPickerUtils.sharedInstance;
        // The new state is the opposite of the image's flag, so each call toggles.
        boolean checked = !image.getIsChecked();
        // Only checking is limited; unchecking always goes through. With limit 2 and 2 selected,
        // checking a third shakes the badge and returns CANCELED_WITH_SOUND, which, unlike
        // CANCELED, still clicks.
        if (checked && limit > 0 && selected.size() >= limit) {
            if (activity != null)
                activity.getFooterView().shakeBadge();
            return OnImageTouchListener.CheckConstants.CANCELED_WITH_SOUND;
        }
        image.setIsChecked(checked);
        if (checked)
            selected.add(image);
        else
            selected.remove(image);
        // A null wrap, or one tagged with something else, gets no visual update; the flag and the
        // selection have changed regardless.
        if (wrap != null && wrap.getTag() instanceof ImageViewHolder)
            updateHolder((ImageViewHolder) wrap.getTag(), checked);
        // Without an activity the selection still changes, but no badge or album counter is
        // updated.
        if (activity != null) {
            activity.getFooterView().setBadge(selected.size(), true);
            if (activity.getGalleryContext().albumsFragment != null)
                activity.getGalleryContext().albumsFragment.updateAlbumSelectedCount(image.getBucketId(), checked);
        }
        return checked ? OnImageTouchListener.CheckConstants.CHECKED : OnImageTouchListener.CheckConstants.UNCHECKED;
    }

    /**
     * Sets the image at the grid position to the opposite of mode, the state the gesture started
     * from; an image in that state already is left.
     */
    public static int performSelection(int gridPosition, boolean mode) {
        // The grid is the current album's; without an activity or album the result is CANCELED.
        ImagesGridFragment grid = GalleryPickerUtils.sharedInstance == null ? null : GalleryPickerUtils.sharedInstance.getGalleryContext().currentAlbumFragment;
        if (grid == null || gridPosition < 0 || gridPosition >= grid.getGridView().getCount())
            return OnImageTouchListener.CheckConstants.CANCELED;
        ImageEntry image = grid.getImageAt(gridPosition);
        // mode is the state the gesture started from: a gesture begun on an unchecked image (mode
        // false) checks only unchecked images and skips checked ones.
        if (image.getIsChecked() != mode)
            return OnImageTouchListener.CheckConstants.CANCELED;
        return performSelection(grid.getGridViewAt(gridPosition), image);
    }

    public static int performSelection(View wrap, boolean mode) {
        ImageViewHolder holder = getImageHolderFromView(wrap);
        // Goes through the holder's position, so the image is looked up from the grid rather than
        // from the view.
        return holder == null ? OnImageTouchListener.CheckConstants.CANCELED : performSelection(holder.getPosition(), mode);
    }

    public static void updateImageViewSelected(int gridIndex, boolean checked) {
        ImagesGridFragment grid = GalleryPickerUtils.sharedInstance == null ? null : GalleryPickerUtils.sharedInstance.getGalleryContext().currentAlbumFragment;
        // Nothing happens when no grid is showing or the index has no view.
        View wrap = grid == null ? null : grid.getGridViewAt(gridIndex);
        if (wrap != null && wrap.getTag() instanceof ImageViewHolder)
            updateHolder((ImageViewHolder) wrap.getTag(), checked);
    }

    private static void updateHolder(ImageViewHolder holder, boolean checked) {
        ImageViewHolder.updateCheck(checked, holder.check);
        ImageViewHolder.updateBorder(checked, holder.overlay);
    }

    public static ImageViewHolder getImageHolderFromView(View wrap) {
        // The wrap's tag must be an ImageViewHolder or null, as the cast is not checked.
        return wrap == null ? null : (ImageViewHolder) wrap.getTag();
    }

    public static boolean getIsCheckedFromView(LocalImageView view) {
        return ((ImageEntry) view.getTag()).getIsChecked();
    }

    /**
     * True only when the mode starts now; mode is the checked state the gesture started from.
     */
    public static boolean enterSelectionMode(boolean mode) {
        // A second enter while a gesture is active keeps the first gesture's mode.
        if (inSelectionMode)
            return false;
        inSelectionMode = true;
        selectionMode = mode;
        return true;
    }

    public static boolean getIsInSelectionMode() {
        return inSelectionMode;
    }

    public static void leaveSelectionMode() {
        inSelectionMode = false;
    }

    public static boolean getSelectionMode() {
        return selectionMode;
    }

    public static void setScrollEnabled(boolean value) {
        scrollEnabled = value;
    }

    public static boolean getScrollEnabled() {
        return scrollEnabled;
    }

    public static void playSoundEffect(View view, int result, boolean longPress) {
        // Only CANCELED is silent; CANCELED_WITH_SOUND, CHECKED and UNCHECKED all click, and a
        // long press adds haptic feedback.
        if (view == null || result == OnImageTouchListener.CheckConstants.CANCELED)
            return;
        view.playSoundEffect(SoundEffectConstants.CLICK);
        if (longPress)
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }
}
