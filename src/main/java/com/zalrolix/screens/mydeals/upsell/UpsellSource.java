/*
 * Travels between pages as the Serializable "INTENT_PARAM_FROM" intent extra, and each product
 * page keeps it.
 */
package com.zalrolix.screens.mydeals.upsell;

/** The screen a deals product page was opened from. */
public enum UpsellSource {
    CHECKOUT,
    LEFT_DRAWER
}
