/*
 * Lazily creates the single stamp template manager, tagged with product type stamp, and exposes
 * its current holiday id statically; the stamp page reads that id when it records a chosen design.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.template;

import com.zalrolix.screens.mydeals.upsell.DealsTemplateManager;

/** The self-ink stamp designs, loaded from the server. */
public class InkStampTemplateManager extends DealsTemplateManager {
    private static InkStampTemplateManager instance;

    public static synchronized InkStampTemplateManager getInstance() {
        if (instance == null) {
            instance = new InkStampTemplateManager();
        }
        return instance;
    }

    /** The season ("holiday") the loaded designs belong to. */
    public static String getHolidayId() {
        return getInstance().getCurrentHolidayId();
    }

    @Override
    protected String productType() {
        return "stamp";
    }
}
