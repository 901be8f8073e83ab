/*
 * MDUpsellActivity.typeOf matches these names case-insensitively against a product's type string;
 * a type with no match gives null.
 */
package com.zalrolix.screens.mydeals.upsell;

/** The product a "my deals" offer is for; the offer names it ("upsell_type", "product_type"). */
public enum UpsellType {
    HOLIDAY_CARD,
    STAMP,
    MASK,
    POPSOCKET,
    DYNAMIC
}
