/*
 * Lets the local picker page load one album by handing it to the inherited photo source with a
 * forced reload.
 */
package com.zalrolix.fplib.workflow.selectphoto.local;

import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;

/**
 * The phone's photo source as the local picker page drives it.
 */
public class LocalAlbumManager extends LocalPhotoSource {
    public LocalAlbumManager(PhotoSelectionListener selectionListener) {
        super(selectionListener);
    }

    /** Lists the album's photos afresh. */
    public void loadAlbum(Album album) {
        // A null album or one with an empty id lists the folders instead of photos.
        canSelect(album, true);
    }
}
