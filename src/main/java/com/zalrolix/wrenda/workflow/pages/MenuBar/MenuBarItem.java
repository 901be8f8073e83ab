package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A menu bar button: a MenuItem3 that can also carry its own view (customView), its icons under
 * the bar's names (icon, highlightIcon), an enabled state and a listener told with this type.
 */
public class MenuBarItem extends MenuItem3 {

    public interface OnItemSelectedListener {

        void onItemSelected(MenuBarItem item);
    }

    public OnItemSelectedListener listener = null;

    public View customView = null;
    public Bitmap icon = null;
    public Bitmap highlightIcon = null;
    public boolean enabled = true;

    /** The view shown instead of a button, under either name. */
    public View getItemView() {
        return customView != null ? customView : view;
    }

    public Bitmap getIcon() {
        return icon != null ? icon : iconBitmap;
    }

    public Bitmap getHighlightIcon() {
        return highlightIcon != null ? highlightIcon : selectedBitmap;
    }

    /** Tells whichever listener is set. */
    public void select() {
        if (listener != null) {
            listener.onItemSelected(this);
        } else if (super.listener != null) {
            super.listener.onItemSelected(this);
        }
    }
}
