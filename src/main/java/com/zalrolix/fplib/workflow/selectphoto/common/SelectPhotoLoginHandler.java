/*
 * Album selector that takes its login state and source name from GoogleSignInHelper. It holds the
 * fragment only weakly and hides the fragment's progress when a sign-in redirect reports an error.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

import java.lang.ref.WeakReference;

public abstract class SelectPhotoLoginHandler extends BaseAlbumSelector {
    private static final String TAG = "g";

    public SelectPhotoLoginHandler(SelectPhotoFragment fragment) {
        listener = new WeakReference<>(fragment);
    }

    @Override
    public boolean isLoggedIn() {
        return GoogleSignInHelper.getSignStatus();
    }

    @Override
    public String getSourceName() {
        return GoogleSignInHelper.getInstance().getDefaultName();
    }

    @Override
    public void onSourceChanged(String url) {
        // url must be non-null, since startsWith is called on it directly. Only redirect URLs
        // containing "error" lead to any action.
        if (url.startsWith(GoogleSignInHelper.REDIRECT_URL)) {
            if (url.contains("error")) {
                if (listener != null && listener.get() != null) {
                    listener.get().onHideProgress();
                }
            }
        }
    }
}
