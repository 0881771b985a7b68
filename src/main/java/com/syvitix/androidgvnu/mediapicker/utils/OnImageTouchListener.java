/*
 * Runs each touch on a view through a GestureDetector to drive tapping and drag selection of image
 * cells. A single tap calls onTap on the touched view and plays a click sound. A long press, or a
 * mostly horizontal drag, taps the view and enters selection mode, recording whether that tap
 * checked it. Each UP or CANCEL ends selection mode and calls onSelectionModeCompleted, even if
 * selection mode never started.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

public abstract class OnImageTouchListener
{
	public abstract int onTap(View v);
	public abstract void onIndexSelected(int index);
	public abstract int getCurrentCellSize();

	public abstract void onSelectionModeStarted();
	public abstract void onSelectionModeCompleted();


	private boolean mIsInSelectionMode = false;
	private boolean mDoCheck = false;

	private View currentView;
	private GestureDetector gestureDetector;
    private View.OnTouchListener onTouchListener;

	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent motionEvent) {
			// Returning true makes the detector report the down as handled, so onTouched claims it
			// and the view keeps receiving the gesture.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent motionEvent) {}

		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent) {
			Loggable.Error("OnSingleTapUp");

			if(!mIsInSelectionMode) {
				tapCurrentView(true);
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
			Loggable.Error("OnScroll %f %f", distanceX, distanceY);

			if(!mIsInSelectionMode) {
				distanceX = Math.abs(distanceX);
				// Selection starts when the horizontal distance is
				// at least 15 and above 90% of the vertical. Example: 20 and 21 gives 20 > 18.9,
				// so it starts.
				distanceY = Math.abs(distanceY) * 0.9f;    // if velocity vertical higher to 10% then horizontal - ignore

				if (distanceX >= 15 && distanceX > distanceY) {
					startSelectionMode(tapCurrentView(true) == CheckConstants.CHECKED);
				}
			}

			// Once selection mode is on, scroll events are reported as consumed.
			return mIsInSelectionMode;
		}

		@Override
		public void onLongPress(MotionEvent motionEvent) {
			Loggable.Error("OnLongPress");
			// A long press taps without a click sound.
			startSelectionMode(tapCurrentView(false) == CheckConstants.CHECKED);
		}

		@Override
		public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
			return false;
		}
	};

	public boolean getIsInSelectionMode()
	{
		return mIsInSelectionMode;
	}

	private void startSelectionMode(boolean checked)
	{
		mDoCheck = checked;
		mIsInSelectionMode = true;
		onSelectionModeStarted();
	}

	private void cancelSelectionMode()
	{
		mDoCheck = false;
		mIsInSelectionMode = false;
		onSelectionModeCompleted();
	}

	/**
	 * Returns onTap's check result, or CANCELED when no view has been touched yet; the click plays
	 * only when the result isn't CANCELED.
	 */
	private int tapCurrentView(boolean playSound)
	{
		int tapResult;
		if(currentView != null) {
			tapResult = onTap(currentView);

			if(playSound && tapResult != CheckConstants.CANCELED) {
				currentView.playSoundEffect(SoundEffectConstants.CLICK);
			}
		} else {
			tapResult = CheckConstants.CANCELED;
		}

		return tapResult;
	}

	public OnImageTouchListener(Context context)
	{
		gestureDetector = new GestureDetector(context, onGestureListener);
	}

	/**
	 * Result codes of onTap; a CHECKED result from the opening tap makes the new selection mode
	 * record a check.
	 */
	public static final class CheckConstants
	{
		public static final int CANCELED = -1;
		public static final int CANCELED_WITH_SOUND = 0;
		public static final int CHECKED = 1;
		public static final int UNCHECKED = 2;
	}

	private final boolean onTouched(View v, MotionEvent e)
	{
		if(currentView == null || currentView != v) {
			currentView = v;
		}

		boolean result = gestureDetector.onTouchEvent(e);

		if(e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP) {
			// the gesture has ended, so leave selection mode
			cancelSelectionMode();
		}

		// Reports the event as handled while in selection mode, even when the detector didn't
		// consume it.
		return (result || mIsInSelectionMode);
	}

	public View.OnTouchListener toOnTouchListener()
	{
		if (onTouchListener == null) {
			onTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					return onTouched(view, motionEvent);
				}
			};
		}

		return onTouchListener;
	}
}
