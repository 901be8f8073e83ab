package com.zalrolix.wrenda.utilities.networking;

/**
 * Starts the uploading of the photos in the background: the cart's and the current book's, and the
 * current social book's through its own queue. The app starts it; the upload progress screen asks
 * again.
 */
public final class UploadManager {
    private static final UploadManager instance = new UploadManager();

    private UploadManager() {
    }

    public static UploadManager sharedInstance() {
        return instance;
    }

    /** Starts the schedulers that hand pending photos to their upload queues. */
    public void startUploading() {
        PhotoSyncScheduler.sharedInstance().startTimer();
        LocalPhotoSyncScheduler.sharedInstance().startTimer();
    }
}
