/*
 * Lazily creates the single holiday card template manager, tagged with product type holiday_card,
 * and exposes its current holiday id statically.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import com.zalrolix.screens.mydeals.upsell.DealsTemplateManager;

/** The holiday card designs of the season, loaded from the server. */
public class MDHolidayCardTemplateManager extends DealsTemplateManager {
    private static MDHolidayCardTemplateManager instance;

    /**
     * Adds nothing to the base observer; HolidayCardUpdater uses it for its one-shot load
     * listener.
     */
    public interface IHolidayCardTemplateObserver extends DealsTemplateManager.Observer {
    }

    public static synchronized MDHolidayCardTemplateManager getInstance() {
        if (instance == null) {
            instance = new MDHolidayCardTemplateManager();
        }
        return instance;
    }

    /** The season the loaded designs belong to. */
    public static String getHolidayId() {
        // Creates the manager first if no instance exists yet.
        return getInstance().getCurrentHolidayId();
    }

    @Override
    protected String productType() {
        return "holiday_card";
    }
}
