// Stand-in for the OneDrive SDK's IOneDriveClient (members by the SDK's shipped short names:
// a() the authenticator, b() the drive).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient {
    IAuthenticator a();

    IDriveRequestBuilder b();
}
