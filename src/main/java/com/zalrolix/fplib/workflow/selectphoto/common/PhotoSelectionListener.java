package com.zalrolix.fplib.workflow.selectphoto.common;

public interface PhotoSelectionListener {

    void onPhotoSelected(Album album, Photo photo);

    /**
     * Empty by default, so only implementers that need the grid position override it.
     */
    default void onPhotoSelectedAtPosition(Album album, Photo photo, int pos) {
    }

    /**
     * @param selectedAlbum target album which user clicked
     * @return true to open the album; false to prevent opening it.
     */
    boolean shouldOpenAlbum(Album selectedAlbum);

    void onAlbumChanged(Album album);

    void onShowProgress();

    void onHideProgress();

    void onNoPhotos();

    void onFolderChanged();

    void onLoadError();
}
