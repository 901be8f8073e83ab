/*
 * Dropbox photo grid built on DriveSelectPhotoFragment, working in the mode listAllMode picks. Its
 * adapter and album selector come from mainFragment's maps under PhotoSource.DropboxListAll or
 * PhotoSource.Dropbox. Album opens and title and bottom-navigation refreshes go to
 * dropBoxFragment. On resume, while this source is current, a missing OAuth token with no stored
 * sign-in leads to full screen and Login state. Otherwise the selected albums are saved and the
 * grid is set up on first login.
 */
package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.Auth;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.R2;
import com.zalrolix.fplib.events.FullScreenEvent;
import com.zalrolix.fplib.events.HalfScreenEvent;
import com.zalrolix.fplib.tools.EventBus;
import com.zalrolix.fplib.workflow.selectphoto.DriveSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.DropBoxSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.FullScreenPhotoBrowserActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

public class DropBoxSelectPhotoInternalFragment extends DriveSelectPhotoFragment {
    public DropBoxSelectPhotoFragment dropBoxFragment;
    /**
     * True picks the DropboxListAll entries and false the Dropbox entries, for every later adapter
     * and selector lookup.
     */
    public boolean listAllMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (dropBoxFragment != null) {
            dropBoxFragment.setSelectedSource(source);
        }

        return rootView;
    }

    @Override
    protected void refreshGridFromSource() {
        if (mainFragment.adaptersBySource != null) {
            if (FullScreenPhotoBrowserActivity.needsScrollRestore) {
                if (mainFragment.getCurrentSource() == source || (dropBoxFragment != null && dropBoxFragment.getCurrentPageIndex() == 0)) {
                    refreshGridSource();
                    // The flag is cleared so the restore happens once. For example,
                    // pendingPosition 10 with viewedPositionOffset 3 stores latestPosition 13 with
                    // the selector and scrolls the grid to 13.
                    FullScreenPhotoBrowserActivity.needsScrollRestore = false;
                    currentAlbum.latestPosition = pendingPosition + FullScreenPhotoBrowserActivity.viewedPositionOffset;
                    getAlbumManager().rememberPosition(currentAlbum, source, currentAlbum.latestPosition);
                    photoGrid.scrollToPosition(pendingPosition + FullScreenPhotoBrowserActivity.viewedPositionOffset);
                    return;
                }
            }

            Logger.d(getClass().getSimpleName(), "onResume refreshGridSource()");
            refreshGridSource();
        }
    }

    @Override
    public boolean shouldOpenAlbum(Album selectedAlbum) {
        // The superclass runs, but its answer is dropped and this always returns false. Instead,
        // when both dropBoxFragment and the album are non-null, dropboxSelected is set in list-all
        // mode and dropboxLoaded otherwise.
        super.shouldOpenAlbum(selectedAlbum);

        if (dropBoxFragment != null && selectedAlbum != null) {
            if (listAllMode) {
                dropBoxFragment.dropboxSelected = true;
            } else {
                dropBoxFragment.dropboxLoaded = true;
            }
        }

        return false;
    }

    @Override
    protected void loadGridSource(boolean reload) {
        try {
            photoGrid.setVerticalScrollBarEnabled(true);
            photoGrid.setAdapter(getPhotoAdapter());

            if (!listAllMode) {
                getPhotoAdapter().clear();
                photoGrid.removeAllViews();
            }

            photoGrid.setVisibility(View.VISIBLE);
            getAlbumManager().setEnabled(noPng);
            getAlbumManager().setSelectable(supportSquarePhoto);
            getAlbumManager().canSelect(currentAlbum, reload);
            updateSelectButton();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.e(LOG_TAG, "SelectPhotoFragment->setupGridSource->PhotoList:");
        }
    }

    @Override
    public void refreshOnResume() {
        boolean isCurrentGridView = mainFragment.getCurrentSource() == source;
        if (isCurrentGridView) {
            DropboxPhotoSource drive = (DropboxPhotoSource) getAlbumManager();
            final String dropBoxToken = Auth.getOAuth2Token();
            // Not signed in: there is no OAuth token from the Dropbox SDK and no stored sign-in
            // status.
            if (TextUtils.isEmpty(dropBoxToken) && !DropboxPhotoSource.getSignStatus()) {
                if (!getAlbumManager().isLoading()) {
                    if (webView != null) {
                        EventBus.getDefault().post(new FullScreenEvent());
                        webView.requestFocus(View.FOCUS_DOWN);
                        showLoading(getString(R2.StringResource.loading_title),
                                getString(R2.StringResource.loading_message));
                        drive.getSourceName();
                        setState(SelectMode.Login);
                        currentAlbum = getAlbumManager().getCurrentAlbum();
                    }
                }

                // When AuthStarted is false, progress is hidden and the state goes back to
                // PhotoList if this source is still current.
                if (!DropboxPhotoSource.AuthStarted) {
                    if (mainFragment.getCurrentSource() == source) {
                        onHideProgress();
                        setState(SelectMode.PhotoList);
                    }

                    DropboxPhotoSource.AuthStarted = false;
                }
            } else {
                try {
                    drive.saveSelectedAlbums();
                    setState(SelectMode.PhotoList);
                    // currentAlbum is replaced only when it is missing or has no path.
                    if (currentAlbum == null || currentAlbum.path == null) {
                        currentAlbum = getAlbumManager().getCurrentAlbum();
                    }

                    // The logged-in flag means the grid is set up only on the first signed-in
                    // resume; later resumes leave it as it is.
                    if (!DropboxPhotoSource.GetLoggedIn()) {
                        setupGridSource(false);
                    }

                    DropboxPhotoSource.setLoggedIn(true);
                    EventBus.getDefault().post(new HalfScreenEvent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        super.refreshOnResume();
    }

    @Override
    public void onLoadError() {
        if (mainFragment != null) {
            mainFragment.setPendingFlag(false);
        }
        hideProgressBar();
        if (getActivity() == null) {
            Logger.e(LOG_TAG, "processError: getActivity = null");
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R2.StringResource.load_error_title).
                setMessage(R2.StringResource.load_error_message)
                .setPositiveButton(R2.StringResource.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        final AlertDialog d = builder.create();
        d.show();
    }

    @Override
    public boolean onBackPressed() {
        boolean result = super.onBackPressed();
        DropboxController.sharedController().b();
        return result;
    }

    @Override
    public boolean goBackAlbum() {
        // state is read after the superclass call, so b() runs only when going back leaves the
        // fragment in PhotoList.
        Boolean result = super.goBackAlbum();
        if (state == SelectMode.PhotoList) {
            DropboxController.sharedController().b();
        }

        return result;
    }

    @Override
    public void updateBottomBar() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected PhotoAlbumRecycleViewAdapter getPhotoAdapter() {
        if (listAllMode) {
            return mainFragment.adaptersBySource.get(PhotoSource.DropboxListAll);

        } else {
            return mainFragment.adaptersBySource.get(PhotoSource.Dropbox);
        }
    }

    @Override
    protected BaseAlbumSelector getAlbumManager() {
        DropboxPhotoSource dropboxSource;
        if (listAllMode) {
            dropboxSource = (DropboxPhotoSource) mainFragment.fragmentsBySource.get(PhotoSource.DropboxListAll);
        } else {
            dropboxSource = (DropboxPhotoSource) mainFragment.fragmentsBySource.get(PhotoSource.Dropbox);
        }

        dropboxSource.isList_Selected_Albums_selected_Tree_Mode = listAllMode;
        return dropboxSource;
    }

    @Override
    protected boolean updateSelectButton() {
        // Returns true either way. With a binding, the select button is hidden and the owning
        // fragment's title and bottom navigation are refreshed.
        if (binding == null) {
            return true;
        }

        binding.selectButton.setVisibility(View.GONE);
        dropBoxFragment.updateTitleVisibility();
        dropBoxFragment.updateBottomNavigation();
        return true;
    }

    @Override
    protected SelectPhotoMainFragment getMainFragment() {
        // Resolves the main fragment through dropBoxFragment, which must already be set.
        return dropBoxFragment.mainFragment;
    }
}
