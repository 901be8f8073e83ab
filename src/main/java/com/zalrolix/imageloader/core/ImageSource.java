/*
 * Mirrors the library's URI schemes as an app enum, converting by constant name in both
 * directions.
 */
package com.zalrolix.imageloader.core;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * Where an image comes from, told by the scheme of its URI.
 */
public interface ImageSource {
    enum ImagePathType {
        HTTP, HTTPS, FILE, CONTENT, ASSETS, DRAWABLE, UNKNOWN;

        public static ImagePathType ofUri(String uri) {
            // Maps by name, so each constant here must match a library scheme name exactly; a name
            // with no match would make valueOf throw.
            return valueOf(ImageDownloader.Scheme.ofUri(uri).name());
        }

        /** The URI of the given path under this scheme. */
        public String toUri(String path) {
            return ImageDownloader.Scheme.valueOf(name()).wrap(path);
        }

        /**
         * a, wrap and resolve are aliases of toUri.
         */
        public String a(String path) {
            return toUri(path);
        }

        public String wrap(String path) {
            return toUri(path);
        }

        public String resolve(String path) {
            return toUri(path);
        }
    }
}
