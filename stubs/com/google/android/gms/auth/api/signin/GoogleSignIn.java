// Stand-in for Google Play services' GoogleSignIn. The sign-in intent (of GoogleSignInClient or
// Auth.GoogleSignInApi) already carries the plain account of this machine (sdkstubs.StubAccount)
// with what the options asked for; handed back as the activity result's data it signs that
// account in. A result without it (the user cancelled: null data) is a cancel
// (GoogleSignInStatusCodes.SIGN_IN_CANCELLED). The signed-in account is kept in memory.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.UUID;

import sdkstubs.StubAccount;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        // This is lost when the process ends; Play services keeps the last signed-in account
        // across restarts.
        return lastSignedInAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = resultFromIntent(data);
        if (result.isSuccess()) {
            return Task.forResult(result.getSignInAccount());
        }
        return Task.forException(new ApiException(result.getStatus()));
    }

    static GoogleSignInResult resultFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.from(data);
        if (account == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        setLastSignedInAccount(account);
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }

    /** The intent of the sign-in screen, holding the account it signs in. */
    static Intent signInIntent(GoogleSignInOptions options) {
        GoogleSignInOptions asked = options != null ? options : GoogleSignInOptions.DEFAULT_SIGN_IN;
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : asked.getScopes()) {
            scopes.add(scope.getScopeUri());
        }
        // The id token and server auth code are random strings, not tokens that Google's servers
        // issued or could verify.
        GoogleSignInAccount account = new GoogleSignInAccount(StubAccount.id(), StubAccount.email(), StubAccount.firstName(),
                StubAccount.lastName(), asked.isIdTokenRequested() ? "stub-id-token-" + UUID.randomUUID() : null,
                asked.isServerAuthCodeRequested() ? "stub-auth-code-" + UUID.randomUUID() : null, scopes);
        Intent intent = new Intent(ACTION_SIGN_IN);
        account.putInto(intent);
        return intent;
    }
}
