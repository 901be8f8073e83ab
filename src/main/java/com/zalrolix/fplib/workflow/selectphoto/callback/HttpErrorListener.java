package com.zalrolix.fplib.workflow.selectphoto.callback;

/**
 * Told when a request to a photo service answers with an error status.
 */
public interface HttpErrorListener {
    void onError(int error, String message);

    /** The same report under the name the app's HTTP helper uses. */
    default void onHttpError(int error, String message) {
        onError(error, message);
    }
}
