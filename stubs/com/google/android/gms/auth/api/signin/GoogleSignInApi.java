// Stand-in for Google Play services' GoogleSignInApi (the older sign-in entry on Auth).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String EXTRA_SIGN_IN_ACCOUNT = "signInAccount";

    public Intent getSignInIntent(GoogleApiClient client) {
        return GoogleSignIn.signInIntent(client.getApiOptions(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return GoogleSignIn.resultFromIntent(data);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        GoogleSignIn.setLastSignedInAccount(null);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        // Only clears the stored account and reports success; Play services also revokes the app's
        // granted access.
        GoogleSignIn.setLastSignedInAccount(null);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
