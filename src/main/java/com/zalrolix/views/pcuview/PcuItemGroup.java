/*
 * Mutable holder for a product's names; it stays null until set, and the size and quantity row
 * then shows an empty title.
 */
package com.zalrolix.views.pcuview;

/** What the size and quantity views show besides the sizes: the product's names. */
public class PcuItemGroup {
    private ProductNames productNames;

    public ProductNames getProductNames() {
        return productNames;
    }

    public void setProductNames(ProductNames productNames) {
        this.productNames = productNames;
    }
}
