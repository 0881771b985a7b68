/*
 * Turns touch gestures on an image grid cell into selection actions. onDown records the touched
 * cell's position, column, grid geometry and checkbox hit area, then posts a 300 ms long press;
 * later callbacks reuse that state. A tap inside the checkbox area selects that cell, a drag
 * across cells selects through SelectionContext, and a long press enters selection mode.
 * bindTouchListener must be called before gestures arrive, because the current view comes from
 * that listener.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syvitix.androidgvnu.mediapicker.gallery.ImagesGridFragment;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;
import com.syvitix.androidgvnu.mediapicker.utils.OnClickTouchListener;
import com.syvitix.androidgvnu.mediapicker.utils.SelectionContext;

public class ImageGestureListener implements GestureDetector.OnGestureListener {
    CancellableRunnable postedLongPress;
    /**
     * Checked state of the cell under the finger at onDown; it is passed to every selection made
     * during the drag.
     */
    boolean mode = false;
    int[] coords = new int[2];
    int[] checkCoords = new int[2];
    /**
     * Right edge of the checkbox hit area, -1 until onDown sets it.
     */
    int checkBound = -1;
    int numColumns;
    int cellSize;
    int index = -1;
    int column = -1;
    int lastIndex = -1;
    OnClickTouchListener bindedTouchListener;
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        boolean validated = false;
        ImagesGridFragment fragmentCurrent = null;
        ImageViewHolder imageHolder = null;
        // The lookups can throw when no album fragment or holder is available. Both then stay null
        // and the down event is rejected.
        try {
            fragmentCurrent = GalleryPickerUtils.sharedInstance.getGalleryContext().currentAlbumFragment;
            imageHolder = SelectionContext.getImageHolderFromView((View) bindedTouchListener.getCurrentView().getParent());
        } catch (Throwable e) {
            Loggable.Error("Error in onDown", e);
        }
        if (imageHolder != null && fragmentCurrent != null) {
            validated = true;
            imageHolder.wrap.getLocationInWindow(coords);

            mode = SelectionContext.getIsCheckedFromView(imageHolder.image);

            numColumns = fragmentCurrent.getNumColumns();
            cellSize = fragmentCurrent.getColumnSize();
            index = imageHolder.getPosition();
            lastIndex = index;
            // Start column, e.g. index 7 in 3 columns gives column 1.
            column = index % numColumns;
            // Cell size plus 2 dp, e.g. a 100 px cell with 2 dp equal to 4 px gives 104.
            checkBound = cellSize + ActivityClassProvider.dp(2);
            checkCoords[0] = imageHolder.check.getLeft();
            checkCoords[1] = imageHolder.check.getBottom();
            // The long press is timed here, 300 ms after down, rather than left to the detector.
            postLongPress();
        }
        return validated;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Cancels the pending long press, so a tap does not fire it as well.
        onCanceled();

        boolean isHandled = false;
        int x = (int) Math.floor(motionEvent.getX());
        int y = (int) Math.floor(motionEvent.getY());
        // A checkbox hit needs x in [check left, checkBound) and y in (0, check bottom]. Taps
        // outside this area are not handled here.
        if (x < checkBound && x >= checkCoords[0] && y > 0 && y <= checkCoords[1]) {
            dropBindedTouch();

            select(index);
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        // Any movement cancels the pending long press.
        cancelLongPress();

        int x = (int) Math.floor(motionEvent2.getX());
        int pY = (int) Math.floor(motionEvent2.getY());

        // The coordinates are relative to the start view, so dividing by the cell size counts the
        // rows and columns crossed. Floor keeps negative values correct, e.g. y = -10 with a 100
        // px cell gives row -1.
        int rowShift = (int) Math.floor((float) pY / cellSize);
        int columnShift = (int) Math.floor((float) x / cellSize);

        // E.g. index 7 in 3 columns with rowShift 1 and columnShift -1 gives 7 + 3 - 1 = 9.
        int newPosition = index + numColumns * rowShift + columnShift;
        // Skips the start cell and the last handled cell, so each new cell triggers one selection.
        if (newPosition != index && newPosition != lastIndex) {
            int newColumn = column + columnShift;
            // Rejects drags past the left or right edge, which would otherwise wrap into another
            // row; e.g. column 2 of 3 plus a shift of 1 gives 3 and is ignored.
            if (newColumn >= 0 && newColumn < numColumns) {
                lastIndex = newPosition;

                // When enterSelectionMode returns true, the start cell is selected first and then
                // the new cell, without sound; otherwise only the new cell is selected.
                if (SelectionContext.enterSelectionMode(mode)) {
                    select(index);
                    SelectionContext.performSelection(newPosition, mode);
                } else
                    select(newPosition);
            }
        }

        if (!SelectionContext.getIsInSelectionMode()) {
            // Scrolling stays on only for mostly vertical moves, where |dy| exceeds |dx| / 2; e.g.
            // dx 10 with dy 6 keeps it, dy 4 turns it off.
            SelectionContext.setScrollEnabled(Math.abs(distanceY) > Math.abs(distanceX) / 2);
        }

        // The scroll counts as consumed only while selection mode is on.
        return SelectionContext.getIsInSelectionMode();
    }

    /**
     * Plays the sound effect for performSelection's result on the current view, passing false as
     * the last flag where the long press passes true.
     */
    private void select(int position) {
        SelectionContext.playSoundEffect(bindedTouchListener.getCurrentView(), SelectionContext.performSelection(
                position, mode
        ), false);
    }

    void postLongPress() {
        // Drops any earlier pending press, so at most one is queued.
        cancelLongPress();
        if (getCurrentView() != null) {
            postedLongPress = new CancellableRunnable() {
                @Override
                public void run() {
                    onLongPress(null);
                }
            };
            // The run-once wrapper skips the task after cancel, so it never has to be removed from
            // the view's queue.
            getCurrentView().postDelayed(postedLongPress.toOnceRunnable(), 300);
        }
    }

    void cancelLongPress() {
        if (postedLongPress != null) {
            postedLongPress.cancel();
            postedLongPress = null;
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        // Runs from the posted task with a null event; onCanceled clears the pending post and
        // turns scrolling back on.
        onCanceled();

        if (SelectionContext.enterSelectionMode(mode)) {
            dropBindedTouch();

            // Selects the current view's wrapper using the mode SelectionContext now holds, not
            // the mode field.
            SelectionContext.playSoundEffect(getCurrentView(), SelectionContext.performSelection(
                    getCurrentWrapper(), SelectionContext.getSelectionMode()
            ), true);
        }
    }

    /**
     * Resets what a gesture changed: the pending long press and any disabled scrolling.
     */
    public void onCanceled() {
        cancelLongPress();

        SelectionContext.setScrollEnabled(true);
    }

    private View getCurrentView() {
        return bindedTouchListener == null ? null : bindedTouchListener.getCurrentView();
    }

    private View getCurrentWrapper() {
        return getCurrentView() == null ? null : (View) getCurrentView().getParent();
    }

    private void dropBindedTouch() {
        if (bindedTouchListener != null)
            bindedTouchListener.dropTouch();
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        // Flings are not consumed; onScroll handles movement.
        return false;
    }

    /**
     * Returns this, so binding can be chained onto construction.
     */
    public ImageGestureListener bindTouchListener(OnClickTouchListener listener) {
        bindedTouchListener = listener;
        return this;
    }
}
