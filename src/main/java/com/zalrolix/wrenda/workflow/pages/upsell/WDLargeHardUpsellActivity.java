package com.zalrolix.wrenda.workflow.pages.upsell;

/**
 * The large hard cover upgrade offer after an order: the same page as the small hard cover
 * upgrade, showing the current offer's picture and price and paying for the upgrade.
 */
public class WDLargeHardUpsellActivity extends WDSmallHardUpsellActivity {
}
