/*
 * Immutable pair of names that picks the singular or plural form by count.
 */
package com.zalrolix.views.pcuview;

/** A product's name, for one item and for several. */
public class ProductNames {
    public final String name;
    public final String plural;

    public ProductNames(String name, String plural) {
        this.name = name;
        this.plural = plural;
    }

    /** The name that goes with the given count. */
    public String forCount(int count) {
        // Only a count of exactly 1 gets the singular, so 0 and 3 use the plural unless it is null
        // or empty.
        return count == 1 || plural == null || plural.isEmpty() ? name : plural;
    }
}
