/*
 * Sorts an image into square, landscape or portrait by its width-to-height ratio.
 */
package com.alnoro.wrenda.commonlibrary.tools.image;

/** The shape class of an image, by its sides. */
public class ImageShapeUtils {

    public static final String SHAPE_SQUARE = "square";
    public static final String SHAPE_LANDSCAPE = "landscape";
    public static final String SHAPE_PORTRAIT = "portrait";

    /** Sides within 5% of each other count as square. */
    public static String getImageShape(int width, int height) {
        // A missing or invalid size counts as square.
        if (width <= 0 || height <= 0) {
            return SHAPE_SQUARE;
        }
        float ratio = (float) width / height;
        // 1050x1000 is exactly 1.05 and stays square; 1000x1051 is about 0.9515, below 1/1.05 ≈
        // 0.9524, so it is portrait.
        if (ratio > 1.05f) {
            return SHAPE_LANDSCAPE;
        } else if (ratio < 1 / 1.05f) {
            return SHAPE_PORTRAIT;
        }
        return SHAPE_SQUARE;
    }
}
