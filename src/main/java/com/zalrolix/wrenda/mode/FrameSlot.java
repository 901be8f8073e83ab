/*
 * Holds a line's two end points, thickness and color as public fields, which callers set directly.
 */
package com.zalrolix.wrenda.mode;

import java.io.Serializable;

/**
 * A line drawn on a page (a template's line slot). The end points are fractions of the page size;
 * a wide box in the template becomes a horizontal line, a tall one a vertical line.
 */
public class FrameSlot implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name = "";
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float thickness;
    /**
     * The default is opaque white as a hex string.
     */
    public String color = "#ffffff";
}
