package com.zalrolix;

/**
 * App-wide switches for the order flow.
 */
public class AppConfig {
    private static AppConfig instance;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * After an upsell the next order runs through the deals flow when the checkout offered deals;
     * otherwise the order confirmation opens directly.
     */
    public boolean isUpsellFlowEnabled() {
        return MyDealsManager.getInstance().isDealsEnabled();
    }
}
