package com.zalrolix.wrenda.utilities.networking;

/**
 * The upload session of the selected albums; a reset drops the queued uploads.
 */
public final class UploadSessionManager {
    private static final UploadSessionManager instance = new UploadSessionManager();

    private UploadSessionManager() {
    }

    public static UploadSessionManager sharedInstance() {
        return instance;
    }

    public void reset() {
        UploadController.sharedController().clearUploads();
    }
}
