// Stand-in for the OneDrive SDK's IAuthenticator (members by the SDK's shipped short names):
// a(callback) signs in silently, b(callback) logs out.
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public interface IAuthenticator {
    void a(ICallback<IAccountInfo> callback);

    void b(ICallback<Void> callback);

    IAccountInfo getAccountInfo();
}
