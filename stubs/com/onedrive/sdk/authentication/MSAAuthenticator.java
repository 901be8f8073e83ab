// Stand-in for the OneDrive SDK's MSAAuthenticator (members by the SDK's shipped short names:
// c() client id, d() scopes, a(executors, http, activity, logger) init, a(callback) silent log-in,
// b(callback) log-out). The Microsoft account log-in signs in the plain account of this machine
// at once; the session is kept in memory.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

import java.util.UUID;

import sdkstubs.MainThread;

public abstract class MSAAuthenticator implements IAuthenticator {
    private static IAccountInfo signedIn;

    private IExecutors executors;
    private boolean initialized;

    public abstract String c();

    public abstract String[] d();

    /**
     * Keeps only the executors; the HTTP provider, activity and logger are ignored.
     */
    public synchronized void a(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
        this.executors = executors;
        this.initialized = true;
    }

    /** Interactive log-in: signs in the plain account of this machine. */
    public void login(final ICallback<IAccountInfo> callback) {
        // No sign-in page is shown: the first call makes an account with a random token, later
        // calls reuse it, and the account is static, shared by every instance.
        final IAccountInfo account;
        synchronized (MSAAuthenticator.class) {
            if (signedIn == null) {
                final String token = "stub-msa-" + UUID.randomUUID();
                signedIn = new IAccountInfo() {
                    @Override
                    public String getAccessToken() {
                        return token;
                    }
                };
            }
            account = signedIn;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.a(account);
            }
        });
    }

    @Override
    public void a(final ICallback<IAccountInfo> callback) {
        final IAccountInfo account = getAccountInfo();
        post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    callback.a(account);
                } else {
                    callback.a(new ClientException("Unable to login silently: no account is signed in", null));
                }
            }
        });
    }

    @Override
    public void b(final ICallback<Void> callback) {
        synchronized (MSAAuthenticator.class) {
            signedIn = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.a((Void) null);
            }
        });
    }

    @Override
    public IAccountInfo getAccountInfo() {
        synchronized (MSAAuthenticator.class) {
            return signedIn;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void post(Runnable runnable) {
        if (executors != null) {
            executors.performOnForeground(runnable);
        } else {
            MainThread.post(runnable);
        }
    }
}
