package com.zalrolix.wrenda.utilities.networking;

/**
 * The photo upload queue as the book manager sees it; the work is UploadController's.
 */
public final class CloudUploadController {
    private static final CloudUploadController instance = new CloudUploadController();

    private CloudUploadController() {
    }

    public static CloudUploadController sharedController() {
        return instance;
    }

    /** Forgets every queued and running upload, as when the books are cleared. */
    public void clearUploadStatus() {
        UploadController.sharedController().clearUploads();
    }
}
