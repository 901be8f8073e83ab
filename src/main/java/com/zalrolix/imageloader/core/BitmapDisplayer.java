/*
 * Displays a bitmap by setting it on the target directly, with no animation or transformation;
 * where the bitmap was loaded from is ignored.
 */
package com.zalrolix.imageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Plain displayer: puts the loaded bitmap into its target as it is.
 */
public class BitmapDisplayer implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {
    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageBitmap(bitmap);
    }
}
