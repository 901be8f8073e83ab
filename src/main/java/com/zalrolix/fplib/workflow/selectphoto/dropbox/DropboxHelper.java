package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.core.android.Auth;

/**
 * The Dropbox session of the upload screen: the session holds the token the Dropbox sign-in
 * gave; requestCode is set to 1 when the sign-in has to be asked for again.
 */
public final class DropboxHelper {
    public static DropboxAPI<AndroidAuthSession> dropboxApi =
            new DropboxAPI<>(new AndroidAuthSession(Auth.getOAuth2Token()));
    public static int requestCode;

    private DropboxHelper() {
    }
}
