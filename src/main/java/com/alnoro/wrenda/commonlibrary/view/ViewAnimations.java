/*
 * Starts view animations in two ways. A static helper runs a one-off translate with coordinate
 * types the caller chooses. animateTo, reached through the shared instance, plays a scale and a
 * move together under one decelerating curve. Both start at once on the view and report through
 * the given listener. Being view animations, they change how the view is drawn, not its layout
 * position.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/** View animations of the book editor. */
public class ViewAnimations {

    /** How long {@link #animateTo} takes. */
    public static final long ANIMATE_TO_DURATION = 250;

    private static final ViewAnimations instance = new ViewAnimations();

    public static ViewAnimations getInstance() {
        return instance;
    }

    /** Moves the view with a translate animation of the given types and values. */
    public static void doTranslateAnimation(View view, long duration, boolean fillAfter,
                                            int fromXType, float fromXValue, int toXType, float toXValue,
                                            int fromYType, float fromYValue, int toYType, float toYValue,
                                            Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(fromXType, fromXValue, toXType, toXValue,
                fromYType, fromYValue, toYType, toYValue);
        animation.setDuration(duration);
        // With fillAfter true, the view stays drawn at the end point after the animation; with
        // false, it is drawn back at its start.
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Moves the view by (dx, dy) pixels while scaling it by (scaleX, scaleY) from its top left
     * corner, i.e. from its present frame to a new one.
     */
    public void animateTo(View view, float dx, float dy, float scaleX, float scaleY,
                          Animation.AnimationListener listener) {
        // true shares the set's interpolator with both children, so the scale and the move slow
        // down together.
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        // The pivot is at absolute (0, 0), the view's top left, so a scale of 0.5 shrinks the view
        // toward that corner instead of its center.
        set.addAnimation(new ScaleAnimation(1f, scaleX, 1f, scaleY, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f));
        set.addAnimation(new TranslateAnimation(0f, dx, 0f, dy));
        // The set's duration is given to both children, so the scale and the move each run the
        // full 250 ms.
        set.setDuration(ANIMATE_TO_DURATION);
        set.setAnimationListener(listener);
        view.startAnimation(set);
    }
}
