package com.zalrolix.c.b;

import com.zalrolix.imageloader.core.ImageSource;

/**
 * Image path types under their short name.
 */
public final class e {
    private e() {
    }

    public enum a_2 {
        HTTP, HTTPS, FILE, CONTENT, ASSETS, DRAWABLE, UNKNOWN;

        public static a_2 ofUri(String uri) {
            return valueOf(ImageSource.ImagePathType.ofUri(uri).name());
        }

        public String a(String path) {
            return ImageSource.ImagePathType.valueOf(name()).toUri(path);
        }
    }
}
