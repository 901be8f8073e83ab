package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;

/**
 * Shows one menu at a time at the bottom of the design screen: switching hides the current menu
 * and shows the new one; hiding the bar hides whatever menu is current.
 */
public class MenuBarController {

    /** A callback for the whole bar, under the controller's name. */
    public interface MenuBarCallbacks extends com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks.MenuBarCallback {
    }

    private final Activity activity;
    private WDMenuViewBase currentMenu;
    private boolean barVisible = true;

    public MenuBarController(Activity activity) {
        this.activity = activity;
    }

    public WDMenuViewBase getCurrentMenu() {
        return currentMenu;
    }

    /** Makes menu the current one; it shows when the bar is visible. Null only hides the current one. */
    public void switchMenu(WDMenuViewBase menu, boolean animated,
                           com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks.MenuBarCallback callback) {
        if (currentMenu != null && currentMenu != menu) {
            currentMenu.dismiss(animated);
        }
        currentMenu = menu;
        if (menu != null && barVisible) {
            menu.show(activity, animated, callback);
        } else if (menu != null) {
            menu.hide(animated, callback);
        }
    }

    public void showBar(boolean visible, boolean animated,
                        com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks.MenuBarCallback callback) {
        barVisible = visible;
        if (currentMenu == null) {
            return;
        }
        if (visible) {
            currentMenu.show(activity, animated, callback);
        } else {
            currentMenu.hide(animated, callback);
        }
    }

    public int getMenuHeight() {
        return currentMenu != null && barVisible && currentMenu.isMenuVisible() ? currentMenu.getMenuTotalHeightInPixels() : 0;
    }

    /** Removes every menu from the screen. */
    public void clear() {
        if (currentMenu != null) {
            currentMenu.dismiss(false);
        }
        currentMenu = null;
    }
}
