/*
 * Computes the single scale that fits an image into a box.
 */
package com.alnoro.wrenda.commonlibrary.tools.bitmap;

/** Bitmap sizing. */
public class BitmapUtils {

    /**
     * The scale that fits a width x height image inside a maxWidth x maxHeight box keeping its
     * ratio (below 1 shrinks, 1 or more would enlarge); 0 for an empty image.
     */
    public static float getScaleForFitCenter(int maxWidth, int maxHeight, int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0;
        }
        // The tighter side wins: a 200x50 image in a 100x100 box gives min(0.5, 2.0) = 0.5.
        return Math.min((float) maxWidth / width, (float) maxHeight / height);
    }
}
