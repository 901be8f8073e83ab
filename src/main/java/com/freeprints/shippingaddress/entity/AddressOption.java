/*
 * Holds one drop-down choice as three public mutable fields.
 */
package com.freeprints.shippingaddress.entity;

/**
 * One choice of an address form's drop-down (a country, a state): the value sent, the name shown
 * and an optional code. The id "999" marks the trailing "other" entry.
 */
public class AddressOption {
    public String id;
    public String displayName;
    public String code;

    public AddressOption(String id, String displayName, String code) {
        this.id = id;
        this.displayName = displayName;
        this.code = code;
    }

    /**
     * A list adapter that shows each item's toString, such as ArrayAdapter, therefore shows the
     * display name.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
