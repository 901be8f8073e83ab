package com.zalrolix.wrenda.workflow.pages.upsell;

/**
 * The "more books" offer after an order (another copy of the book): the book page of the upgrade
 * offers, showing the current offer's picture and price and paying for it.
 */
public class WDPhotoBookPCUActivity extends WDSmallHardUpsellActivity {
}
