// Stand-in for the OneDrive SDK's IClientConfig (members by the SDK's shipped short names:
// b() http provider, d() executors, e() logger).
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IClientConfig {
    MSAAuthenticator getAuthenticator();

    IHttpProvider b();

    IExecutors d();

    ILogger e();
}
