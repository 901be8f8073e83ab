/*
 * Base for OneDrive SDK callbacks that remember which album and folder a request was for; both are
 * fixed at construction for subclasses to read.
 */
package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;

/**
 * An answer of the OneDrive SDK for OneDriveSource, with the album and folder it was asked for.
 */
public abstract class OneDriveCallback<T> implements ICallback<T> {
    protected final Album album;
    protected final String folderId;

    public OneDriveCallback(Album album, String folderId) {
        this.album = album;
        this.folderId = folderId;
    }
}
