package com.zalrolix.wrenda.workflow.pages.upsell;

/**
 * The offer of the cards app after a stamp order: the same full-screen app offer as the cards
 * one, with the button and store link the checkout set on the current offer.
 */
public class InkPCAActivity extends FCPCAActivity {
}
