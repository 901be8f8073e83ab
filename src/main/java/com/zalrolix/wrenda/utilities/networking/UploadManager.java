package com.zalrolix.wrenda.utilities.networking;

/**
 * Starts the uploading of the cart's photos, as the upload progress screen asks.
 */
public final class UploadManager {
    private static final UploadManager instance = new UploadManager();

    private UploadManager() {
    }

    public static UploadManager sharedInstance() {
        return instance;
    }

    /** Starts the scheduler that hands pending photos to the upload queue. */
    public void startUploading() {
        PhotoSyncScheduler.sharedInstance().startTimer();
    }
}
