/*
 * Both forms build a new ARGB_8888 bitmap of the padded size and draw the source centred in it, so
 * the margin stays transparent; the source bitmap is only read.
 */
package com.zalrolix.slazzer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Pads a cut-out image with transparent pixels: a border of the given width on every side and,
 * for the fit-rate form, as much more as makes width / height equal the rate.
 */
public final class BorderHelper {

    private BorderHelper() {
    }

    /** Null for no image or a negative width. */
    public static Bitmap addTransparentBorderForImage(Bitmap bitmap, int borderWidth) {
        if (bitmap == null || borderWidth < 0) {
            return null;
        }
        return padded(bitmap, bitmap.getWidth() + 2 * borderWidth, bitmap.getHeight() + 2 * borderWidth);
    }

    /**
     * The border first, then the shorter side is widened so that width / height is the rate; the
     * image stays centred. Null for no image or a rate that is not positive.
     */
    public static Bitmap addTransparentBorderAndFitRate(Bitmap bitmap, float rate, int borderWidth) {
        if (bitmap == null || rate <= 0f) {
            return null;
        }
        // A negative border counts as none here, unlike the plain form, which returns null for it.
        int width = bitmap.getWidth() + 2 * Math.max(0, borderWidth);
        int height = bitmap.getHeight() + 2 * Math.max(0, borderWidth);
        // Example: 100x50 with border 10 gives 120x70; 120/70 is above a rate of 1, so the height
        // becomes round(120 / 1) = 120 and the result is 120x120.
        if ((float) width / height < rate) {
            width = Math.round(height * rate);
        } else {
            height = Math.round(width / rate);
        }
        return padded(bitmap, width, height);
    }

    private static Bitmap padded(Bitmap bitmap, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Centring: in that 120x120 case the 100x50 source lands at (10, 35).
        new Canvas(result).drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f, null);
        return result;
    }
}
