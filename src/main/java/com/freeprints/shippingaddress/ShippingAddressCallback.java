/*
 * Every method has an empty default body, so an implementer overrides only the events its flow
 * handles and the others do nothing. The manager keeps the callback passed when it opens the
 * screen, until another screen is opened or clearCallback is called.
 */
package com.freeprints.shippingaddress;

import com.freeprints.shippingaddress.entity.ShippingAddress;

/**
 * What the address screen reports to the flow that opened it: an address entered and saved, one
 * chosen from the list, one edited, or the screen left without a choice. Each caller overrides
 * the answers its flow uses.
 */
public interface ShippingAddressCallback {

    /** The extra buttons to show, or null for none. */
    default ShippingAddressListener getListener() {
        return null;
    }

    default void onAddressSaved(ShippingAddress address) {
    }

    default void onAddressSelected(ShippingAddress address) {
    }

    default void onAddressUpdated(ShippingAddress address) {
    }

    /** @param savedAddress an address saved while the screen was open, or null */
    default void onAddressCancelled(ShippingAddress savedAddress) {
    }
}
