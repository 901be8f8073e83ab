/*
 * Plugs the holiday card pieces into the shared product page. Each override answers a singleton
 * template manager, cart or cache, or the page title, or the class name of the cart screen. The
 * origin of the last opening is kept in a static field, so other code can read it without an
 * instance.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import com.zalrolix.repository.PreferenceRepository;
import com.zalrolix.screens.mydeals.upsell.DealsCardCache;
import com.zalrolix.screens.mydeals.upsell.DealsCart;
import com.zalrolix.screens.mydeals.upsell.DealsProductActivity;
import com.zalrolix.screens.mydeals.upsell.DealsTemplateManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

/** The holiday card page: the season's cards to pick from. */
public class MDHolidayCardActivity extends DealsProductActivity {
    /**
     * Static, so it outlives the activity and is shared by every instance; it reads CHECKOUT until
     * setComeFrom first runs.
     */
    private static UpsellSource comeFrom = UpsellSource.CHECKOUT;

    /** Where the holiday card page was last opened from. */
    public static UpsellSource getComeFrom() {
        return comeFrom;
    }

    @Override
    protected void setComeFrom(UpsellSource source) {
        comeFrom = source;
    }

    /** The holiday cards' name, as the drawer's row shows it. */
    @Override
    protected CharSequence title() {
        return PreferenceRepository.getNameForHCPCU();
    }

    @Override
    protected DealsTemplateManager templateManager() {
        return MDHolidayCardTemplateManager.getInstance();
    }

    @Override
    protected DealsCart cart() {
        return MDHolidayCardCart.getInstance();
    }

    @Override
    protected DealsCardCache cache() {
        return MDCardCacheManager.getInstance();
    }

    @Override
    protected String cartActivityName() {
        // The cart screen is named by a string rather than a class, so a wrong name only shows up
        // when the screen is opened, not at compile time.
        return "com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardShoppingCartActivity";
    }
}
