/*
 * Holiday-card cart screen. Before the cart is shown, it copies the account's saved address into
 * the shared MDHolidayCardCart if the cart has none, and it supplies the app's own cart fragment.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard;

import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardShoppingCartActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.wrenda.info.AccountManager;

public class PBHolidayCardShoppingCartActivity extends MDHolidayCardShoppingCartActivity {
    @Override
    protected void initShippingAddress() {
        // A null list and an empty list both count as having no address, so an address already in
        // the cart is kept.
        if (MDHolidayCardCart.getInstance().getShippingAddress() == null
                || MDHolidayCardCart.getInstance().getShippingAddress().size() == 0) {
            MDHolidayCardCart.getInstance().putShippingAddress(AccountManager.getAddressBook().getSavedAddress());
        }
    }

    @Override
    protected MDHolidayCardShoppingCartFragment createFragment() {
        return new PBHolidayCardShoppingCartFragment();
    }
}
