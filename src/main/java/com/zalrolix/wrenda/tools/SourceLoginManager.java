/*
 * Maps each photo source to the static sign-in status and sign-out calls of its photo-source
 * class, behind a lazily created singleton. getLoginStatus picks the status check by source.
 * signOutBySource checks that status first and then calls the matching sign-out. signOutAll signs
 * out Instagram, Facebook, Google, Dropbox and OneDrive without checking status; SnapFish is not
 * part of it.
 */
package com.zalrolix.wrenda.tools;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveSource;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishSource;

/**
 * 获取对应第三方图源的登录状态
 */

public class SourceLoginManager {

    /**
     * An enum of its own, separate from the PhotoSource type in the photo-selection library.
     */
    public enum PhotoSource {
        Unknown,
        Local,
        Instagram,
        Facebook,
        Picasa,
        Dropbox,
        OneDrive,
        GoogleDrive,
        FreePrints,
        SnapFish,
    }

    /**
     * Created on the first getInstance call, without synchronisation.
     */
    private static SourceLoginManager instance;

    public static SourceLoginManager getInstance() {
        if (instance == null) {
            instance = new SourceLoginManager();
        }
        return instance;
    }

    private SourceLoginManager() { }

    /**
     * 获取对应source的登录状态
     */
    public boolean getLoginStatus(PhotoSource source) {
        // Unknown, Local and FreePrints have no case and report false. A null source throws
        // NullPointerException at the switch.
        boolean signStatus = false;
        switch (source) {
            case Instagram:
                signStatus = InstagramPhotoSource.getSignStatus();
                break;
            case Facebook:
                signStatus = FacebookAlbumSource.getSignStatus();
                break;
            case Picasa:
            // Picasa and GoogleDrive share one status check and one sign-out.
            case GoogleDrive:
                signStatus = GoogleSignInHelper.getSignStatus();
                break;
            case Dropbox:
                signStatus = DropboxPhotoSource.getSignStatus();
                break;
            case OneDrive:
                signStatus = OneDriveSource.getSignStatus();
                break;
            case SnapFish:
                signStatus = SnapFishSource.getSignStatus();
                break;
        }
        Logger.d(SourceLoginManager.class.getSimpleName(), "getLoginStatusBySource--->" + source.toString() + ": " + signStatus);

        return signStatus;
    }


    /**
     * 对应的source退出登录
     */
    public void signOutBySource(PhotoSource source, Fragment fragment) {
        // Sources whose status is false, including Unknown, Local and FreePrints, only log
        // "Already signout!" here.
        if (!getLoginStatus(source)) {
            Logger.e(SourceLoginManager.class.getSimpleName(), "signoutBySource--->Already signout!");
            return;
        }

        Logger.d(SourceLoginManager.class.getSimpleName(), "signoutBySource--->" + source.toString());
        switch (source) {
            case Instagram:
                InstagramPhotoSource.signout();
                // Also clears Instagram's token-expired flag, as signOutAll does.
                InstagramPhotoSource.setTokenExpired(false);
                break;
            case Facebook:
                FacebookAlbumSource.signout();
                break;
            case Picasa:
            case GoogleDrive:
                // The fragment is used only by the Google sign-out; the other sources ignore it.
                GoogleSignInHelper.signout(fragment);
                break;
            case Dropbox:
                DropboxPhotoSource.signout();
                break;
            case OneDrive:
                OneDriveSource.signout();
                break;
            case SnapFish:
                SnapFishSource.signout();
                break;
        }
    }

    public void signOutAll() {
        InstagramPhotoSource.signout();
        InstagramPhotoSource.setTokenExpired(false);
        FacebookAlbumSource.signout();
        // Passes null as the fragment, unlike signOutBySource.
        GoogleSignInHelper.signout(null);
        DropboxPhotoSource.signout();
        OneDriveSource.signout();
    }

}
