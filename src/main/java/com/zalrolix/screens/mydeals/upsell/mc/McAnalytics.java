/*
 * Sends each menu action to the tracking call on its own new background thread, so the caller
 * never waits and failures only reach the log.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.DealsApi;

import java.util.HashMap;

/** Tracking of the deals product pages' menu, sent to the server's tracking call. */
public final class McAnalytics {
    private McAnalytics() {
    }

    public static void trackMcMenuAddAnother(final String action) {
        // A plain thread with no pool, so rapid calls each start a thread; a failed call is not
        // retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("action", action);
                try {
                    DealsApi.call("site.track_mydeals_menu", params);
                } catch (Exception e) {
                    Logger.e("McAnalytics", "tracking failed: " + e);
                }
            }
        }).start();
    }
}
