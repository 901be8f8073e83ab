/*
 * Binds the shared cart page to the holiday card cart singleton, which is the same cart the
 * holiday card page fills.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import com.zalrolix.screens.mydeals.upsell.DealsCart;
import com.zalrolix.screens.mydeals.upsell.DealsCartFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

/** The holiday card cart page. */
public abstract class MDHolidayCardShoppingCartFragment extends DealsCartFragment {

    @Override
    protected DealsCart cart() {
        return MDHolidayCardCart.getInstance();
    }
}
