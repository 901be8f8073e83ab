// Stand-in for androidx.drawerlayout.widget.DrawerLayout (drawerlayout AAR): its first child is
// the content; a child with layout_gravity start or end is a drawer, kept off screen (and
// invisible) while closed and slid over the content when opened. Opening and closing land at once
// and tell the drawer listeners; a tap on the content outside an open drawer closes it. The code
// calls some members by short names: c() closeDrawers, h(View) openDrawer, j(View) isDrawerOpen,
// a(int, int) setDrawerShadow, a(int, View) setDrawerLockMode.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Extends FrameLayout, which measures drawers at their asked width; the library extends ViewGroup
 * and caps drawer width to leave a 64dp margin.
 */
public class DrawerLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private static final int DEFAULT_SCRIM_COLOR = 0x99000000;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public abstract static class SimpleDrawerListener implements DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        float onScreen;
        boolean isOpen;
        int lockMode = LOCK_MODE_UNLOCKED;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }

    private final ArrayList<DrawerListener> mListeners = new ArrayList<>();
    private DrawerListener mListener;
    private final android.graphics.Paint mScrimPaint = new android.graphics.Paint();
    private Drawable mShadowStart;
    private Drawable mShadowEnd;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // ---- drawers ----

    private int absoluteGravity(View child) {
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        // A child with no layout_gravity (-1) is the content, not a drawer.
        return gravity == -1 ? Gravity.NO_GRAVITY : Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
    }

    boolean isDrawerView(View child) {
        if (!(child.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return false;
        }
        int g = absoluteGravity(child);
        return (g & Gravity.LEFT) == Gravity.LEFT || (g & Gravity.RIGHT) == Gravity.RIGHT;
    }

    private boolean isLeftDrawer(View drawer) {
        return (absoluteGravity(drawer) & Gravity.LEFT) == Gravity.LEFT;
    }

    View findDrawerWithGravity(int gravity) {
        int abs = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && (absoluteGravity(child) & Gravity.HORIZONTAL_GRAVITY_MASK) == abs) {
                return child;
            }
        }
        return null;
    }

    private LayoutParams params(View drawer) {
        ViewGroup.LayoutParams lp = drawer.getLayoutParams();
        if (!(lp instanceof LayoutParams)) {
            lp = new LayoutParams(lp);
            drawer.setLayoutParams(lp);
        }
        return (LayoutParams) lp;
    }

    private void checkDrawer(View drawer) {
        if (drawer == null || !isDrawerView(drawer)) {
            throw new IllegalArgumentException("View " + drawer + " is not a sliding drawer");
        }
    }

    public void openDrawer(View drawerView) {
        openDrawer(drawerView, true);
    }

    /**
     * The animate flag is ignored: the drawer jumps fully open or shut at once, where the library
     * slides it over time.
     */
    public void openDrawer(View drawerView, boolean animate) {
        checkDrawer(drawerView);
        LayoutParams lp = params(drawerView);
        // A closed lock blocks this call here; in the library a lock only stops the user, and code
        // can still open the drawer.
        if (lp.lockMode == LOCK_MODE_LOCKED_CLOSED) {
            return;
        }
        moveDrawer(drawerView, true);
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        openDrawer(drawer);
    }

    public void closeDrawer(View drawerView) {
        closeDrawer(drawerView, true);
    }

    public void closeDrawer(View drawerView, boolean animate) {
        checkDrawer(drawerView);
        // Likewise an open lock blocks this call, though the library lets code close such a
        // drawer.
        if (params(drawerView).lockMode == LOCK_MODE_LOCKED_OPEN) {
            return;
        }
        moveDrawer(drawerView, false);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        closeDrawer(drawer);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Skips drawers locked open, which the library's closeDrawers still closes.
            if (isDrawerView(child) && params(child).isOpen && params(child).lockMode != LOCK_MODE_LOCKED_OPEN) {
                moveDrawer(child, false);
            }
        }
    }

    private void moveDrawer(View drawer, boolean open) {
        LayoutParams lp = params(drawer);
        if (lp.isOpen == open) {
            return;
        }
        lp.isOpen = open;
        lp.onScreen = open ? 1f : 0f;
        drawer.setVisibility(open ? VISIBLE : INVISIBLE);
        placeDrawer(drawer);
        invalidate();
        // Every event fires at once, in the order settling, one slide to 0 or 1, opened or closed,
        // then idle; the library reports many slides while the drawer moves.
        dispatchState(STATE_SETTLING);
        dispatchSlide(drawer, lp.onScreen);
        if (open) {
            if (mListener != null) {
                mListener.onDrawerOpened(drawer);
            }
            for (DrawerListener l : new ArrayList<>(mListeners)) {
                l.onDrawerOpened(drawer);
            }
        } else {
            if (mListener != null) {
                mListener.onDrawerClosed(drawer);
            }
            for (DrawerListener l : new ArrayList<>(mListeners)) {
                l.onDrawerClosed(drawer);
            }
        }
        dispatchState(STATE_IDLE);
    }

    private void dispatchSlide(View drawer, float offset) {
        if (mListener != null) {
            mListener.onDrawerSlide(drawer, offset);
        }
        for (DrawerListener l : new ArrayList<>(mListeners)) {
            l.onDrawerSlide(drawer, offset);
        }
    }

    private void dispatchState(int state) {
        if (mListener != null) {
            mListener.onDrawerStateChanged(state);
        }
        for (DrawerListener l : new ArrayList<>(mListeners)) {
            l.onDrawerStateChanged(state);
        }
    }

    public boolean isDrawerOpen(View drawer) {
        checkDrawer(drawer);
        return params(drawer).isOpen;
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerVisible(View drawer) {
        checkDrawer(drawer);
        return params(drawer).onScreen > 0;
    }

    public boolean isDrawerVisible(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        return drawer != null && isDrawerVisible(drawer);
    }

    public void setDrawerLockMode(int lockMode) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                setDrawerLockMode(lockMode, child);
            }
        }
    }

    public void setDrawerLockMode(int lockMode, int edgeGravity) {
        View drawer = findDrawerWithGravity(edgeGravity);
        // With no drawer at that edge the lock is dropped, since it lives in the drawer's
        // LayoutParams; the library stores it per edge and applies it to a drawer added later.
        if (drawer != null) {
            setDrawerLockMode(lockMode, drawer);
        }
    }

    public void setDrawerLockMode(int lockMode, View drawerView) {
        checkDrawer(drawerView);
        params(drawerView).lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            moveDrawer(drawerView, false);
        } else if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            moveDrawer(drawerView, true);
        }
    }


    public void setDrawerShadow(int resId, int gravity) {
        setDrawerShadow(getContext().getDrawable(resId), gravity);
    }

    /**
     * Stores and draws the shadow at every API level; the library ignores this call from API 21,
     * shading drawers through their elevation.
     */
    public void setDrawerShadow(Drawable shadowDrawable, int gravity) {
        int abs = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
        if ((abs & Gravity.LEFT) == Gravity.LEFT) {
            mShadowStart = shadowDrawable;
        } else {
            mShadowEnd = shadowDrawable;
        }
        invalidate();
    }


    @Deprecated
    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public void addDrawerListener(DrawerListener listener) {
        mListeners.add(listener);
    }


    // ---- layout and drawing ----

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child) && !params(child).isOpen) {
            child.setVisibility(INVISIBLE);
        }
    }

    private void placeDrawer(View drawer) {
        int w = drawer.getWidth();
        if (w == 0) {
            return;
        }
        float onScreen = params(drawer).onScreen;
        int targetLeft;
        if (isLeftDrawer(drawer)) {
            targetLeft = -w + (int) (w * onScreen);
        } else {
            targetLeft = getWidth() - (int) (w * onScreen);
        }
        drawer.offsetLeftAndRight(targetLeft - drawer.getLeft());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                placeDrawer(child);
            }
        }
    }

    private View openDrawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && params(child).onScreen > 0) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        View open = openDrawerView();
        if (open != null && !isDrawerView(child)) {
            // Dim the content under an open drawer.
            mScrimPaint.setColor(DEFAULT_SCRIM_COLOR);
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), mScrimPaint);
        } else if (child == open) {
            Drawable shadow = isLeftDrawer(child) ? mShadowStart : mShadowEnd;
            if (shadow != null) {
                int sw = shadow.getIntrinsicWidth() > 0 ? shadow.getIntrinsicWidth() : 0;
                if (isLeftDrawer(child)) {
                    shadow.setBounds(child.getRight(), child.getTop(), child.getRight() + sw, child.getBottom());
                } else {
                    shadow.setBounds(child.getLeft() - sw, child.getTop(), child.getLeft(), child.getBottom());
                }
                shadow.draw(canvas);
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View open = openDrawerView();
        if (open != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            float y = ev.getY();
            if (x < open.getLeft() || x >= open.getRight() || y < open.getTop() || y >= open.getBottom()) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // No edge swipe or drag opens or moves a drawer here, unlike the library; while one is
        // open every touch that reaches here is consumed, and any lift closes drawers, even after
        // a drag.
        View open = openDrawerView();
        if (open != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                closeDrawers();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // ---- the short names the code calls ----

    /** closeDrawers() */
    public void c() {
        closeDrawers();
    }

    /** openDrawer(drawerView) */
    public void h(View drawerView) {
        openDrawer(drawerView);
    }

    /** isDrawerOpen(drawer) */
    public boolean j(View drawer) {
        return isDrawerOpen(drawer);
    }

    /** setDrawerShadow(resId, gravity) */
    public void a(int resId, int gravity) {
        setDrawerShadow(resId, gravity);
    }

    /** setDrawerLockMode(lockMode, drawerView) */
    public void a(int lockMode, View drawerView) {
        setDrawerLockMode(lockMode, drawerView);
    }
}
