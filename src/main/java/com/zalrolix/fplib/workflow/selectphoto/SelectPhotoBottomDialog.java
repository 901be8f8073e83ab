/*
 * Shows the photo picker's main fragment inside a Material bottom sheet dialog. onCreateView
 * inflates the layout, starts face detection and adds the fragment as a child in embedded,
 * multi-select, photo-book-editing mode. onStart registers the event bus subscriber, points the
 * fragment at the stored source and album or at Local, then sets the sheet's peek height. onStop
 * unregisters the subscriber, and Facebook results are forwarded to the Facebook source.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.R2;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.tools.EventBus;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;

public class SelectPhotoBottomDialog extends BottomSheetDialogFragment {

    private View contentView;
    private SelectPhotoMainFragment mainFragment;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
    private Album album;
    private PhotoSource source;
    private Object busSubscriber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R2.LayoutIds.selectPhotoBottomDialog, container, false);
        // Face detection is started before the fragment is built and attached.
        FaceDetector.getInstance().init(getContext());
        setupFragment();
        return contentView;
    }

    /**
     * Resets the shared Dropbox controller when this dialog had created a fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mainFragment != null) {
            DropboxController.sharedController().reset();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so bus events arrive only while the
        // dialog is started.
        EventBus.getDefault().register(busSubscriber);
        try {
            if (mainFragment != null) {
                // Either field being non-null is enough, so a source with a null album is passed
                // as is.
                if (album != null || source != null)
                    mainFragment.setCurrentSource(source, album);
                else {
                    mainFragment.setCurrentSource(PhotoSource.Local, null);
                }
            } else {
                mainFragment.setCurrentSource(PhotoSource.Local, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The sheet is set up again on every start, after the fragment's source is set.
        setupBottomSheet();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(busSubscriber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            FacebookAlbumSource fbActivity = (FacebookAlbumSource) (mainFragment.getAdapters().get(PhotoSource.Facebook));
            fbActivity.callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupFragment() {
        // Embedded mode is switched on before the fragment is created.
        AppContext.getInstance().setEmbeddedMode(true);
        mainFragment = new SelectPhotoMainFragment();
        mainFragment.setForceFinish(true);
        mainFragment.setSingleMode(false);
        mainFragment.setPhotoBookEditing(true);

        commitFragment();
    }

    /**
     * Uses the child fragment manager, so the fragment belongs to this dialog rather than to its
     * activity.
     */
    private void commitFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mainFragment.isAdded()) {
            transaction.c(mainFragment);
        } else {
            transaction.b(R2.IdResource.mainFragmentContainer, mainFragment);
        }

        try {
            transaction.c();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void setupBottomSheet() {
        if (contentView == null) {
            return;
        }

        // contentView was inflated with attachToRoot false and has no parent in onCreateView, so
        // the behavior is looked up here from onStart.
        bottomSheetBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        // The peek height is half the screen height: a 1920 px tall display gives 960 px.
        int panelHeight = getResources().getDisplayMetrics().heightPixels / 2;
        bottomSheetBehavior.setPeekHeight(panelHeight);
    }
}
