/*
 * Callback through which a layout thumbnail grid reports a tapped template.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import com.zalrolix.wrenda.mode.LayoutTemplate;

public interface LayoutTemplateListener {
    public boolean onTemplateClicked(LayoutTemplate template);
}
