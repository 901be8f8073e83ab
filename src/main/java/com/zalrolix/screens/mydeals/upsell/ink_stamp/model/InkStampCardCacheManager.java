/*
 * Lazily creates one shared cache stored under the key "inkstamp". Unlike the holiday card cache
 * it keeps no source, and its clear method touches only the stamp cart.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import com.zalrolix.screens.mydeals.upsell.DealsCardCache;

/** What the app remembers of the self-ink stamp flow. */
public class InkStampCardCacheManager extends DealsCardCache {
    private static InkStampCardCacheManager instance;

    private InkStampCardCacheManager() {
        super("inkstamp");
    }

    public static synchronized InkStampCardCacheManager getInstance() {
        if (instance == null) {
            instance = new InkStampCardCacheManager();
        }
        return instance;
    }

    /** Empties the stamp cart (after its order is paid). */
    public static void clearCardItems() {
        MDSelfInkStampCart.getInstance().clear();
    }
}
