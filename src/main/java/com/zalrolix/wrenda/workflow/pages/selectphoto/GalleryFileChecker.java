/*
 * Compares a local file's modification time with the stamp recorded in the cart item. Any case it
 * cannot check, such as a missing stamp, a non-file URI or a missing file, gives false.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrolix.wrenda.mode.CartItem;

import java.io.File;

/**
 * Tells whether a photo picked from the phone's gallery was changed on the phone after it was
 * picked, so its book item must be uploaded again.
 */
public final class GalleryFileChecker {
    private GalleryFileChecker() {
    }

    /**
     * True when the item's file is newer than the modification time recorded at picking (in
     * seconds, as the gallery gives it). A file that is gone, or an item without a recorded time,
     * counts as unchanged.
     */
    public static boolean isLocalGalleryFileUpdated(CartItem item) {
        // A stamp of 0 or less means no time was recorded, so the photo counts as unchanged.
        if (item == null || item.latestModifiedStamp <= 0 || TextUtils.isEmpty(item.getUri())) {
            return false;
        }
        Uri uri = Uri.parse(item.getUri());
        // A "file" URI gives its path and a string without a scheme is used as a plain path; any
        // other scheme, such as "content", gives null.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.getScheme() == null ? item.getUri() : null;
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        // Milliseconds are cut to whole seconds, so 5,000,999 ms becomes 5000 s, which is not
        // newer than a stamp of 5000. A change within the same second is therefore not seen.
        return file.lastModified() / 1000 > item.latestModifiedStamp;
    }
}
