/*
 * Contract a photo-selection screen implements. It receives per-photo selection updates with their
 * order, source and album switches, and progress changes. It answers questions about readiness,
 * completeness, back navigation, and the current source, album and selection mode.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.SelectMode;

public interface SelectPhotoView {
    void onPhotoUpdated(Photo photo, boolean selected, int select_order, boolean refreshUI);
    void onSourceChanged(PhotoSource source, Album album);
    void setupGridSource(boolean refresh);
    boolean checkReady();
    boolean hasUnselectedDate(String date);
    void setBottomBarVisible(boolean show);

    /**
     * get current selected one album
     */
    Album getCurrentAlbum();

    boolean goBackAlbum();

    boolean onBackPressed();

    void onShowProgress();

    void onHideProgress();

    boolean isSelectionComplete();
    void reloadAlbums();
    void onFolderChanged();
    void hideProgressBar();
    PhotoSource getSource();
    SelectMode getState();
    void updateSelectionInfo();
    void setPremadeEnabled(boolean enabled);
}
