package com.zalrolix.wrenda.workflow.pages.upsell;

/**
 * The holiday gifting offer's "more sizes" page: the book in another size, on the book page of the
 * offers, with the previews UpsellManager loaded.
 */
public class WDAddMoreSizeUpsellAcitivity extends WDPhotoBookPCUActivity {
}
