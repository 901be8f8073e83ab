package com.zalrolix.wrenda.utilities.networking;

/**
 * The upload queue of the current social photo book: UploadController's work with its own slots
 * and queue.
 */
public class LocalUploadController extends UploadController {

    private final static LocalUploadController instance = new LocalUploadController();

    public static LocalUploadController sharedController() {
        return instance;
    }

    protected LocalUploadController() {
    }
}
