package com.zalrolix.fplib.workflow.selectphoto.callback;

/**
 * Told when a request to a photo service answers with an error status.
 */
public interface HttpErrorListener {
    void onError(int error, String message);
}
