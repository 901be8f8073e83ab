package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import com.zalrolix.screens.mydeals.upsell.DealsCardCache;
import com.zalrolix.screens.mydeals.upsell.DealsCart;
import com.zalrolix.screens.mydeals.upsell.DealsProductActivity;
import com.zalrolix.screens.mydeals.upsell.DealsTemplateManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplateManager;

/** The self-ink stamp page: the stamp designs to pick from. */
public class MDSelfInkStampActivity extends DealsProductActivity {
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

    @Override
    protected String cartActivityName() {
        return "com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampShoppingCartActivity";
    }
}
