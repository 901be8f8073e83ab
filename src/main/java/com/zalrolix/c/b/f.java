package com.zalrolix.c.b;

import com.zalrolix.imageloader.core.ImageLoader;

/**
 * The app's image loader under its short name; the same single instance as ImageLoader.
 */
public class f extends ImageLoader {
    public static f getInstance() {
        return (f) ImageLoader.getInstance();
    }
}
