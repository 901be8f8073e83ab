// Stand-in for com.flipboard.bottomsheet.BottomSheetLayout (Flipboard bottomsheet AAR): a
// FrameLayout over the screen's content that shows a sheet view from the bottom, optionally
// dimming the content; a tap above the sheet dismisses it and the dismiss listeners hear it. The
// code calls some members by short names: b() peekSheet, c() dismissSheet, d() isSheetShowing.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

public class BottomSheetLayout extends FrameLayout {
    public enum State {
        HIDDEN, PREPARING, PEEKED, EXPANDED
    }

    private static final int DIM_COLOR = 0x80000000;

    private final CopyOnWriteArraySet<OnSheetDismissedListener> mDismissListeners = new CopyOnWriteArraySet<>();
    private View mSheetView;
    private View mDimView;
    private State mState = State.HIDDEN;
    private boolean mShouldDimContentView = true;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        mShouldDimContentView = shouldDimContentView;
    }


    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        mDismissListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        mDismissListeners.remove(listener);
    }


    public State getState() {
        return mState;
    }

    public boolean isSheetShowing() {
        return mState != State.HIDDEN;
    }

    public void showWithSheetView(View sheetView) {
        if (mState != State.HIDDEN) {
            dismissSheet();
        }
        mDimView = new View(getContext());
        mDimView.setBackgroundColor(mShouldDimContentView ? DIM_COLOR : 0);
        mDimView.setClickable(true);
        mDimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(mDimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                given != null ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (sheetView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheetView.getParent()).removeView(sheetView);
        }
        mSheetView = sheetView;
        mSheetView.setClickable(true);
        addView(sheetView, lp);
        // The sheet goes straight to EXPANDED with no animation; the library passes through
        // PREPARING and first animates the sheet into its peeked position.
        mState = State.EXPANDED;
    }


    public void peekSheet() {
        if (mSheetView == null) {
            return;
        }
        // This only moves the sheet down by half its height, at once; the library animates it to
        // its peek height.
        mSheetView.setTranslationY(mSheetView.getHeight() / 2f);
        mState = State.PEEKED;
    }

    public void dismissSheet() {
        if (mState == State.HIDDEN) {
            return;
        }
        // The views are removed at once; the library animates the sheet out before removing it and
        // telling the listeners.
        removeView(mSheetView);
        removeView(mDimView);
        mSheetView = null;
        mDimView = null;
        mState = State.HIDDEN;
        for (OnSheetDismissedListener l : mDismissListeners) {
            l.onDismissed(this);
        }
    }

    // ---- the short names the code calls ----

    /** peekSheet() */
    public void b() {
        peekSheet();
    }

    /** dismissSheet() */
    public void c() {
        dismissSheet();
    }

    /** isSheetShowing() */
    public boolean d() {
        return isSheetShowing();
    }
}
