/*
 * Colour button backed by a background option: the option's colour goes to the superclass, and
 * getWDBackground returns the option itself, so menus compare it with the book's background by
 * equals.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;

import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;

public class WDCircleBgColorButton  extends WDCircleColorButton {

    private ColorBackgroundOption backgroundSource;

    public WDCircleBgColorButton(Context context, ColorBackgroundOption backgroundSource) {
        super(context,backgroundSource.getColor());
        this.backgroundSource = backgroundSource;

    }

    @Override
    public MenuItem2 getWDBackground() {
        return this.backgroundSource;
    }
}
