/*
 * Defines two adapter interfaces that turn the picker's generic callbacks into host-named methods.
 * Each default method of PhotoPickerCallback or PhotoPickerActionCallback forwards one
 * SelectPhotoCallback or SelectPhotoListener call to an abstract method that an implementer
 * writes. Because the class implements PhotoPickerHostContract, the host interfaces can also be
 * named through it. An implementer who overrides one of the default methods replaces its
 * forwarding, so the abstract target is then no longer reached from that call.
 */
package com.zalrolix.fplib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.SelectPhotoMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.SelectState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.util.ArrayList;

/**
 * What the photo picker and the app that hosts it say to each other: the picker's callbacks here,
 * the host's (PickResult, PhotoListProvider, FlowCallback...) in PhotoPickerHostContract.
 */
public final class PhotoPickerContract implements PhotoPickerHostContract {
    /**
     * The class is final and its constructor private, so it serves only as a namespace for its
     * nested interfaces.
     */
    private PhotoPickerContract() {
    }

    /**
     * The picker's side of a picking session, as SelectPhotoPicker carries it out; the picker
     * screen reaches it through its SelectPhotoCallback, whose calls land here.
     */
    public interface PhotoPickerCallback extends SelectPhotoMainFragment.SelectPhotoCallback {
        /**
         * Unlike PhotoPickerActionCallback.checkSelectable, this one also receives the thumbnail
         * source string.
         */
        SelectState checkSelectable(String thumbnailSource, Photo photo);

        /**
         * Target of the five-argument onPhotoSelected below, which passes its arguments through in
         * the same order.
         */
        void onPhotoSelectedWithFace(View view, String src, Photo result, Album album, WDFaceResult faceData);

        /**
         * Also receives every onPhotoDeselected call through the default below, with the same
         * three arguments, so one implementation handles both.
         */
        void onPhotoSelected(View view, String src, Photo result);

        SelectState getConfirmStatus();

        void dismissProgress();

        void onFinish(Activity activity);

        ArrayList<String> getSelectedList();

        boolean isMaxReached();

        void openSource(Activity activity, PhotoSource source);

        void onCancel(Activity activity);

        void onFragmentAttached(Fragment fragment);

        /**
         * Target of getSelectionTitle; the count arrives in the parameter named fbAlbumPhotoCount.
         */
        String getSelectionText(SelectPhotoMode mode, int fbAlbumPhotoCount);

        /** The picker screen is up; nothing to do unless overridden. */
        default void onPickerReady() {
        }

        /** A flow waits for the picker (e.g. after a sign-in); nothing to do unless overridden. */
        default void onPendingFlow() {
        }

        /**
         * Each default below is one-to-one: it calls exactly one abstract method, returns that
         * result unchanged and keeps no state.
         */
        @Override
        default String getSelectionTitle(SelectPhotoMode mode, int count) {
            return getSelectionText(mode, count);
        }

        @Override
        default void onSelectionFinished(Activity activity) {
            onFinish(activity);
        }

        /**
         * A login request from the picker becomes openSource with the same activity and source.
         */
        @Override
        default void launchLogin(Activity activity, PhotoSource source) {
            openSource(activity, source);
        }

        @Override
        default void onPhotoDeselected(View view, String sourcePath, Photo photo) {
            onPhotoSelected(view, sourcePath, photo);
        }

        @Override
        default void onPhotoSelected(View view, String sourcePath, Photo photo, Album album, WDFaceResult faceResult) {
            onPhotoSelectedWithFace(view, sourcePath, photo, album, faceResult);
        }

        @Override
        default void onSelectionDone(Fragment fragment) {
            onFragmentAttached(fragment);
        }

        @Override
        default void onSelectionCancelled(Activity activity) {
            onCancel(activity);
        }

        /**
         * Closing only dismisses progress unless this default is overridden.
         */
        @Override
        default void onClose() {
            dismissProgress();
        }

        @Override
        default ArrayList<String> getSelectedIds() {
            return getSelectedList();
        }

        @Override
        default boolean hasSelectionLimit() {
            return isMaxReached();
        }

        @Override
        default SelectState getSelectState() {
            return getConfirmStatus();
        }
    }

    /**
     * A host screen's listener for one picking session, in the host's own terms; the picker's
     * SelectPhotoListener calls land here.
     */
    public interface PhotoPickerActionCallback extends SelectPhotoPicker.SelectPhotoListener {
        /**
         * Target of onSourceChanged; the activity and the source pass through unchanged.
         */
        void onSourceSelected(Activity activity, PhotoSource source);

        /**
         * Target of checkSelectState; the SelectState it returns goes back to the picker
         * unchanged.
         */
        SelectState checkSelectable(Photo photo);

        String getMaximumMessage(SelectPhotoMode mode, int maximum);

        boolean isCustomHandled();

        void onPickerDismissed();

        void onPhotoDeselected(Photo photo);

        ArrayList<String> getSelectedPhotoIds();

        void onSelectionCancelled();

        void onPickerOpened(Activity activity);

        void onSelectionDone(Context context);

        /** The picker screen is up; nothing to do unless overridden. */
        default void onReady() {
        }

        /**
         * Drops the activity, so the no-argument onPickerDismissed cannot reach it.
         */
        @Override
        default void onPickerDismissed(Activity activity) {
            onPickerDismissed();
        }

        @Override
        default void onPickerFinished(Context context) {
            onSelectionDone(context);
        }

        @Override
        default void onPickerClosed() {
            onSelectionCancelled();
        }

        @Override
        default SelectState checkSelectState(Photo photo) {
            return checkSelectable(photo);
        }

        /**
         * A photo click is forwarded as onPhotoDeselected(photo).
         */
        @Override
        default void onPhotoClicked(Photo photo) {
            onPhotoDeselected(photo);
        }

        @Override
        default ArrayList<String> getSelectedPaths() {
            return getSelectedPhotoIds();
        }

        /**
         * hasSelectedPhotos answers with whatever isCustomHandled returns.
         */
        @Override
        default boolean hasSelectedPhotos() {
            return isCustomHandled();
        }

        @Override
        default void onSourceChanged(Activity activity, PhotoSource source) {
            onSourceSelected(activity, source);
        }

        /**
         * The picker's fbAlbumPhotoCount arrives in getMaximumMessage as its maximum parameter.
         */
        @Override
        default String getModeTitle(SelectPhotoMode mode, int fbAlbumPhotoCount) {
            return getMaximumMessage(mode, fbAlbumPhotoCount);
        }
    }
}
