/*
 * Gives the catalog's product type a second name; it adds no fields or behaviour.
 */
package com.zalrolix.screens.mydeals.upsell;

/** The drawer's name for the deals catalog: its product is the catalog's product. */
public class UpsellProducts {
    public static class ProductInfo extends UpsellCatalog.ProductInfo {
    }
}
