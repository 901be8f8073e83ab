// Stand-in for Google Play services' GoogleSignInAccount: the signed-in Google account, which
// travels in the sign-in intent's extras.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInAccount {
    static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.stubs.ACCOUNT";

    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;
    private final String idToken;
    private final String serverAuthCode;
    private final ArrayList<String> scopes;

    GoogleSignInAccount(String id, String email, String givenName, String familyName, String idToken,
                        String serverAuthCode, ArrayList<String> scopes) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.scopes = scopes;
    }

    void putInto(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("email", email);
        bundle.putString("givenName", givenName);
        bundle.putString("familyName", familyName);
        bundle.putString("idToken", idToken);
        bundle.putString("serverAuthCode", serverAuthCode);
        bundle.putStringArrayList("scopes", scopes);
        intent.putExtra(EXTRA_ACCOUNT, bundle);
    }

    static GoogleSignInAccount from(Intent intent) {
        Bundle bundle = intent == null ? null : intent.getBundleExtra(EXTRA_ACCOUNT);
        if (bundle == null || bundle.getString("email") == null) {
            return null;
        }
        return new GoogleSignInAccount(bundle.getString("id"), bundle.getString("email"), bundle.getString("givenName"),
                bundle.getString("familyName"), bundle.getString("idToken"), bundle.getString("serverAuthCode"),
                bundle.getStringArrayList("scopes") != null ? bundle.getStringArrayList("scopes") : new ArrayList<String>());
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getDisplayName() {
        // The two names are joined, so a missing one shows as the text null. Play services returns
        // the profile's display name, or null.
        return givenName + " " + familyName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Uri getPhotoUrl() {
        // This is always null; Play services returns the account's profile photo URL when it has
        // one.
        return null;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        Set<Scope> granted = new LinkedHashSet<>();
        for (String scope : scopes) {
            granted.add(new Scope(scope));
        }
        return granted;
    }
}
