package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.app.Activity;
import android.content.res.Configuration;

import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionEditor;

/**
 * Shows and hides the caption menu for the caption being edited, with the colours its slot allows,
 * and tells the layout listener when the menu opens (1) or closes (0). The menu is the same for
 * cover and page captions, with or without social texts.
 */
public class WDCaptionMenuManager {

    /** Told when the menu opens (1) or closes (0). */
    public interface LayoutChangeListener {
        void onLayoutChanged(int newState);
    }

    private final WDCaptionMenuTabView menuView;
    private LayoutChangeListener layoutChangedListener;
    private MenuBarCallbacks.MenuItemListener itemListener;
    private boolean shown = false;

    public WDCaptionMenuManager(Activity activity, int[] colors, CaptionEditor editor, boolean isCover,
                                boolean landscapeOnly, boolean socialEnabled) {
        boolean landscape = landscapeOnly || (activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        this.menuView = new WDCaptionMenuTabView(activity, colors, editor, landscape);
    }

    public void setLayoutChangedListener(LayoutChangeListener listener) {
        this.layoutChangedListener = listener;
    }

    public void show(Activity activity, boolean animated) {
        showMenu(activity, animated, null);
    }

    /** Shows the menu; the item listener hears the tab chosen. */
    public void showWithListener(Activity activity, boolean animated, MenuBarCallbacks.MenuItemListener listener) {
        this.itemListener = listener;
        showMenu(activity, animated, null);
    }

    public void showMenu(Activity activity, boolean animated, MenuBarCallbacks.MenuBarCallback callback) {
        menuView.show(activity, animated, callback);
        setShown(true);
        if (itemListener != null) {
            itemListener.onMenuItemSelected(menuView, 0, menuView.getSelectedTab());
        }
    }

    public void hideMenu(boolean animated) {
        menuView.hide(animated, null);
        setShown(false);
    }

    /** Hides the menu and takes it off the screen. */
    public void dismiss(boolean animated) {
        menuView.dismiss(animated);
        setShown(false);
        if (itemListener != null) {
            itemListener.onMenuItemDeselected(menuView, 0, menuView.getSelectedTab());
        }
    }

    private void setShown(boolean shown) {
        if (this.shown != shown) {
            this.shown = shown;
            if (layoutChangedListener != null) {
                layoutChangedListener.onLayoutChanged(shown ? 1 : 0);
            }
        }
    }
}
