/*
 * Binds the shared cart page to the stamp cart singleton, which is the same cart the stamp page
 * fills when a design is chosen.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import com.zalrolix.screens.mydeals.upsell.DealsCart;
import com.zalrolix.screens.mydeals.upsell.DealsCartFragment;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

/** The self-ink stamp cart page. */
public abstract class MDSelfInkShoppingCartFragment extends DealsCartFragment {

    @Override
    protected DealsCart cart() {
        return MDSelfInkStampCart.getInstance();
    }
}
