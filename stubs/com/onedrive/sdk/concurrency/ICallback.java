// Stand-in for the OneDrive SDK's ICallback (the app names its members by the SDK's shipped short
// names): a(result) on success, a(error) on failure.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void a(Result result);

    void a(ClientException error);
}
