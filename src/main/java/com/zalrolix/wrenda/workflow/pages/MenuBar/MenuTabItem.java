package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.view.View;

/**
 * One tab of a WDMenuTabView: its title, an optional subtitle and the content view it shows.
 */
public class MenuTabItem {

    public String title = "";
    public String subtitle = null;
    public View view = null;
}
