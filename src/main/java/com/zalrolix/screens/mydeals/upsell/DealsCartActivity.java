/*
 * The subclass fills in the shipping address first and then supplies the cart fragment, which goes
 * into a container built in code.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.wrendafr.R;

/** The cart screen of a deals product: fills in the address, then shows the cart page. */
public abstract class DealsCartActivity extends FragmentActivity {

    protected abstract void initShippingAddress();

    protected abstract DealsCartFragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container needs this id so the fragment transaction below can find it.
        container.setId(R.id.md_deals_container);
        setContentView(container);
        setTitle(R.string.md_cart_title);
        // Runs before the fragment is created, so the address is in place when the page first
        // draws.
        initShippingAddress();
        getSupportFragmentManager().beginTransaction().replace(R.id.md_deals_container, createFragment()).commit();
    }
}
