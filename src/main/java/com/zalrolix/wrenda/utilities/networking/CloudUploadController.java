package com.zalrolix.wrenda.utilities.networking;

/**
 * The upload queue of the current social photo book (LocalUploadController, which
 * LocalPhotoSyncScheduler fills) under the name the book manager uses; the other
 * photos go through UploadController.
 */
public final class CloudUploadController {
    private CloudUploadController() {
    }

    public static UploadController sharedController() {
        return LocalUploadController.sharedController();
    }
}
