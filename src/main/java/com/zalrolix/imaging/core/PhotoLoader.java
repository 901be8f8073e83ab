/*
 * Static access point returning the shared ImageLoader; it cannot be instantiated and holds no
 * state of its own.
 */
package com.zalrolix.imaging.core;

import com.zalrolix.imageloader.core.ImageLoader;

/**
 * The photo picker's way to the app's single image loader.
 */
public final class PhotoLoader {
    private PhotoLoader() {
    }

    public static ImageLoader getInstance() {
        return ImageLoader.getInstance();
    }
}
