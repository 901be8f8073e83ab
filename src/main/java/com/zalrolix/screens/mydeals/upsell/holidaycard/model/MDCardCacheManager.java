/*
 * Lazily creates one shared cache under the key "holidaycard" and adds the holiday source the flow
 * was entered with. Its static clear methods reach the cart singleton as well as the cache.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import com.zalrolix.mydeaslib.HolidaySource;
import com.zalrolix.screens.mydeals.upsell.DealsCardCache;

/** What the app remembers of the holiday card flow, and where the flow was opened from. */
public class MDCardCacheManager extends DealsCardCache {
    private static MDCardCacheManager instance;
    /**
     * Private to this class, so the base clear() cannot reset it; it starts as pcu_holidaycard.
     */
    private HolidaySource holidaySource = HolidaySource.pcu_holidaycard;

    private MDCardCacheManager() {
        super("holidaycard");
    }

    public static synchronized MDCardCacheManager getInstance() {
        if (instance == null) {
            instance = new MDCardCacheManager();
        }
        return instance;
    }

    public void setHolidaySource(HolidaySource holidaySource) {
        this.holidaySource = holidaySource;
    }

    public HolidaySource getHolidaySource() {
        return holidaySource;
    }

    /** Empties the holiday card cart (after its order is paid). */
    public static void clearCardItems() {
        MDHolidayCardCart.getInstance().clear();
    }

    /** Forgets the cart and everything kept of the flow (the country changed). */
    public static void clearAllHolidayData() {
        // Empties the items first, then drops the shipping address, then clears the cache's own
        // data.
        clearCardItems();
        MDHolidayCardCart.getInstance().putShippingAddress(null);
        getInstance().clear();
    }
}
