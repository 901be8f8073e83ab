// Stand-in for the OneDrive SDK's IAccountInfo: the signed-in Microsoft account.
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    String getAccessToken();
}
