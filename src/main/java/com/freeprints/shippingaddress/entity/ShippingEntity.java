/*
 * Holds one referral entry as a public mutable id and display name, built by ShippingDataMapper.
 */
package com.freeprints.shippingaddress.entity;

/**
 * An entry of the "how did you hear of us" (referral) list the server's settings give for the
 * address form: an id and the name shown.
 */
public class ShippingEntity {
    public String id;
    public String name;

    public ShippingEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
