/*
 * A lazily created shared instance that answers feature switches from stored preferences.
 */
package com.zalrolix.repository;

import com.zalrolix.wrenda.tools.AppPreferences;

/**
 * Which outside features are switched on for this install.
 */
public class FeatureRepository {
    private static FeatureRepository instance;

    public static synchronized FeatureRepository getInstance() {
        if (instance == null) {
            instance = new FeatureRepository();
        }
        return instance;
    }

    /** Braintree is on unless the developer settings switched it off ("DisableBraintree"). */
    public boolean isBraintreeEnabled() {
        // Read on every call, not cached, so a changed setting applies at the next check; a
        // missing key means enabled.
        return !AppPreferences.instance().getBoolean("DisableBraintree", false);
    }
}
