// Stand-in for the old Dropbox Android client's DropboxAPI (API v1, retired; the app now lists
// through dropbox-core-sdk's DbxClientV2 and keeps only this field): wraps an auth session.
package com.dropbox.client2;

public class DropboxAPI<SESS_T> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }
}
