/*
 * Reuses the order confirmation screen and changes only how it is left: both back paths just
 * finish it.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import android.view.KeyEvent;

/**
 * The confirmation of a change to a placed order (cancelled, or sent to another address): the
 * order confirmation screen with the server's answer. Unlike a new order's confirmation it is
 * left with back, returning to the order it changed.
 */
public class SelfServiceOrderConfirmActivity extends OrderConfirmActivity {

    @Override
    public void onBackPressed() {
        // No super call, so whatever the parent does on back is skipped and the activity only
        // closes.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is routed to the same finish and marked handled, so the parent's
        // onKeyDown never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
