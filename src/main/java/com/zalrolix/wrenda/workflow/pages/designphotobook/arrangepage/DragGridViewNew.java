/*
 * Lets the user lift a grid cell with a long press and drop it elsewhere. dispatchTouchEvent sees
 * every touch first: on a down it posts a long-press runnable, and it drops that runnable on
 * release or on movement past the slop. When the runnable fires, startDrag snapshots the cell into
 * a bitmap, hides the cell and sets dragPosition. From then on every event bypasses the cells and
 * goes to onTouchEvent, which moves the snapshot and ends the drag through drop or cancelDrag.
 * Both paths clear the shared drag state in endDrag before telling any listener.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * The arrange grid. A long press on a page lifts it (when dragging is on); the lifted page follows
 * the finger. Dropped on another page it moves there (when reordering is on: the adapter, an
 * ArrangePageCallback, hears the move); dropped outside the grid it is handed to the drag
 * listener as dragged away.
 */
public class DragGridViewNew extends GridView {

    /** Told the grid's new bounds. */
    public interface SizeChangedObserver {
        void onSizeChanged(int left, int top, int right, int bottom);
    }

    /** Hears the grid's own events; none need handling. */
    public interface GridViewListener {
    }

    public interface DragListener {
        void onDragStart(int position);

        void onDragEnd(int position);

        /** The page at position was dragged out of the grid. */
        void onDragItem(int position);
    }

    private SizeChangedObserver sizeChangedObserver;
    private GridViewListener gridViewListener;
    private DragListener dragListener;
    /**
     * Gates the long-press lift; turning it off also drops any current lift.
     */
    private boolean dragable = true;
    /**
     * When off, a drop on another cell changes nothing but still ends the drag.
     */
    private boolean reorderEnabled = true;

    /**
     * Adapter position of the lifted page; INVALID_POSITION means no drag, and isDragging reads
     * only this.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * The real cell, hidden while its snapshot follows the finger.
     */
    private View draggedView;
    private Bitmap dragBitmap;
    private float touchX, touchY;
    /**
     * Where in the cell the finger pressed, so that point stays under the finger as the snapshot
     * moves.
     */
    private float grabOffsetX, grabOffsetY;
    private final Paint dragPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Runs only for a press held still for the long-press timeout.
     */
    private final Runnable longPressAction = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };
    private final int touchSlop;
    private float downX, downY;

    public DragGridViewNew(Context context) {
        this(context, null);
    }

    public DragGridViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The snapshot is drawn partly transparent, at alpha 200 of 255.
        dragPaint.setAlpha(200);
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        this.sizeChangedObserver = observer;
    }

    public void setGridViewListener(GridViewListener listener) {
        this.gridViewListener = listener;
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setIsDragable(boolean dragable) {
        this.dragable = dragable;
        if (!dragable) {
            cancelDrag();
        }
    }

    public void setReorderEnabled(boolean enabled) {
        this.reorderEnabled = enabled;
    }

    public boolean isDragging() {
        return dragPosition != INVALID_POSITION;
    }

    /** The observer hears the new bounds before the cells are laid out in them. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && sizeChangedObserver != null) {
            sizeChangedObserver.onSizeChanged(l, t, r, b);
        }
        super.onLayout(changed, l, t, r, b);
    }

    private void startDrag() {
        if (!dragable || isDragging()) {
            return;
        }
        // Uses the down point, since the finger has stayed within the slop of it.
        int position = pointToPosition((int) downX, (int) downY);
        if (position == INVALID_POSITION) {
            return;
        }
        // Children exist only for visible cells, so the adapter position is offset by the first
        // visible one.
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        // The snapshot is drawn before the cell is hidden, so it is not blank.
        dragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(dragBitmap));
        // A press at (150, 220) on a cell whose left and top are 100 and 200 gives offsets of 50
        // and 20.
        grabOffsetX = downX - child.getLeft();
        grabOffsetY = downY - child.getTop();
        draggedView = child;
        draggedView.setVisibility(INVISIBLE);
        dragPosition = position;
        // The page under the finger gives up the touch it took.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
        // Sent through super so it reaches the cells rather than this view's drag handling, which
        // clears their pressed state and pending click.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        // Keeps a scrolling parent from taking the rest of the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (dragListener != null) {
            dragListener.onDragStart(position);
        }
        invalidate();
    }

    /** Puts a lifted page back where it was. */
    public void cancelDrag() {
        removeCallbacks(longPressAction);
        if (!isDragging()) {
            return;
        }
        // Read before endDrag resets it.
        int position = dragPosition;
        endDrag();
        if (dragListener != null) {
            dragListener.onDragEnd(position);
        }
    }

    private void endDrag() {
        if (draggedView != null) {
            draggedView.setVisibility(VISIBLE);
        }
        draggedView = null;
        dragBitmap = null;
        dragPosition = INVALID_POSITION;
        invalidate();
    }

    private void drop(float x, float y) {
        int from = dragPosition;
        boolean outside = x < 0 || y < 0 || x > getWidth() || y > getHeight();
        int to = pointToPosition((int) x, (int) y);
        // The target is found before endDrag, and endDrag runs before any callback, so listeners
        // see no drag and the cell visible again.
        endDrag();
        // A drop outside the grid's bounds takes priority over reordering; a drop on a gap
        // (INVALID_POSITION) or on the starting cell only ends the drag.
        if (outside) {
            if (dragListener != null) {
                dragListener.onDragItem(from);
            }
        } else if (reorderEnabled && to != INVALID_POSITION && to != from) {
            ListAdapter adapter = getAdapter();
            // An adapter that does not implement ArrangePageCallback is not told of the move.
            if (adapter instanceof ArrangePageCallback) {
                ((ArrangePageCallback) adapter).onPageMoved(from, to);
                ((ArrangePageCallback) adapter).onOrderChanged(true);
            }
        }
        if (dragListener != null) {
            // Every lift ends with onDragEnd(from), whatever the drop did.
            dragListener.onDragEnd(from);
        }
    }

    /**
     * Sees every touch before the pages under it (a page takes its own touches and keeps its
     * parents from intercepting them): a long press on a page lifts it, and while a page is lifted
     * the grid takes the touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            touchX = downX;
            touchY = downY;
            if (dragable) {
                postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
            }
        }
        if (isDragging()) {
            // While a page is lifted, events skip the cells and go straight to this view's drag
            // handling.
            return onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        // A release, a cancel or a move past the slop on either axis means no long press, so the
        // pending lift is removed.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
            removeCallbacks(longPressAction);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchX = ev.getX();
                // With offsets of 50 and 20, a finger at (300, 400) draws the snapshot at (250,
                // 380).
                touchY = ev.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                drop(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            default:
                break;
        }
        // Every event is consumed while a page is lifted.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            // Drawn after the cells, so the snapshot floats above them.
            canvas.drawBitmap(dragBitmap, touchX - grabOffsetX, touchY - grabOffsetY, dragPaint);
        }
    }

}
