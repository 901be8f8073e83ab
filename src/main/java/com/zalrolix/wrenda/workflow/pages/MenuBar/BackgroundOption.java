package com.zalrolix.wrenda.workflow.pages.MenuBar;

/**
 * A choice for a page or cover background: a plain colour, a pattern, or a theme that groups
 * several of them. MenuItem2 is the class that holds one.
 */
public interface BackgroundOption {

    MenuItem2.BackgroundType getBackgroundType();

    String getName();
}
