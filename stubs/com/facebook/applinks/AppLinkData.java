// Stand-in for the Facebook SDK's AppLinkData: the deferred app link of an install. This machine
// has none unless a test hands one in with setDeferredTargetUri.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

import sdkstubs.MainThread;

public class AppLinkData {
    private static Uri deferredTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** Test hook: the link that the next fetch answers, once. */
    public static synchronized void setDeferredTargetUri(Uri uri) {
        deferredTargetUri = uri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        final Uri uri;
        synchronized (AppLinkData.class) {
            uri = deferredTargetUri;
            deferredTargetUri = null;
        }
        // The handler runs on the main looper here; the SDK calls it from a background executor
        // thread after asking its server.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
            }
        });
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
