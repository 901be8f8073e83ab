/*
 * Reads and writes AppPreferences under keys built from one prefix. Each product with its own
 * prefix keeps separate intro flags and steps.
 */
package com.zalrolix.screens.mydeals.upsell;

import com.zalrolix.wrenda.tools.AppPreferences;

/**
 * What the app remembers of a deals product between launches, under its own key prefix: whether
 * its intro page was shown and the last step the user reached in a season ("holiday").
 */
public class DealsCardCache {
    /**
     * Each key is this prefix plus a fixed suffix such as "_pcu_shown". Subclasses choose the
     * prefix through the protected constructor.
     */
    private final String prefix;

    protected DealsCardCache(String prefix) {
        this.prefix = prefix;
    }

    public boolean hasPCUShown() {
        return AppPreferences.instance().getBoolean(prefix + "_pcu_shown", false);
    }

    public void setPCUShown(boolean shown) {
        AppPreferences.instance().putBoolean(prefix + "_pcu_shown", shown);
    }

    /** Keeps the step (1 opened, 2 in the cart, 3 ordered) reached in the given season. */
    public void setLastClicked(String holidayId, int step) {
        // A null season is stored as the empty string, which is also what getLastHolidayId answers
        // when nothing was kept.
        AppPreferences.instance().putString(prefix + "_last_holiday", holidayId == null ? "" : holidayId);
        AppPreferences.instance().putInt(prefix + "_last_step", step);
    }

    public String getLastHolidayId() {
        return AppPreferences.instance().getString(prefix + "_last_holiday", "");
    }

    public int getLastStep() {
        // Answers 0 when no step was ever kept.
        return AppPreferences.instance().getInt(prefix + "_last_step", 0);
    }

    /** Forgets everything kept for the product. */
    public void clear() {
        AppPreferences.instance().remove(prefix + "_pcu_shown");
        AppPreferences.instance().remove(prefix + "_last_holiday");
        AppPreferences.instance().remove(prefix + "_last_step");
    }
}
