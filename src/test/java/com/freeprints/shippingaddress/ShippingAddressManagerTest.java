package com.freeprints.shippingaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.freeprints.shippingaddress.data.repository.SaveAddressCallback;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.freeprints.shippingaddress.view.ShippingAddressActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShippingAddressManagerTest {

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

    private static class Answer implements SaveAddressCallback {
        Boolean hadOld;
        String error;

        @Override
        public void onSaveSuccess(ShippingAddress currentAddress, boolean hasOldAddress, boolean isCartChanged, boolean freePromoIsRemoved, boolean alternateCartIsRemoved) {
            hadOld = hasOldAddress;
        }

        @Override
        public void onSaveError(String errorMessage) {
            error = errorMessage;
        }
    }

    @Test
    public void savedAddressesAreKeptPerAccountAndTheLastSavedIsTheDefault() {
        ShippingAddressManager manager = ShippingAddressManager.getInstance();
        manager.setEmail("kept@example.com");

        Answer first = new Answer();
        manager.saveAddress(address("Ann", "62701"), first);
        Answer second = new Answer();
        manager.saveAddress(address("Bea", "62702"), second);

        assertFalse(first.hadOld);
        assertTrue(second.hadOld);
        // Read back from the device, as on the next start.
        manager.loadAddresses("kept@example.com");
        assertEquals(2, manager.getAddresses("kept@example.com").size());
        assertEquals("Bea", manager.getAddressByEmail("kept@example.com").firstName);
        assertFalse(manager.hasAddress("other@example.com"));
    }

    @Test
    public void anIncompleteUsAddressIsRefused() {
        ShippingAddressManager manager = ShippingAddressManager.getInstance();
        manager.setEmail("refused@example.com");
        Answer answer = new Answer();
        ShippingAddress address = address("Ann", "6270");
        address.country = "US";

        manager.saveAddress(address, answer);

        assertNotNull(answer.error);
        assertNull(answer.hadOld);
        assertNull(manager.getAddressByEmail("refused@example.com"));
    }

    @Test
    public void anAddressEnteredOnTheScreenIsSavedAndReported() {
        ShippingAddressManager manager = ShippingAddressManager.getInstance();
        manager.setEmail("entry@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<ShippingAddress> saved = new ArrayList<>();
        manager.startEntry(host, true, new ShippingAddressCallback() {
            @Override
            public void onAddressSaved(ShippingAddress address) {
                saved.add(address);
            }
        });
        Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
        ShippingAddressActivity screen = Robolectric.buildActivity(ShippingAddressActivity.class, intent).setup().get();

        List<EditText> fields = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), fields);
        String[] values = {"Ann", "Lee", "100 Main Street", "", "Springfield", "il", "62701", ""};
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        screen.findViewById(R.id.shipping_address_save).performClick();

        assertEquals(1, saved.size());
        assertEquals("IL", saved.get(0).state);
        assertTrue(screen.isFinishing());
        assertEquals(saved.get(0).id, manager.getAddressByEmail("entry@example.com").id);
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
