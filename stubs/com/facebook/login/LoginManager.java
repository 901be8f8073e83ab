// Stand-in for the Facebook SDK's LoginManager. A log-in starts the (absent) Facebook log-in
// screen for a result under the Login request code; the result handed back through
// CallbackManager.onActivityResult decides: RESULT_OK signs in the plain account of this machine
// (sdkstubs.StubAccount) with the permissions asked for, RESULT_CANCELED is a cancel, anything
// else an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import sdkstubs.StubAccount;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stubs.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.stubs.PERMISSIONS";

    private static LoginManager instance;
    private List<String> lastRequestedPermissions = Collections.emptyList();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // This starts an activity for the ACTION_LOGIN action, with no check on the permissions.
        // The SDK starts its own log-in activity or a browser tab, and rejects publish permissions
        // passed as read permissions.
        activity.startActivityForResult(loginIntent(permissions), CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        // Only the access token is cleared; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private Intent loginIntent(Collection<String> permissions) {
        lastRequestedPermissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(lastRequestedPermissions));
        return intent;
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) callback.onCancel();
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) callback.onError(new FacebookException("Log-in failed with result " + resultCode));
            return true;
        }
        List<String> asked = data != null && data.hasExtra(EXTRA_PERMISSIONS)
                ? data.getStringArrayListExtra(EXTRA_PERMISSIONS) : lastRequestedPermissions;
        HashSet<String> granted = new HashSet<>(asked);
        AccessToken previous = AccessToken.getCurrentAccessToken();
        if (previous != null) {
            granted.addAll(previous.getPermissions());
        }
        // The token is built locally from a random string, with no server call, and denied
        // permissions are always empty. The SDK's token comes from Facebook's servers.
        AccessToken token = new AccessToken("stub-" + UUID.randomUUID(), StubAccount.id(), granted, Collections.<String>emptySet());
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token, new HashSet<>(asked), Collections.<String>emptySet()));
        }
        return true;
    }
}
