/*
 * Registers a one-shot observer on the holiday card template manager. When the next template load
 * ends, the observer removes itself, and on success it compares the loaded season with the one the
 * cache last kept.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.data;

import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

/**
 * Keeps the holiday card data in step with the season: when the designs loaded belong to another
 * season than the one the cart and cache were kept for, those are dropped.
 */
public final class HolidayCardUpdater {
    private HolidayCardUpdater() {
    }

    /**
     * Starts no load of its own, so the observer fires only when something else loads the
     * templates; each call adds one more observer.
     */
    public static void update() {
        MDHolidayCardTemplateManager.getInstance().addObserver(new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
            @Override
            public void LayoutTemplateSucceeded() {
                // Removed first, so later loads do not run this check again.
                MDHolidayCardTemplateManager.getInstance().removeObserver(this);
                String season = MDHolidayCardTemplateManager.getHolidayId();
                String kept = MDCardCacheManager.getInstance().getLastHolidayId();
                // With no kept id nothing is cleared; e.g. kept "xmas" and loaded "winter" clears
                // everything, while kept "xmas" and loaded "xmas" clears nothing.
                if (!kept.isEmpty() && !kept.equals(season)) {
                    MDCardCacheManager.clearAllHolidayData();
                }
            }

            @Override
            public void LayoutTemplateFailed(String errorMsg) {
                MDHolidayCardTemplateManager.getInstance().removeObserver(this);
            }
        });
    }
}
