/*
 * Narrows the fragment factory's return type to the stamp cart fragment and leaves it abstract for
 * the app's subclass.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import com.zalrolix.screens.mydeals.upsell.DealsCartActivity;

/** The self-ink stamp cart screen; the app's subclass fills in the address and gives the page. */
public abstract class MDSelfInkShoppingCartActivity extends DealsCartActivity {

    @Override
    protected abstract MDSelfInkShoppingCartFragment createFragment();
}
