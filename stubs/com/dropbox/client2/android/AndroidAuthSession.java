// Stand-in for the old Dropbox Android client's AndroidAuthSession: an OAuth2 token, kept in memory.
package com.dropbox.client2.android;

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
}
