/*
 * Draws a rectangular crop frame over a dimmed background and lets the user edit it, all in view
 * pixel coordinates. setBounds sets both the frame and the limits it may move within, so it must
 * run before setCurrentData or setSquareMode, which place the frame relative to those limits. A
 * touch-down decides which edges lie under the finger. Later move events then resize those edges
 * or, when no edge was hit, drag the whole frame; each change is checked against the limits and
 * redrawn through onDraw. fadeOut blocks touches and turns the overlay opaque while the frame,
 * grid and handles fade away, and resetAnimation brings back the resting look.
 */
package com.syvitix.androidgvnu.mediapicker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;

public class CropperView extends View {
    /**
     * Width used for the grid lines; its value also serves as the "shown" marker stored in
     * buttons.
     */
    private static final int ThinStroke = 1;
    /**
     * Border width, never thinner than ThinStroke even where the dp conversion yields less.
     */
    private static final int BoldStroke = Math.max(ThinStroke, ActivityClassProvider.dp(1.5f));

    private static final int CircleRadius = ActivityClassProvider.dp(6);
    private static final int TapBound = ActivityClassProvider.dp(20);
    /**
     * Twice TapBound. Once the frame is at least this wide, the left and right hit bands cannot
     * overlap, because each reaches TapBound either side of its edge and uses strict bounds; the
     * same holds for top and bottom.
     */
    private static final int MinimumSize = 2 * TapBound;

    /**
     * Fade-out length in milliseconds: fadeOut uses it to set the end time, and onDraw divides by
     * it to get the progress fraction.
     */
    private static final int FadeOutDuration = 140;
    /**
     * Static and false, so the square-snapping blocks in onTouchEvent run only if this is changed.
     */
    private static boolean SuggestSquare = false;

    private Paint paint;
    private Paint bg_paint;

    /**
     * Crop frame origin and size in view coordinates; the right and bottom edges come from
     * getCurrentX2 and getCurrentY2.
     */
    private int currentX;
    private int currentY;
    private int currentWidth;
    private int currentHeight;

    /**
     * Square mode: the size is fixed and centred, onTouchEvent ignores input and all handles are
     * hidden.
     */
    private boolean sq;

    /**
     * Top-left of the area the frame may occupy, set by setBounds and used as the origin by
     * setCurrentData.
     */
    private int minimumX;
    private int minimumY;

    /**
     * maximumX/Y are the bottom-right limits used for clamping. maximumWidth/Height start as the
     * bounds size, but setSourceSize can replace them without moving maximumX/Y.
     */
    private int maximumX;
    private int maximumY;
    private int maximumWidth;
    private int maximumHeight;

    /**
     * Edges grabbed at touch-down. Left/right and top/bottom are each applied with else-if, and
     * noDrag means no edge was hit, so the whole frame moves.
     */
    private boolean dragLeft;
    private boolean dragTop;
    private boolean dragRight;
    private boolean dragBottom;
    private boolean noDrag;

    /**
     * Right and bottom edge positions at touch-down; a left or top drag measures the new width or
     * height from these edges, which stay fixed.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Last pointer position, refreshed on every move, so dx and dy are per-event deltas rather
     * than totals since touch-down.
     */
    private int dragX;
    private int dragY;

    /**
     * Fade-out window in epoch milliseconds; an animationStart of 0 means no fade has started.
     */
    private long animationStart;
    private long animationEnd;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    /**
     * Set by fadeOut so that onTouchEvent ignores input until resetAnimation clears it.
     */
    private boolean dropTouches;

    /**
     * Handle visibility in the order left, top, right, bottom; ThinStroke means drawn, 0 means
     * hidden.
     */
    private byte[] buttons = new byte[]{ThinStroke, ThinStroke, ThinStroke, ThinStroke};

    public CropperView(Context context) {
        super(context);

        // Shared by border, grid and handles; onDraw changes its style, width and alpha for each
        // step.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(ThinStroke);

        // Opaque black; onDraw sets its alpha to dim everything outside the frame.
        bg_paint = new Paint();
        bg_paint.setAntiAlias(true);
        bg_paint.setColor(0xFF000000);
        bg_paint.setDither(true);
        bg_paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Makes the frame fill the whole area and makes that area the limit. Example: (10, 20, 300,
     * 200) gives a frame spanning 10..310 by 20..220, with maximumX 310 and maximumY 220.
     */
    public void setBounds(int x, int y, int width, int height) {
        currentX = minimumX = x;
        currentY = minimumY = y;
        currentWidth = maximumWidth = width;
        currentHeight = maximumHeight = height;
        maximumX = minimumX + maximumWidth;
        maximumY = minimumY + maximumHeight;
    }

    /**
     * x and y are offsets from the limit's top-left, not view coordinates. Example: after
     * setBounds(10, 20, ...), setCurrentData(5, 5, 100, 100) puts the frame at view (15, 25). No
     * clamping or redraw happens here.
     */
    public void setCurrentData(int x, int y, int width, int height) {
        currentX = minimumX + x;
        currentWidth = width;
        currentY = minimumY + y;
        currentHeight = height;
    }

    /**
     * Only changes the sizes that setSquareMode(boolean) chooses from; the drag limits stay as
     * setBounds left them.
     */
    public void setSourceSize(int w, int h) {
        maximumWidth = w;
        maximumHeight = h;
    }

    private int getCurrentX2() {
        return currentX + currentWidth;
    }

    private int getCurrentY2() {
        return currentY + currentHeight;
    }

    /**
     * Clears the fade state so that onDraw uses the resting alpha of 136 again and touches are
     * accepted.
     */
    public void resetAnimation() {
        animationStart = 0;
        animationEnd = 0;
        dropTouches = false;
    }

    /**
     * Stores each flag as ThinStroke or 0 and invalidates only when at least one entry changed, so
     * repeated identical calls during touches cause no redraw.
     */
    private void setButtonsVisible(boolean left, boolean top, boolean right, boolean bottom) {
        boolean changed = false;
        byte v = (byte) (left ? ThinStroke : 0);
        changed = v != buttons[0] || changed;
        buttons[0] = v;

        v = (byte) (top ? ThinStroke : 0);
        changed = v != buttons[1] || changed;
        buttons[1] = v;

        v = (byte) (right ? ThinStroke : 0);
        changed = v != buttons[2] || changed;
        buttons[2] = v;

        v = (byte) (bottom ? ThinStroke : 0);
        changed = v != buttons[3] || changed;
        buttons[3] = v;

        if (changed) {
            invalidate();
        }
    }

    /**
     * Blocks touches, opens the fade window and polls every 15 ms, invalidating each time so
     * onDraw can advance the alpha. Once the clock passes animationEnd it stops polling and runs
     * after, if after is not null. Touches stay blocked until resetAnimation.
     */
    public void fadeOut(final Runnable after) {
        dropTouches = true;
        animationStart = System.currentTimeMillis();
        animationEnd = animationStart + FadeOutDuration;
        invalidate();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();

                if (System.currentTimeMillis() <= animationEnd) {
                    postDelayed(this, 15);
                } else {
                    if (after != null) {
                        after.run();
                    }
                }
            }
        }, 15);
    }

    /**
     * Uses the shorter of maximumWidth and maximumHeight as the square side, or -1 to leave square
     * mode.
     */
    public void setSquareMode(boolean square) {
        setSquareMode(square ? Math.min(maximumWidth, maximumHeight) : -1);
    }

    /**
     * A positive size enters square mode and centres a size-by-size frame within the limits. Zero
     * or a negative size leaves the frame where it is and only restores the handles and touch
     * handling. Example: bounds (10, 20, 300, 200) and size 200 give currentX = 10 + 150 - 100 =
     * 60 and currentY = 20 + 100 - 100 = 20. There is no invalidate here unless the handle flags
     * change.
     */
    public void setSquareMode(int size) {
        sq = size > 0;

        if (sq) {
            currentWidth = currentHeight = size;
            currentX = minimumX + (int) ((maximumX - minimumX) / 2.0f) - (int) (currentWidth / 2.0f);
            currentY = minimumY + (int) ((maximumY - minimumY) / 2.0f) - (int) (currentHeight / 2.0f);
        }

        setButtonsVisible(!sq, !sq, !sq, !sq);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Input is processed only while no fade is running and square mode is off.
        if (!dropTouches && !sq) {
            int x = Math.round(event.getX());
            int y = Math.round(event.getY());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragStartX = getCurrentX2();
                    dragX = x;
                    dragStartY = getCurrentY2();
                    dragY = y;

                    int currentX2 = getCurrentX2();
                    int currentY2 = getCurrentY2();
                    // Each edge's hit band reaches TapBound either side of the edge line, along
                    // the frame's length extended by TapBound at both ends, so a touch near a
                    // corner sets two flags. Example, if TapBound were 20, with a frame spanning
                    // 100..300 by 50..250: a touch at (110, 60) sets dragLeft and dragTop only.
                    int cx1 = currentX - TapBound;
                    int cy1 = currentY - TapBound;
                    int cx2 = currentX2 + TapBound;
                    int cy2 = currentY2 + TapBound;
                    dragLeft = y > cy1 && y < cy2 && x > currentX - TapBound && x < currentX + TapBound;
                    dragTop = x > cx1 && x < cx2 && y > currentY - TapBound && y < currentY + TapBound;
                    dragRight = y > cy1 && y < cy2 && x > currentX2 - TapBound && x < currentX2 + TapBound;
                    dragBottom = x > cx1 && x < cx2 && y > currentY2 - TapBound && y < currentY2 + TapBound;
                    noDrag = !dragLeft && !dragTop && !dragRight && !dragBottom;
                    // While the finger is down, only the grabbed edges keep their handles; moving
                    // the whole frame hides all of them.
                    setButtonsVisible(dragLeft, dragTop, dragRight, dragBottom);

                    return true;
                case MotionEvent.ACTION_UP:
                    setButtonsVisible(true, true, true, true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = x - dragX;
                    int dy = y - dragY;
                    // Moving the whole frame: shift it by the delta, then clamp. The right and
                    // bottom clamps run first, so a frame larger than the limits ends up pinned at
                    // the top-left.
                    if (noDrag) {
                        int nx = currentX;
                        int ny = currentY;

                        nx = nx + dx;
                        ny = ny + dy;

                        if (nx + currentWidth > maximumX) {
                            nx = maximumX - currentWidth;
                        }
                        if (nx < minimumX) {
                            nx = minimumX;
                        }
                        if (ny + currentHeight > maximumY) {
                            ny = maximumY - currentHeight;
                        }
                        if (ny < minimumY) {
                            ny = minimumY;
                        }

                        currentX = nx;
                        currentY = ny;

                        dragX = x;
                        dragY = y;

                        invalidate();
                    }
                    // The current right and bottom edges, used as anchors when a left or top edge
                    // is held at MinimumSize.
                    int atX = getCurrentX2();
                    int atY = getCurrentY2();

                    // The left edge sets its width from the right edge saved at touch-down. A step
                    // that would put the edge left of minimumX is skipped, so the frame does not
                    // change for this event. Below MinimumSize, the left edge is placed that far
                    // from the right edge. Example, if MinimumSize were 40: right edge 200 and a
                    // proposed ax of 180 (aw 20) become ax 160 and aw 40.
                    if (dragLeft) {
                        int ax = currentX + dx;
                        int aw = dragStartX - ax;

                        if (ax >= minimumX) {
                            if (aw < MinimumSize) {
                                ax = atX - MinimumSize;
                                aw = MinimumSize;
                            }

                            if (SuggestSquare) {
                                if (atX - currentHeight >= minimumX) {
                                    if (aw - TapBound > currentHeight && aw + TapBound < currentHeight) {
                                        ax = atX - currentHeight;
                                        aw = currentHeight;
                                    }
                                }
                            }

                            currentX = ax;
                            currentWidth = aw;
                        }
                    } else if (dragRight) {
                        // Only the width changes. A step that would pass maximumX is skipped
                        // rather than clamped, widths below MinimumSize are raised to it, and the
                        // float is truncated to int when stored.
                        float aw = currentWidth + dx;

                        if (currentX + aw <= maximumX) {
                            if (aw < MinimumSize) {
                                aw = MinimumSize;
                            }

                            if (SuggestSquare) {
                                if (currentHeight + currentX <= maximumX) {
                                    if (aw > currentHeight - TapBound && aw < currentHeight + TapBound) {
                                        aw = currentHeight;
                                    }
                                }
                            }

                            currentWidth = (int) aw;
                        }
                    }

                    // Top and bottom mirror left and right, using the bottom edge saved at
                    // touch-down and the minimumY/maximumY limits.
                    if (dragTop) {
                        int ay = currentY + dy;
                        int ah = dragStartY - ay;

                        if (ay >= minimumY) {
                            if (ah < MinimumSize) {
                                ay = atY - MinimumSize;
                                ah = MinimumSize;
                            }

                            if (SuggestSquare) {
                                if (atY - currentWidth >= minimumY) {
                                    if (ah - TapBound > currentWidth && ah + TapBound < currentWidth) {
                                        ay = atY - currentWidth;
                                        ah = currentWidth;
                                    }
                                }
                            }

                            currentY = ay;
                            currentHeight = ah;
                        }
                    } else if (dragBottom) {
                        int ah = currentHeight + dy;

                        if (currentY + ah <= maximumY) {
                            if (ah < MinimumSize) {
                                ah = MinimumSize;
                            }

                            if (SuggestSquare) {
                                if (currentWidth + currentY <= maximumY) {
                                    if (ah - TapBound > currentWidth && ah + TapBound < currentWidth) {
                                        ah = currentWidth;
                                    }
                                }
                            }

                            currentHeight = ah;
                        }
                    }

                    // Updated after every move so that the next delta is measured from this event.
                    dragX = x;
                    dragY = y;

                    invalidate();
                    break;
            }

            return true;
        } else {
            // During a fade, events are still consumed; in square mode false is returned, so this
            // view does not take the gesture.
            return !sq;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int currentX2 = getCurrentX2();
        int currentY2 = getCurrentY2();

        // f is fade progress after deceleration, from 0 (resting) to 1 (finished).
        float f = 0;
        if (animationStart == 0) {
            bg_paint.setAlpha(136);
        } else {
            // The overlay alpha rises from 136 to 255 (136 + 119). Example: 70 ms into the 140 ms
            // fade gives 0.5, the default decelerate curve 1 - (1 - t)^2 turns that into 0.75, and
            // the alpha is 89 + 136 = 225.
            if (animationEnd >= System.currentTimeMillis()) {
                f = (System.currentTimeMillis() - animationStart) / (float) FadeOutDuration;
                f = interpolator.getInterpolation(f);
                bg_paint.setAlpha((int) (119 * f) + 136);
            } else {
                // Once the fade has ended the overlay stays fully opaque, until resetAnimation
                // clears animationStart.
                bg_paint.setAlpha(255);
                f = 1;
            }
        }

        // Four rectangles cover everything outside the frame: full-width bands above and below it,
        // then side pieces spanning only the frame's height, so no area is painted twice.
        canvas.drawRect(0, 0, getWidth(), currentY, bg_paint);
        canvas.drawRect(0, currentY2, getWidth(), getHeight(), bg_paint);
        canvas.drawRect(0, currentY, currentX, currentY2, bg_paint);
        canvas.drawRect(currentX2, currentY, getWidth(), currentY2, bg_paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BoldStroke);
        paint.setColor(0xfff5f5f5);
        // The border fades from alpha 170 to 0 as f goes from 0 to 1.
        paint.setAlpha(170 - (int) (170 * f));
        canvas.drawRect(currentX, currentY, currentX2, currentY2, paint);

        paint.setStrokeWidth(ThinStroke);
        paint.setStyle(Paint.Style.FILL);
        // Grid lines and handles fade from 255 to 0.
        paint.setAlpha(255 - (int) (255 * f));

        int handleX = currentX;
        int handleY = currentY + currentHeight / 2;
        // Two horizontal lines split the frame into thirds; the left and right handles sit at its
        // vertical middle.
        int onethird = currentHeight / 3;

        canvas.drawLine(handleX, currentY + onethird, currentX2, currentY + onethird, paint);
        canvas.drawLine(handleX, currentY2 - onethird, currentX2, currentY2 - onethird, paint);

        // Handles are drawn only for entries that setButtonsVisible left at ThinStroke.
        if (buttons[0] == ThinStroke) {
            canvas.drawCircle(handleX, handleY, CircleRadius, paint);
        }
        if (buttons[2] == ThinStroke) {
            canvas.drawCircle(currentX2, handleY, CircleRadius, paint);
        }

        // The same pattern turned sideways: vertical third lines, with the top and bottom handles
        // at the horizontal middle.
        handleY = currentY;
        handleX = currentX + currentWidth / 2;
        onethird = currentWidth / 3;
        canvas.drawLine(currentX + onethird, handleY, currentX + onethird, currentY2, paint);
        canvas.drawLine(currentX2 - onethird, handleY, currentX2 - onethird, currentY2, paint);

        if (buttons[1] == ThinStroke) {
            canvas.drawCircle(handleX, handleY, CircleRadius, paint);
        }
        if (buttons[3] == ThinStroke) {
            canvas.drawCircle(handleX, currentY2, CircleRadius, paint);
        }
    }
}
