/*
 * Saves two addresses for one email through the shared ShippingAddressManager. It checks the
 * hasOldAddress flag reported to each save's callback, then reloads from the device and checks the
 * count, the default address, and that an unused email has none.
 */
package com.freeprints.shippingaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.freeprints.shippingaddress.data.repository.SaveAddressCallback;
import com.freeprints.shippingaddress.entity.ShippingAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShippingAddressManagerTest {

    /**
     * Every field except first name and zip is fixed, so two addresses differ only in those two
     * fields.
     */
    private static ShippingAddress address(String first, String zip) {
        ShippingAddress address = new ShippingAddress();
        address.firstName = first;
        address.lastName = "Lee";
        address.address1 = "100 Main Street";
        address.city = "Springfield";
        address.state = "IL";
        address.zip = zip;
        return address;
    }

    /**
     * Only hasOldAddress is kept. It stays null if onSaveSuccess never runs, and unboxing that
     * null in assertFalse then throws.
     */
    private static class Answer implements SaveAddressCallback {
        Boolean hadOld;

        @Override
        public void onSaveSuccess(ShippingAddress currentAddress, boolean hasOldAddress, boolean isCartChanged, boolean freePromoIsRemoved, boolean alternateCartIsRemoved) {
            hadOld = hasOldAddress;
        }

        @Override
        public void onSaveError(String errorMessage) {
        }
    }

    @Test
    public void savedAddressesAreKeptPerAccountAndTheLastSavedIsTheDefault() {
        ShippingAddressManager manager = ShippingAddressManager.getInstance();
        // The email is set first, and the saves below are filed under it.
        manager.setEmail("kept@example.com");

        Answer first = new Answer();
        // The flags are read straight after saveAddress without any waiting, so the test needs the
        // callback to have run before the call returns.
        manager.saveAddress(address("Ann", "62701"), first);
        Answer second = new Answer();
        manager.saveAddress(address("Bea", "62702"), second);

        // The first save had no earlier address, and the second one did.
        assertFalse(first.hadOld);
        assertTrue(second.hadOld);
        // Read back from the device, as on the next start.
        manager.loadAddresses("kept@example.com");
        assertEquals(2, manager.getAddresses("kept@example.com").size());
        assertEquals("Bea", manager.getAddressByEmail("kept@example.com").firstName);
        // An email that has never been used has no address.
        assertFalse(manager.hasAddress("other@example.com"));
    }
}
