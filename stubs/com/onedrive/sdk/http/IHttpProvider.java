// Stand-in for the OneDrive SDK's IHttpProvider. The stand-in client answers from the albums
// folder on this machine and sends no HTTP request, so this carries only the provider's name.
package com.onedrive.sdk.http;

public interface IHttpProvider {
    String getName();
}
