/*
 * Lets the library's screens show an address without knowing the app's own address class: a first
 * name, a last name and ready-made lines under them.
 */
package com.alnoro.wrenda.commonlibrary.base;

import java.util.List;

/** An address as the library's screens show it (the cart's and the order's shipping address). */
public interface AddressModel {

    String getFirstName();

    String getLastName();

    /** The lines under the name: street, city with postcode, country; empty lines left out. */
    List<String> getAddressLines();
}
