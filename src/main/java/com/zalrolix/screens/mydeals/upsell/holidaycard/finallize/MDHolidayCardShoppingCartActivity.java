/*
 * Narrows the fragment factory's return type to the holiday card cart fragment and leaves the
 * method abstract for the app's subclass.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import com.zalrolix.screens.mydeals.upsell.DealsCartActivity;

/** The holiday card cart screen; the app's subclass fills in the address and gives the page. */
public abstract class MDHolidayCardShoppingCartActivity extends DealsCartActivity {

    @Override
    protected abstract MDHolidayCardShoppingCartFragment createFragment();
}
