/*
 * Declares how an address save reports back: one method carries the saved address and four flags
 * on success, the other a message on failure. The address screen finishes on the first and shows
 * the message as a toast on the second.
 */
package com.freeprints.shippingaddress.data.repository;

import com.freeprints.shippingaddress.entity.ShippingAddress;

/** The answer to saving an address in the address book. */
public interface SaveAddressCallback {

    /**
     * @param hasOldAddress the account already had another address
     * @param isCartChanged the cart's prices changed with the new address
     * @param freePromoIsRemoved a free-shipping promotion no longer applies
     * @param alternateCartIsRemoved the alternate (other country's) cart was dropped
     */
    void onSaveSuccess(ShippingAddress currentAddress, boolean hasOldAddress, boolean isCartChanged, boolean freePromoIsRemoved, boolean alternateCartIsRemoved);

    void onSaveError(String errorMessage);
}
