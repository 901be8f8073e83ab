// Stand-in for the Facebook SDK's AccessToken: the token of the plain account that the log-in
// stand-in (LoginManager) signs in, kept in memory for the process.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 3600 * 1000;
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Collection<String> declinedPermissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions == null ? Collections.<String>emptySet() : permissions));
        this.declinedPermissions = Collections.unmodifiableSet(new HashSet<>(declinedPermissions == null ? Collections.<String>emptySet() : declinedPermissions));
        this.expires = new Date(System.currentTimeMillis() + LIFETIME_MS);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Memory only here; the SDK also caches the token in shared preferences and broadcasts the
        // change.
        current = accessToken;
    }

    /** Extends the current token's lifetime, as a refresh with the server would. */
    public static synchronized void refreshCurrentAccessTokenAsync() {
        if (current != null) {
            // Runs at once with no server call and cannot fail; the SDK's refresh asks the server.
            current.expires = new Date(System.currentTimeMillis() + LIFETIME_MS);
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " permissions:" + permissions + "}";
    }
}
