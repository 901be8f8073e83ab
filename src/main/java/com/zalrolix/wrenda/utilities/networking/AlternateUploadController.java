package com.zalrolix.wrenda.utilities.networking;

/**
 * The upload queue of the current social photo book (LocalUploadController, which
 * LocalPhotoSyncScheduler fills) under the name some screens use; the other
 * photos go through UploadController.
 */
public final class AlternateUploadController {
    private AlternateUploadController() {
    }

    public static UploadController sharedController() {
        return LocalUploadController.sharedController();
    }
}
