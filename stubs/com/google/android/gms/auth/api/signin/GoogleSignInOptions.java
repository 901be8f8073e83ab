// Stand-in for Google Play services' GoogleSignInOptions: what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();

    private final Set<Scope> scopes;
    private final boolean emailRequested;
    private final String idTokenClientId;
    private final String serverAuthCodeClientId;

    private GoogleSignInOptions(Builder builder) {
        this.scopes = new LinkedHashSet<>(builder.scopes);
        this.emailRequested = builder.emailRequested;
        this.idTokenClientId = builder.idTokenClientId;
        this.serverAuthCodeClientId = builder.serverAuthCodeClientId;
    }

    public List<Scope> getScopes() {
        return new ArrayList<>(scopes);
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public boolean isIdTokenRequested() {
        return idTokenClientId != null;
    }

    public boolean isServerAuthCodeRequested() {
        return serverAuthCodeClientId != null;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private boolean emailRequested;
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            emailRequested = options.emailRequested;
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
        }

        public Builder requestId() {
            scopes.add(new Scope("openid"));
            return this;
        }

        public Builder requestProfile() {
            scopes.add(new Scope("profile"));
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            scopes.add(new Scope("email"));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            // A null id is accepted here and still marks the ID token as requested. Play services
            // instead rejects a null or empty id, or one that differs from a server client id
            // given earlier.
            idTokenClientId = serverClientId == null ? "" : serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            // As in requestIdToken, a null id is accepted here, while Play services throws for it.
            serverAuthCodeClientId = serverClientId == null ? "" : serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            if (scopes != null) {
                this.scopes.addAll(Arrays.asList(scopes));
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
