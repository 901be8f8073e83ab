/*
 * Fetches the advertising id and the limit-ad-tracking flag on a new background thread and stores
 * them in AdvertisingInfo; each call starts its own thread.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** Reads the advertising id from Play services in the background into AdvertisingInfo. */
public class GaidHelper {

    public static void startGetGAIDTask() {
        final Context context = AppContext.getApplication();
        // Without an application context AdvertisingInfo is left unset.
        if (context == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Play services' getAdvertisingIdInfo blocks and must not be called on the
                    // main thread, which is why this runs on its own thread.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    AdvertisingInfo.set(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    // Any failure, such as Play services missing or unreachable, is only logged,
                    // and AdvertisingInfo keeps whatever it held before.
                    Logger.e("GaidHelper", "startGetGAIDTask: " + e);
                }
            }
        }, "GaidHelper").start();
    }
}
