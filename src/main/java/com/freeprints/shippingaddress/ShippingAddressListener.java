/*
 * All four buttons default to doing nothing, so an implementer overrides only the ones it offers.
 */
package com.freeprints.shippingaddress;

/**
 * Extra buttons of the address screen a caller may ask for: edit the shown address, continue,
 * confirm or cancel. Each caller overrides the ones its flow offers.
 */
public interface ShippingAddressListener {

    default void onEdit() {
    }

    default void onContinue() {
    }

    default void onConfirm() {
    }

    default void onCancel() {
    }
}
