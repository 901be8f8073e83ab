/*
 * Supplies sign-in settings for the picker's online sources from two constants. Every id, key, app
 * id and secret getter returns CLIENT_ID, and every redirect or callback getter returns REDIRECT,
 * so changing one constant changes it for all sources at once.
 */
package com.zalrolix.fplib;

/**
 * The client ids and redirect addresses the picker's online sources sign in with. Against the
 * stand-ins on this machine any value is accepted; these name the app.
 */
public class LibConfig {
    private static final String CLIENT_ID = "wrenda-photo-picker";
    private static final String REDIRECT = "http://localhost/picker/redirect";

    /**
     * Always returns false; no field or argument can change it.
     */
    public boolean isStandaloneLibrary() {
        return false;
    }

    public String getGoogleClientId() {
        return CLIENT_ID;
    }

    /**
     * Returns the same constant as the client id getter above.
     */
    public String getGoogleClientSecret() {
        return CLIENT_ID;
    }

    public String getGoogleRedirectUrl() {
        return REDIRECT;
    }

    public String getInstagramAppId() {
        return CLIENT_ID;
    }

    public String getInstagramAppSecret() {
        return CLIENT_ID;
    }

    public String getInstagramRedirectUri() {
        return REDIRECT;
    }

    public String getSnapfishClientId() {
        return CLIENT_ID;
    }

    public String getSnapfishStageClientId() {
        return CLIENT_ID;
    }

    public String getSnapfishCallbackUrl() {
        return REDIRECT;
    }

    public String getDropboxAppKey() {
        return CLIENT_ID;
    }

    public String getOneDriveClientId() {
        return CLIENT_ID;
    }
}
