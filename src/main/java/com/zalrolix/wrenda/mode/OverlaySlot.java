/*
 * Adds only a name and a color to the inherited rectangle, rotation and layer; the color starts as
 * null.
 */
package com.zalrolix.wrenda.mode;

/**
 * A filled rectangle drawn behind the photos of a page (a template's rect slot), in page
 * fractions. A null color is drawn white.
 */
public class OverlaySlot extends RasterArea {
    private static final long serialVersionUID = 1L;

    public String name = "";
    public String color;
}
