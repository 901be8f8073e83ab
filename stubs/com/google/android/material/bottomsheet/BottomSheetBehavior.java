// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior (Material AAR): the
// state of a bottom sheet (expanded, collapsed to its peek height, hidden); the sheet is moved
// down so that only the peek height shows while collapsed, and the callback hears each change.
package com.google.android.material.bottomsheet;

import android.view.View;

import java.util.WeakHashMap;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int PEEK_HEIGHT_AUTO = -1;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private static final WeakHashMap<View, BottomSheetBehavior<?>> BEHAVIORS = new WeakHashMap<>();

    private V mSheet;
    private int mState = STATE_COLLAPSED;
    private int mPeekHeight = PEEK_HEIGHT_AUTO;
    private boolean mHideable;
    private BottomSheetCallback mCallback;
    Runnable mOnHidden;

    public BottomSheetBehavior() {
    }

    /** Ties a behavior to a sheet view; BottomSheetDialog does this for its sheet. */
    static <V extends View> BottomSheetBehavior<V> attach(final V sheet) {
        final BottomSheetBehavior<V> behavior = new BottomSheetBehavior<>();
        behavior.mSheet = sheet;
        BEHAVIORS.put(sheet, behavior);
        sheet.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                behavior.applyState();
            }
        });
        return behavior;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        // Finds only sheets registered by attach; Material reads the behavior from
        // CoordinatorLayout layout params.
        BottomSheetBehavior<?> behavior = BEHAVIORS.get(view);
        if (behavior == null) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        return (BottomSheetBehavior<V>) behavior;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        mCallback = callback;
    }


    public void setPeekHeight(int peekHeight) {
        mPeekHeight = peekHeight;
        applyState();
    }


    public void setHideable(boolean hideable) {
        mHideable = hideable;
    }



    public int getState() {
        return mState;
    }

    public void setState(int state) {
        if (state == STATE_HIDDEN && !mHideable) {
            return;
        }
        if (state == mState) {
            return;
        }
        // Jumps to the new state at once; Material animates through a settling state first.
        mState = state;
        applyState();
        if (mCallback != null && mSheet != null) {
            mCallback.onStateChanged(mSheet, state);
        }
        if (state == STATE_HIDDEN && mOnHidden != null) {
            mOnHidden.run();
        }
    }

    private int effectivePeek() {
        if (mPeekHeight != PEEK_HEIGHT_AUTO) {
            return mPeekHeight;
        }
        View parent = mSheet.getParent() instanceof View ? (View) mSheet.getParent() : mSheet;
        // Auto peek has a floor of a third of the screen height, not Material's fixed minimum.
        return Math.max(parent.getHeight() - parent.getWidth() * 9 / 16, mSheet.getResources().getDisplayMetrics().heightPixels / 3);
    }

    void applyState() {
        if (mSheet == null || mSheet.getHeight() == 0) {
            return;
        }
        int height = mSheet.getHeight();
        float translation;
        switch (mState) {
            case STATE_HIDDEN:
                translation = height;
                break;
            case STATE_COLLAPSED:
                translation = Math.max(0, height - effectivePeek());
                break;
            default:
                translation = 0;
                break;
        }
        if (mSheet.getTranslationY() != translation) {
            mSheet.setTranslationY(translation);
            if (mCallback != null) {
                // Sends the shown fraction, so collapsed gives peek/height and hidden 0; Material
                // sends 0 and -1.
                mCallback.onSlide(mSheet, height == 0 ? 0f : 1f - translation / height);
            }
        }
    }
}
