// Stand-in for Google Play services' GoogleAuthUtil, which GoogleAccountCredential (the served
// google-api-client-android) calls for an OAuth token: an account signed in through the
// GoogleSignIn stand-in gets a token kept in memory; any other account must sign in first.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // Play services looks the account up among the device's accounts and rejects calls on the
        // main thread; neither of these happens here.
        if (account == null || accountName == null || !accountName.equals(account.getEmail())) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent(GoogleSignIn.ACTION_SIGN_IN));
        }
        String key = accountName + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = "stub-oauth-" + UUID.randomUUID();
            tokens.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
