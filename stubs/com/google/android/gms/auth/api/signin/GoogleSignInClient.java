// Stand-in for Google Play services' GoogleSignInClient (see GoogleSignIn for the flow).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return Task.forResult(null);
    }

    public Task<Void> revokeAccess() {
        // Only forgets the stored account; Play services also revokes the granted access.
        GoogleSignIn.setLastSignedInAccount(null);
        return Task.forResult(null);
    }
}
