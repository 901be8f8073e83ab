/*
 * Holds a rotated, layered rectangle in page fractions, the base of the logo and overlay slots. It
 * also hands out random indexes from one shared generator.
 */
package com.zalrolix.wrenda.mode;

import java.io.Serializable;
import java.util.Random;

/**
 * A rectangle on a page. x, y, width and height are fractions of the page width and height;
 * rotation is in degrees and layer is the stacking order among the page's areas.
 */
public class RasterArea implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Random random = new Random();

    public float x;
    public float y;
    public float width;
    public float height;
    public float rotation;
    public int layer;

    public RasterArea() {
    }

    /**
     * A non-negative random index for the owner (a page picking one of several options). Callers
     * take it modulo their option count.
     */
    public static int getRandomIndex(Object owner) {
        // Calls lock the shared generator, so concurrent callers take turns.
        // nextInt(Integer.MAX_VALUE) gives 0 up to MAX_VALUE minus 1, so the modulo is never
        // negative: 7 with 3 options picks index 1.
        synchronized (random) {
            return random.nextInt(Integer.MAX_VALUE);
        }
    }
}
