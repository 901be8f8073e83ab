/*
 * Wires the stamp's template manager, cart and cache singletons into the shared product page and
 * keeps the last origin statically. It also overrides choosing a design, so that inside a deals
 * session the session's listener takes over the flow instead of the base page.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import com.zalrolix.MyDeals;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.DealsTemplate;
import com.zalrolix.screens.mydeals.upsell.DealsCardCache;
import com.zalrolix.screens.mydeals.upsell.DealsCart;
import com.zalrolix.screens.mydeals.upsell.DealsProductActivity;
import com.zalrolix.screens.mydeals.upsell.DealsTemplateManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplateManager;
import com.zalrolix.wrendafr.R;

/** The self-ink stamp page: the stamp designs to pick from. */
public class MDSelfInkStampActivity extends DealsProductActivity {
    /**
     * Static and shared by all instances; reads CHECKOUT until setComeFrom first runs.
     */
    private static UpsellSource comeFrom = UpsellSource.CHECKOUT;

    /** Where the stamp page was last opened from. */
    public static UpsellSource getComeFrom() {
        return comeFrom;
    }

    @Override
    protected void setComeFrom(UpsellSource source) {
        comeFrom = source;
    }

    @Override
    protected CharSequence title() {
        return getString(R.string.TXT_SPRINGBOARD_INK);
    }

    @Override
    protected DealsTemplateManager templateManager() {
        return InkStampTemplateManager.getInstance();
    }

    @Override
    protected DealsCart cart() {
        return MDSelfInkStampCart.getInstance();
    }

    @Override
    protected DealsCardCache cache() {
        return InkStampCardCacheManager.getInstance();
    }

    /**
     * Puts the design in the cart; in a deals session the session's checkout takes the user to
     * the shipping address and on to the stamp cart, else the cart opens at once.
     */
    @Override
    protected void choose(DealsTemplate template) {
        MyDeals.MyDealsStatusListener listener = MyDeals.getMyDealsStatusListener();
        // Both conditions are needed: a listener alone, or deals mode alone, leaves the base
        // choose in charge.
        if (listener == null || !MyDealsManager.getInstance().isMyDealsMode()) {
            super.choose(template);
            return;
        }
        cart().addItem(template);
        // Records the last click under the current holiday id, passing 2 as it stands.
        cache().setLastClicked(templateManager().getCurrentHolidayId(), 2);
        // Returns without opening the cart screen named below; false is passed as it stands.
        listener.onCheckout(false);
    }

    @Override
    protected String cartActivityName() {
        return "com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampShoppingCartActivity";
    }
}
