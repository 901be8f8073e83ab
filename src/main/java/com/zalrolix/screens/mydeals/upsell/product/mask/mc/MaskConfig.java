/*
 * A single process-wide flag for whether the mask product runs in its own flow; false until set.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

/** Whether the mask product is ordered in its own flow (opened for masks) or as a deal. */
public class MaskConfig {
    private static MaskConfig instance;
    private boolean maskFlow;

    public static synchronized MaskConfig getInstance() {
        if (instance == null) {
            instance = new MaskConfig();
        }
        return instance;
    }

    public boolean isMaskFlow() {
        return maskFlow;
    }

    public void setMaskFlow(boolean maskFlow) {
        this.maskFlow = maskFlow;
    }
}
