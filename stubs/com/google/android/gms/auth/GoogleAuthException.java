// Stand-in for Google Play services' GoogleAuthException, which GoogleAccountCredential (the
// served google-api-client-android) uses.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException() {
        super();
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}
