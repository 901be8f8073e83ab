/*
 * A grid RecyclerView that turns a nearly horizontal swipe into a drag selection over adapter
 * positions, and scrolls itself while the finger sits near its top or bottom edge.
 * dispatchTouchEvent drives it all. It detects the swipe and calls startDragSelection, then maps
 * each move to a position through getPositionAt. It widens the range rangeStart..rangeEnd and
 * reports it to SwipeMoveListener, while FingerListener hears when selection starts and stops.
 * Hotspot bands come from XML attributes in readAttributes and are placed in onMeasure; entering
 * one posts autoScrollRunnable on the shared Handler, which repeats until the finger leaves the
 * band or lifts. A GridLayoutManager must be set before swipe moves arrive, since position lookup
 * goes through it.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.R;

public class GridLayoutCustomRecyclerView extends RecyclerView {

    private final static String logTag = "GridLayoutCustomRecyclerView";
    /**
     * Gets range updates during a swipe. onSwipeRangeEnd fires once, on ACTION_UP or ACTION_CANCEL.
     */
    public interface SwipeMoveListener {
        void onSwipeRangeEnd();
        void onSwipeRangeChanged(int dragStartPosition, int latestPosition, int rangeStart, int rangeEnd);
    }

    private SwipeMoveListener swipeMoveListener = null;
    /**
     * Kept only when setLayoutManager receives a GridLayoutManager; getPositionAt calls it
     * directly, so it must be set before swipe selection runs.
     */
    private GridLayoutManager layoutManager = null;
    private boolean enableSwipeMove = false;
    /**
     * Last adapter position seen during the current drag; a move produces a range update only when
     * the position under the finger differs from this.
     */
    private int latestPosition = -1;
  
    public void setSwipeMoveListener(SwipeMoveListener listener) {
        this.swipeMoveListener = listener;
    }

    public void setEnableSwipeMove(boolean enable) {
        this.enableSwipeMove = enable;
    }

    /**
     * Other layout manager types are still passed to the superclass but leave the typed field
     * unchanged.
     */
    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager) {
            layoutManager = (GridLayoutManager) layout;
        }
    }

    // Instance Variables
    private int hotspotHeight;
    private int topPadding;
    private int bottomPadding;
    private int autoScrollVelocity;
    /**
     * Pixel bounds of the two auto-scroll bands, measured from the top of this view and recomputed
     * in onMeasure.
     */
    private int topHotspotStart;
    private int topHotspotEnd;
    private int bottomHotspotStart;
    private int bottomHotspotEnd;

    private boolean dragging;
    private boolean scrollingUp;
    private boolean scrollingDown;

    /**
     * Inclusive span of positions covered in the current drag; -1 means no new position has been
     * reached yet.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Position given to startDragSelection; when the finger returns here the range collapses to
     * this single position.
     */
    private int dragStartPosition;
    private Handler handler;
    private RectF topHotspotRect;
    private RectF bottomHotspotRect;
    private Paint hotspotPaint;

    // Notified when drag selection starts or stops.
    public interface FingerListener {
        void onDragSelectionChanged(boolean active);
    }

    // UI listener
    private FingerListener fingerListener;

    // Auto scroll task
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler == null)
                return;

            // Scrolls by the current velocity and reposts itself every 25 ms while one direction
            // flag is set; once both flags are false nothing reposts it and the chain ends.
            // Velocity is read on each tick, so later moves change the speed without restarting
            // the task.
            if (scrollingUp) {
                scrollBy(0, -autoScrollVelocity);
                handler.postDelayed(this, 25);
            } else if (scrollingDown) {
                scrollBy(0, autoScrollVelocity);
                handler.postDelayed(this, 25);
            }
        }
    };

    public GridLayoutCustomRecyclerView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public GridLayoutCustomRecyclerView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }
    private boolean drawHotspots = false;

    private void readAttributes(final Context context, AttributeSet set) {
        // Besides reading attributes, this creates the Handler used for auto-scroll and turns off
        // change animations, so items rebound during selection are not animated.
        handler = new Handler();
        int defaultHeight = context.getResources().getDimensionPixelSize(R.dimen.default_hotspot_height);
        RecyclerView.ItemAnimator animator = getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator)
                    .setSupportsChangeAnimations(false);
        }
        // Without XML attributes only the default height is set; the two paddings keep their
        // initial zero.
        if (set == null) {
            hotspotHeight = defaultHeight;
            logDebug("Hotspot height = %d", defaultHeight);
            return;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(set,
                R.styleable.GridLayoutCustomRecyclerView, 0, 0);
        try {
            // With autoScrollEnabled false all three values become -1, which onMeasure and
            // dispatchTouchEvent test to skip hotspot handling. The finally block still recycles
            // the TypedArray on this early return.
            if (!a.getBoolean(R.styleable.GridLayoutCustomRecyclerView_autoScrollEnabled, true)) {
                hotspotHeight = -1;
                topPadding = -1;
                bottomPadding = -1;
                logDebug("Auto-scroll disabled");
                return;
            }
            hotspotHeight = a.getDimensionPixelSize(R.styleable.GridLayoutCustomRecyclerView_hotspotHeight, defaultHeight);
            topPadding = a.getDimensionPixelSize(R.styleable.GridLayoutCustomRecyclerView_hotspotOffsetTop, 0);
            bottomPadding = a.getDimensionPixelSize(R.styleable.GridLayoutCustomRecyclerView_hotspotOffsetBottom, 0);
            logDebug("Hotspot height = %d", hotspotHeight);
        } finally {
            a.recycle();
        }
    }

    public void setFingerListener(FingerListener listener) {
        fingerListener = listener;
    }

    public boolean isDragSelecting() {
        return dragging;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Bands depend on the measured height, so they are rebuilt on every measure. Example:
        // height 1000, hotspotHeight 100 and zero paddings give a top band of 0–100 and a bottom
        // band of 900–1000.
        if (hotspotHeight > -1) {
            topHotspotStart = topPadding;
            topHotspotEnd = topHotspotStart + hotspotHeight;
            bottomHotspotStart = getMeasuredHeight() - hotspotHeight - bottomPadding;
            bottomHotspotEnd = getMeasuredHeight() - bottomPadding;
            logDebug("RecyclerView height = %d", getMeasuredHeight());
            logDebug("Hotspot top bound = %d to %d", topHotspotStart, topHotspotStart);
            logDebug("Hotspot bottom bound = %d to %d", bottomHotspotStart, bottomHotspotEnd);
        }
    }

    /**
     * Returns false only when a selection is requested while one is already running. Otherwise it
     * clears the range and records position as both the start and the latest position, so the
     * first range update comes only once the finger reaches a different position.
     */
    public boolean startDragSelection(boolean triggerSelection, int position) {
        if (triggerSelection && dragging) {
            logDebug("Drag selection is already active.");
            return false;
        }

        latestPosition = -1;
        rangeStart = rangeEnd = -1;
        dragging = triggerSelection;

        // Record the first position where we started drag selection.
        dragStartPosition = position;
        // Latest known position is also this initially
        latestPosition = position;

        if (fingerListener != null) {
            fingerListener.onDragSelectionChanged(true);
        }
        logDebug("Drag selection initialized, starting at index %d.", dragStartPosition);
        return true;
    }

    // Returns the adapter position under the touch, or -2 if none was found.
    private int getPositionAt(MotionEvent event) {
        View view = findChildViewUnder(event.getX(), event.getY());
        int position = -2;
        // A direct hit on a child wins. When the finger is over a gap and a swipe listener is set,
        // the code searches leftward along the same row for a cell.
        if (view != null) {
            position = layoutManager
                    .getPosition(view);
        } else if (swipeMoveListener != null) {
            int lPos = latestPosition;
            int firstVisiblePosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            int lastVisiblePosition = layoutManager
                    .findLastVisibleItemPosition();
            int offset = lastVisiblePosition - firstVisiblePosition;
            // A zero offset means the first and last visible positions coincide; the search stops
            // and -2 is returned, which also keeps the modulo below from dividing by zero.
            if (offset == 0) {
                return position;
            }
            Logger.d(logTag, "Drag selection, latestPosition: " + lPos);
            if (lPos != -1) {
                View v = getChildAt(lPos);
                // Picks a child index derived from the latest position and walks it down until
                // getChildAt returns a view, only to borrow that child's width as the step size.
                // Example: latestPosition 10 and offset 8 start at 10 % 8 + 8 + 4 = 14.
                int getItemPosition = lPos % offset + offset + 4;
                while (v == null){
                    Logger.d(logTag, "Drag selection, first_view:null " + getItemPosition);
                    getItemPosition = getItemPosition - 1;
                    v = getChildAt(getItemPosition);
                }
                float w = v.getWidth();
                float f_x = event.getX();
                Logger.d(logTag,
                        "Drag selection, getItemPosition: " + getItemPosition
                                + " ; current x :" + f_x + "View width:" + w);
                // Moves x left one cell width at a time until a child is found under it or x turns
                // negative. Example: x 350 and width 120 try 230, 110 and -10, then stop.
                while (f_x >= 0) {
                    if (view != null) {
                        break;
                    }
                    f_x = f_x - w;
                    view = findChildViewUnder(f_x, event.getY());
                }

                if (view != null) {
                    position = layoutManager
                            .getPosition(view);
                }
            }
        }
        return position;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The debug overlay builds its paint and rectangles on the first draw only, so later size
        // changes do not move the drawn bands.
        if (drawHotspots) {
            if (hotspotPaint == null) {
                hotspotPaint = new Paint();
                hotspotPaint.setColor(0xFF000000);
                hotspotPaint.setAntiAlias(true);
                hotspotPaint.setStyle(Paint.Style.FILL);
                topHotspotRect = new RectF(0, topHotspotStart, getMeasuredWidth(),
                        topHotspotEnd);
                bottomHotspotRect = new RectF(0, bottomHotspotStart,
                        getMeasuredWidth(), bottomHotspotEnd);
            }
            canvas.drawRect(topHotspotRect, hotspotPaint);
            canvas.drawRect(bottomHotspotRect, hotspotPaint);
        }
    }

    /**
     * Swipe-detection sample; -1 in both means no sample is held. They start at 0, so the first
     * move is compared against the origin instead of being recorded.
     */
    private float downX = 0.0f;
    private float downY = 0.0f;
    // Event handling
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With an empty list, drag selection and auto-scroll are skipped and events go straight to
        // the superclass.
        if (getAdapter().getItemCount() == 0)
            return super.dispatchTouchEvent(event);

        // Moves alternate between recording a sample and comparing against it, after which the
        // sample is cleared back to -1. A nearly horizontal jump starts the drag: sample (100,
        // 300) then (125, 302) gives dy 2 < 5 and dx 25 > 20. If getPositionAt returns -2,
        // selection stays off.
        if (enableSwipeMove && !dragging && event.getAction() == MotionEvent.ACTION_MOVE) {
            if (downX == -1.0f && downY == -1.0f){
                downX = event.getX();
                downY = event.getY();
            } else {
                if (Math.abs(downY - event.getY()) < 5.0f && Math.abs(downX - event.getX()) > 20.0f) {
                    int position = getPositionAt(event);
                   if (position != -2) {
                       startDragSelection(true, position);
                   }
                }
                downX = -1.0f;
                downY = -1.0f;
            }
        }

        if (enableSwipeMove && dragging) {
            int position = getPositionAt(event);

            // Lifting or cancelling ends the drag. The flags are cleared and the pending scroll
            // task removed, then both listeners are told. UP is consumed here, while CANCEL still
            // reaches the superclass so children see it.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                scrollingUp = false;
                scrollingDown = false;
                handler.removeCallbacks(autoScrollRunnable);
                if (fingerListener != null) {
                    fingerListener.onDragSelectionChanged(false);
                }
                if (swipeMoveListener != null) {
                    swipeMoveListener.onSwipeRangeEnd();
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    return super.dispatchTouchEvent(event);
                }
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Hotspot tests are skipped when auto-scroll was disabled through attributes (-1).
                if (hotspotHeight > -1) {
                    if (event.getY() >= topHotspotStart && event.getY() <= topHotspotEnd) {
                        //Top hotspot
                        scrollingDown = false;
                        // Removing callbacks before posting keeps at most one scroll chain running
                        // when the finger enters a band.
                        if (!scrollingUp) {
                            scrollingUp = true;
                            logDebug("Now in TOP hotspot");
                            handler.removeCallbacks(autoScrollRunnable);
                            handler.postDelayed(autoScrollRunnable, 25);
                        }
                        // Reduces to (topHotspotEnd - y) / 2, so speed grows toward the top edge:
                        // with a 0–100 band, y 20 gives 40 px per tick and y 90 gives 5.
                        autoScrollVelocity = (int)(topHotspotEnd - topHotspotStart - (event.getY() - topHotspotStart)) / 2;
                        logDebug("Auto scroll velocity = %d", autoScrollVelocity);
                    } else if (event.getY() >= bottomHotspotStart
                            && event.getY() <= bottomHotspotEnd) {
                        scrollingUp = false;
                        if (!scrollingDown) {
                            scrollingDown = true;
                            logDebug("Now in BOTTOM hotspot");
                            handler.removeCallbacks(autoScrollRunnable);
                            handler.postDelayed(autoScrollRunnable, 25);
                        }
                        // Reduces to (y - bottomHotspotStart) / 2, faster toward the bottom edge:
                        // with a 900–1000 band, y 980 gives 40 px per tick.
                        autoScrollVelocity = (int)(event.getY() + bottomHotspotEnd
                                - (bottomHotspotStart + bottomHotspotEnd)) / 2;
                        logDebug("Auto scroll velocity = %d", autoScrollVelocity);
                    } else {
                        if (scrollingUp || scrollingDown) {
                            logDebug("Left the hotspot");
                            handler.removeCallbacks(autoScrollRunnable);
                            scrollingUp = false;
                            scrollingDown = false;
                        }
                    }
                }
                // Range bookkeeping runs only when the finger reaches a new, valid position.
                if (position != -2 && latestPosition != position) {
                    latestPosition = position;

                    // Start the range at the first position reached.
                    if (rangeStart == -1) {
                        rangeStart = position;
                    }
                    if (rangeEnd == -1) {
                        rangeEnd = position;
                    }

                    //Expand the range.
                    if (position > rangeEnd) {
                        rangeEnd = position;
                    }
                    if (position < rangeStart) {
                        rangeStart = position;
                    }

                    // The listener sees the range before the collapse below. Example: start 5,
                    // moves to 6 and 8 report 6–6 then 6–8; going back to 5 reports 5–8, after
                    // which the range resets to 5–5, so a move to 3 reports 3–5.
                    if (swipeMoveListener != null) {
                        swipeMoveListener.onSwipeRangeChanged(dragStartPosition, position, rangeStart, rangeEnd);
                    }

                    // Shrink the range.
                    if (dragStartPosition == latestPosition) {
                        rangeStart = rangeEnd = latestPosition;
                    }
                }
                // Consumed without calling the superclass, so during a drag the list moves only
                // through auto-scroll, not by the finger.
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private static void logDebug(String msg, Object... args) {
    }
}
