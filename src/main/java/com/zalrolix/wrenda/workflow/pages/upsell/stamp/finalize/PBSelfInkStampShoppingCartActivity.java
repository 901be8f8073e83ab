/*
 * Stamp cart screen. It seeds the shared MDSelfInkStampCart with the account's saved address when
 * the cart has no address yet, and it plugs in the app's own cart fragment.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize;

import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkShoppingCartActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

public class PBSelfInkStampShoppingCartActivity extends MDSelfInkShoppingCartActivity {

    @Override
    protected void initShippingAddress() {
        // A null list and an empty list are treated alike, so an existing address is never
        // replaced.
        if (MDSelfInkStampCart.getInstance().getShippingAddress() == null || MDSelfInkStampCart.getInstance().getShippingAddress().size() == 0) {
            MDSelfInkStampCart.getInstance().putShippingAddress(com.zalrolix.wrenda.info.AccountManager.getAddressBook().getSavedAddress());
        }
    }

    @Override
    protected MDSelfInkShoppingCartFragment createFragment() {
        return new PBSelfInkStampShoppingCartFragment();
    }
}
