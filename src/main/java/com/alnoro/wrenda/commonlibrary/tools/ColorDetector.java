/*
 * Picks black or white text for a region of a bitmap by sampling the region's brightness.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/** Picks colours that read well on images. */
public class ColorDetector {

    public static class TextColorDetector {

        /**
         * Black or white, whichever reads better on the region of the bitmap: white on a dark
         * region, black on a light one (by the mean luminance of a grid of samples).
         */
        public static int getTextColorOnImage(Bitmap bitmap, Rect rect) {
            // Copied so that intersect clips this copy and not the caller's Rect.
            Rect r = new Rect(rect);
            if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || r.isEmpty()) {
                return Color.BLACK;
            }
            // Takes about 32 samples per side: a 640-pixel wide region steps by 20, and any region
            // narrower than 64 pixels steps by 1, sampling every column.
            int stepX = Math.max(1, r.width() / 32);
            int stepY = Math.max(1, r.height() / 32);
            double sum = 0;
            int count = 0;
            for (int y = r.top; y < r.bottom; y += stepY) {
                for (int x = r.left; x < r.right; x += stepX) {
                    int c = bitmap.getPixel(x, y);
                    sum += 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
                    count++;
                }
            }
            // The weighted luminance runs from 0 to 255; a mean of 127 picks white, and 128 or
            // more picks black.
            return count > 0 && sum / count < 128 ? Color.WHITE : Color.BLACK;
        }
    }
}
