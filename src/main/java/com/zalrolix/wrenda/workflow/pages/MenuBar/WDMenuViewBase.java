/*
 * Base for menu bars that sit at the bottom of an activity. On the first show the view adds itself
 * to the activity's content frame, full width, pinned to the bottom, with the height from
 * getMenuTotalHeightInPixels. Every show then refreshes the selection, applies barVisible and can
 * slide the bar up. hide slides it down and sets it GONE, and dismiss also detaches it. show and
 * setBarVisible both read barVisible, so a bar set invisible stays attached and laid out but is
 * not drawn. initViews runs inside this constructor, before any subclass field initializers have
 * run.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A menu that slides in at the bottom of the activity's content. show puts it there (once) and
 * makes it visible, hide makes it invisible and keeps it, dismiss takes it away. Callbacks hear the
 * menu's size when it has been shown or hidden.
 */
public abstract class WDMenuViewBase extends FrameLayout {

    /**
     * Slide time in milliseconds, used by both show and hide.
     */
    protected static final long ANIMATION_DURATION = 200;

    protected Context context;
    protected LayoutInflater inflater;
    protected boolean barVisible = true;

    public WDMenuViewBase(Context context) {
        super(context);
        this.context = context;
        // With a null context, inflater stays null and initViews is skipped; a later inflate would
        // then throw.
        if (context != null) {
            inflater = LayoutInflater.from(context);
            initViews();
        }
    }

    /** Builds the menu's own views; called once from the constructor. */
    protected void initViews() {
    }

    /** The full height of the menu in pixels. */
    public abstract int getMenuTotalHeightInPixels();

    /** Updates which items show as selected; subclasses match them to the book. */
    public void refreshSelection(Activity activity, boolean animated, MenuBarCallbacks.MenuBarCallback callback) {
    }

    public void show(Activity activity, boolean animated) {
        show(activity, animated, null);
    }

    /** Adds the menu at the bottom of the activity's content when it is not there yet, then shows it. */
    public void show(Activity activity, boolean animated, final MenuBarCallbacks.MenuBarCallback callback) {
        if (activity == null) {
            return;
        }
        // Only the first show attaches the view. Later calls reuse the existing parent, so the
        // layout height is fixed at the value the first call read.
        if (getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getMenuTotalHeightInPixels());
            params.gravity = Gravity.BOTTOM;
            content.addView(this, params);
        }
        // The selection is brought up to date before the bar becomes visible, so it never shows a
        // stale selection.
        refreshSelection(activity, animated, callback);
        setVisibility(barVisible ? VISIBLE : INVISIBLE);
        // Slides only when asked to and when the bar may be seen; an invisible bar just appears in
        // place.
        if (animated && barVisible) {
            // The bar starts one menu height below its resting place and moves to 0: with a 120 px
            // menu it rises from 120 px below.
            TranslateAnimation animation = new TranslateAnimation(0, 0, getMenuTotalHeightInPixels(), 0);
            animation.setDuration(ANIMATION_DURATION);
            startAnimation(animation);
        }
        // Keeps the bar above siblings added to the content frame after it.
        bringToFront();
        if (callback != null) {
            // getWidth can still be 0 on the first show, before any layout pass; the height passed
            // is the declared one, not the measured one.
            callback.onMenuShown(this, getWidth(), getMenuTotalHeightInPixels());
        }
    }

    public void hide(boolean animated) {
        hide(animated, null);
    }

    public void hide(boolean animated, MenuBarCallbacks.MenuBarCallback callback) {
        // Slides down only from a VISIBLE bar; a bar hidden by barVisible goes straight to GONE.
        if (animated && getVisibility() == VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, getMenuTotalHeightInPixels());
            animation.setDuration(ANIMATION_DURATION);
            startAnimation(animation);
        }
        setVisibility(GONE);
        if (callback != null) {
            callback.onMenuHidden(this, getWidth(), getMenuTotalHeightInPixels());
        }
    }

    /** Hides the menu and takes it off the screen. */
    public void dismiss(boolean animated) {
        hide(animated, null);
        // Cancels any slide hide just started, so the view is removed at once.
        clearAnimation();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public boolean isMenuVisible() {
        // Needs both a parent and VISIBLE: an attached bar with barVisible false, or a hidden one,
        // counts as not shown.
        return getParent() != null && getVisibility() == VISIBLE;
    }

    /** A menu whose bar is not visible stays on the screen but invisible. */
    public void setBarVisible(boolean visible) {
        this.barVisible = visible;
        // Before the first show only the flag is stored; show applies it later.
        if (getParent() != null) {
            setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    protected View inflate(int layoutId) {
        // With attachToRoot true, the layout's views are added to this menu, and the returned view
        // is the menu itself rather than the layout's root.
        return inflater.inflate(layoutId, this, true);
    }
}
