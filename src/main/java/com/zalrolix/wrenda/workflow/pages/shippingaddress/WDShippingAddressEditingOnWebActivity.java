/*
 * Opens the address-correction link from the launching intent in the shared web page screen, with
 * the shipping address editing title.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.os.Bundle;

import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrendafr.R;

/**
 * The shop's web page for correcting an order's shipping address, opened from a push message
 * that carries its address ("update_address_url").
 */
public class WDShippingAddressEditingOnWebActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both extras are written before super.onCreate, so the parent sees the link and the title
        // as its own "WebData" and "Title" input.
        getIntent().putExtra("WebData", getIntent().getStringExtra("update_address_url"));
        getIntent().putExtra("Title", getString(R.string.shipping_address_edit_title));
        super.onCreate(savedInstanceState);
    }
}
