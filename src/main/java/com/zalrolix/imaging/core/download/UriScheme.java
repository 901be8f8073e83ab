/*
 * Re-exposes the FILE path type and scheme detection of ImageSource under the photo picker's
 * names; only static members, no instances.
 */
package com.zalrolix.imaging.core.download;

import com.zalrolix.imageloader.core.ImageSource;

/**
 * URI schemes of the image loader, as the photo picker names them.
 */
public final class UriScheme {
    public static final ImageSource.ImagePathType FILE = ImageSource.ImagePathType.FILE;

    private UriScheme() {
    }

    public static ImageSource.ImagePathType ofUri(String uri) {
        return ImageSource.ImagePathType.ofUri(uri);
    }
}
