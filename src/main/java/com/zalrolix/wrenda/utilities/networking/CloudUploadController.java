package com.zalrolix.wrenda.utilities.networking;

/**
 * The photo upload queue under the name the book manager uses; there is one queue,
 * UploadController's.
 */
public final class CloudUploadController {
    private CloudUploadController() {
    }

    public static UploadController sharedController() {
        return UploadController.sharedController();
    }
}
