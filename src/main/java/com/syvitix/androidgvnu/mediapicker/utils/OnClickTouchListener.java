/*
 * Turns a view's raw touch events into tap callbacks: onTapStarted on press, onTapCanceled when
 * the finger leaves the view's bounds plus slop or the gesture is canceled, and onTapCompleted on
 * release while pressed. onTouched keeps the press state in shared flags such as isPressed and
 * dropClick across events. The start and cancel callbacks run only when SDK_INT is at least
 * requiredApiVersion, while onTapCompleted does not check it. An optional GestureDetector sees
 * each event first, and after dropTouch the rest of the gesture is swallowed.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syvitix.androidgvnu.mediapicker.entries.CancellableRunnable;

public abstract class OnClickTouchListener
{
	/**
	 * Milliseconds that onTapStarted is postponed after ACTION_DOWN when delayBeforeDown is set.
	 */
	private static final int DELAY_BEFORE_SELECTION = 175;

	private boolean isPressed = false;
	private boolean dropClick;
	private boolean preventCancelBeforeCompleted = false;
	private boolean touchUpExecuted = false;
	private boolean preventAfterPositionChanged = false;
	private boolean delayBeforeDown = false;

	private View.OnTouchListener onTouchListener;

	private int viewBound;
	private int viewWidth;
	private int viewHeight;
	private int viewSize;

	private int viewX;
	private int viewY;

	/**
	 * With -1, every SDK_INT passes canExecuteStateListeners.
	 */
	private int requiredApiVersion = -1;

	private boolean dropTouch = false;
	private View currentView;
	private GestureDetector gestureDetector;

	public abstract void onTapCompleted(View v);

	public void onTapStarted(View v)
	{
	}

	public void onTapCanceled(View v, boolean fromOnTapCompleted)
	{
	}

	/**
	 * If current android version less required<br/>
	 * API, then all state listeners will be ignored
	 *
	 * @param sdkInt Version of API to run listeners
	 * @return listener for call chains
	 */
	public final OnClickTouchListener setRequiredApiVersionForStateListeners(int sdkInt)
	{
		requiredApiVersion = sdkInt;
		return this;
	}

	public final OnClickTouchListener setUseDelayBeforeDown(boolean delayBeforeDown)
	{
		this.delayBeforeDown = delayBeforeDown;
		return this;
	}

	public final OnClickTouchListener setCancelOnViewMove(boolean cancelOnMove)
	{
		this.preventAfterPositionChanged = cancelOnMove;
		return this;
	}

	public final OnClickTouchListener setPreventCancelBeforeCompleted(boolean noCancelBeforeUpEvent)
	{
		this.preventCancelBeforeCompleted = noCancelBeforeUpEvent;
		return this;
	}

	public final OnClickTouchListener setGestureDetector(GestureDetector gestureDetector)
	{
		this.gestureDetector = gestureDetector;
		return this;
	}

	private final boolean canExecuteStateListeners()
	{
		return Build.VERSION.SDK_INT >= requiredApiVersion;
	}

	public final View.OnTouchListener toOnTouchListener()
	{
		if (onTouchListener == null) {
			onTouchListener = new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (!v.isEnabled()) { // do not proxy touches for disabled views
						return false;
					}

					return onTouched(v, event);
				}
			};
		}

		return onTouchListener;
	}

	protected void onCanceled(View v)
	{
		cancelSelection(v);
	}

	private CancellableRunnable touchDowner;

	/**
	 * With execute true the pending start runs at once, so a release inside the delay still gets
	 * onTapStarted before the cancel and completion callbacks.
	 */
	private void cancelTouchDowner(View v, boolean execute)
	{
		if (touchDowner != null) {
			v.removeCallbacks(touchDowner.toOnceRunnable());

			if (execute) {
				touchDowner.toOnceRunnable().run();
			}

			touchDowner.cancel();
			touchDowner = null;
		}
	}

	private void postTouchDowner(final View v)
	{
		if (touchDowner != null) {
			touchDowner.cancel();
		}

		touchDowner = new CancellableRunnable()
		{
			@Override
			public void run()
			{
				if (canExecuteStateListeners()) {
					onTapStarted(v);
				}
			}
		};

		if (delayBeforeDown) {
			v.postDelayed(touchDowner.toOnceRunnable(), DELAY_BEFORE_SELECTION);
		} else {
			touchDowner.toOnceRunnable().run();
		}
	}

	private void cancelSelection(final View v)
	{
		if (isPressed) {
			if (canExecuteStateListeners()) {
				cancelTouchDowner(v, false);

				// The cancel callback is deferred by 100 ms, while isPressed is cleared at once
				// below.
				v.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (touchUpExecuted) {
							touchUpExecuted = false;
						} else if (canExecuteStateListeners()) {
							onTapCanceled(v, false);
						}
					}
				}, 100);
			}
			isPressed = false;
		}
	}

	/**
	 * Only the first call cancels the current press; when a gesture detector is set, later events
	 * are swallowed by onTouched until UP or CANCEL.
	 */
	public boolean dropTouch()
	{
		if (!dropTouch) {
			onCanceled(currentView);
		}

		dropTouch = true;

		return true;
	}

	public View getCurrentView()
	{
		return currentView;
	}

	private final boolean onTouched(View v, MotionEvent e)
	{
		// A second finger cancels the press and leaves the event unhandled.
		if (e.getPointerCount() > 1) {
			onCanceled(v);

			return false;
		}
		else {
			boolean result = false;
			final int action = e.getAction();

			if (gestureDetector != null) {
				currentView = v;

				gestureDetector.onTouchEvent(e);

				// In selection mode any event after the down drops the touch, so the press is
				// canceled instead of completed.
				if (!dropTouch && SelectionContext.getIsInSelectionMode() && action != MotionEvent.ACTION_DOWN) {
					dropTouch();
				}

				if (dropTouch) {
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						dropTouch = false;
						currentView = null;
						SelectionContext.leaveSelectionMode();
					}

					return true;
				}
			}

			if (action == MotionEvent.ACTION_DOWN) {
				viewWidth = v.getMeasuredWidth();
				viewHeight = v.getMeasuredHeight();
				viewX = v.getLeft();
				viewY = v.getTop();
				viewSize = Math.max(viewWidth, viewHeight);

				// Slop is the contact's minor axis on API 9+, else half the larger side; if twice
				// the slop reaches the larger side, the slop becomes that side. For a 200x100
				// view, minor 30 gives 30, minor 120 gives 200, and below API 9 the slop is always
				// 200.
				float boundFactor =
				        (Build.VERSION.SDK_INT >= 9 ? Math.abs(e.getTouchMinor()) : viewSize / 2f);
				viewBound = (boundFactor * 2 < viewSize ? (int) boundFactor : viewSize);
			}

			// A view that moved since ACTION_DOWN, as in a scrolling list, turns the coming
			// release into a cancel.
			if (preventAfterPositionChanged) {
				if (v.getLeft() != viewX || v.getTop() != viewY) {
					dropClick = true;
				}
			}

			if (dropClick) {
				if (action == MotionEvent.ACTION_UP) {
					dropClick = false;
					onCanceled(v);
					result = false;
				}

				if (action == MotionEvent.ACTION_DOWN) {
					result = true;
				}
			} else {
				switch (action) {
					case MotionEvent.ACTION_DOWN: {
						if (!isPressed) {
							if (canExecuteStateListeners()) {
								postTouchDowner(v);
							}

							isPressed = true;
						}

						break;
					}

					case MotionEvent.ACTION_UP: {
						if (isPressed) {
							if (canExecuteStateListeners()) {
								// The pending start runs first, then the press is reset with
								// fromOnTapCompleted true, then the tap is delivered.
								cancelTouchDowner(v, true);
								onTapCanceled(v, true);
							}

							onTapCompleted(v);

							isPressed = false;
						}

						break;
					}

					case MotionEvent.ACTION_MOVE: {
						int x = (int) e.getX();
						int y = (int) e.getY();

						// Coordinates are relative to the view; for a view 200 wide with slop 30,
						// x = -40 cancels the press, and coming back to x = 10 restarts it with no
						// delay.
						if (x < -viewBound || y < -viewBound || x > viewWidth + viewBound || y > viewHeight + viewBound) {
							if (isPressed) {
								if (canExecuteStateListeners()) {
									cancelTouchDowner(v, false);
									onTapCanceled(v, false);
								}

								isPressed = false;
							}
						} else {
							if (!isPressed) {
								if (canExecuteStateListeners()) {
									onTapStarted(v);
								}

								isPressed = true;
							}
						}

						break;
					}
					case MotionEvent.ACTION_CANCEL: {
						onCanceled(v);
						break;
					}
				}

				// Claiming only ACTION_DOWN keeps the gesture's following events coming to this
				// view.
				if (action == MotionEvent.ACTION_DOWN) {
					result = true;
				}
			}

			return result;
		}
	}
}
