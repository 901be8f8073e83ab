package com.zalrolix.wrenda.utilities.networking;

/**
 * The photo upload queue under the name some screens use; there is one queue, UploadController's.
 */
public final class SocialUploadController {
    private SocialUploadController() {
    }

    public static UploadController sharedController() {
        return UploadController.sharedController();
    }
}
