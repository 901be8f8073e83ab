package com.zalrolix.wrenda.workflow.pages.MenuBar;

/**
 * Callbacks of the design screen's menu bar.
 */
public class MenuBarCallbacks {

    /** Told when a menu has finished showing or hiding, with its size in pixels. */
    public interface MenuBarCallback {
        void onMenuHidden(WDMenuViewBase menu, int width, int height);

        void onMenuShown(WDMenuViewBase menu, int width, int height);
    }

    /** A MenuBarCallback handed to the whole bar (showMenuBar). */
    public interface Listener extends MenuBarCallback {
    }

    /** Told when an item of a menu is selected or deselected. */
    public interface MenuItemListener {
        void onMenuItemSelected(WDMenuViewBase menu, int tag, int itemKey);

        void onMenuItemDeselected(WDMenuViewBase menu, int tag, int itemKey);
    }
}
