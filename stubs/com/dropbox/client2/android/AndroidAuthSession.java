// Stand-in for the old Dropbox Android client's AndroidAuthSession: an OAuth2 token, kept in memory,
// and the end of a Dropbox sign-in, whose token the Dropbox SDK's Auth holds once it came back.
package com.dropbox.client2.android;

import com.dropbox.core.android.Auth;

public class AndroidAuthSession {
    private String oAuth2AccessToken;

    public AndroidAuthSession(String oAuth2AccessToken) {
        this.oAuth2AccessToken = oAuth2AccessToken;
    }

    public boolean isLinked() {
        return oAuth2AccessToken != null;
    }

    public String getOAuth2AccessToken() {
        return oAuth2AccessToken;
    }

    public void unlink() {
        oAuth2AccessToken = null;
    }

    /** True when a Dropbox sign-in came back with a token. */
    public boolean authenticationSuccessful() {
        return Auth.getOAuth2Token() != null;
    }

    /** Takes the token the sign-in gave; there must be one (see authenticationSuccessful). */
    public void finishAuthentication() {
        String token = Auth.getOAuth2Token();
        if (token == null) {
            throw new IllegalStateException("The Dropbox sign-in gave no token");
        }
        oAuth2AccessToken = token;
    }
}
