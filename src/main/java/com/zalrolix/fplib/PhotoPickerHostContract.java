/*
 * Declares the host-side interfaces the picker calls. As members of an interface they are
 * implicitly public and static, so PhotoPickerContract inherits them and they can be named through
 * it. Each interface is independent, so a host implements only the ones its screens need.
 */
package com.zalrolix.fplib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;

import androidx.fragment.app.FragmentManager;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's side of PhotoPickerContract: what it tells the picker and how it follows the
 * picking. Reached as PhotoPickerContract.PickResult, PhotoPickerContract.FlowCallback...
 */
public interface PhotoPickerHostContract {
    /** What the book already holds, and the picker's answer when the user leaves it. */
    interface PickResult {
        /**
         * A plain int with no range checked here; the meaning of its values is shared by the host
         * and the picker's callers.
         */
        void setResult(int result);

        ArrayList<String> getUsedPhotoIds();

        ArrayList<String> getOtherPhotoFiles();
    }

    /** The photos of the host's own list (the recent photos source). */
    interface PhotoListProvider {
        List<Photo> getEnumPhotos();
    }

    /** The host's part in the picking flow. */
    interface FlowCallback {
        void onRestoreUser();

        void onActivityShown(Activity activity);

        void onActivityHidden(Activity activity);

        void onShowHelp(FragmentManager fragmentManager, boolean replacePhoto, boolean forMetadata);
    }

    /** The picker screen shown, hidden and its buttons tapped. */
    interface ScreenCallback {
        void onScreenDisplayed();

        void onHomeButtonTapped();

        void onNextButtonTapped();

        void onPhotosConfirmed();

        void onScreenHidden();
    }

    /** What the host allows and how it signs the user in. */
    interface AccessCallback {
        boolean isBusy();

        boolean isPremadeFlow();

        boolean isPremadeEditing();

        /**
         * Both counts are returned as they are, and nothing here checks that the minimum does not
         * exceed the maximum.
         */
        int getMinPhotoCount();

        int getMaxPhotoCount();

        Typeface getTypeface(Activity activity, int styleId);

        void requestLogin(Activity activity);

        boolean handleRedirect(Activity activity, Intent intent);

        void onIntent(Intent intent);
    }

    /** The host's photos and pages. */
    interface ContentCallback {
        ArrayList<String> getSelectedPhotoIds();

        int getMaxPageCount();

        void onSortChanged(int sort);

        int getSelectedCount();

        ArrayList<String> getOnlineItemIds();
    }
}
