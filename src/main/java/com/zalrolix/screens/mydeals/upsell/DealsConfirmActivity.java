/*
 * Fills the confirmation layout from orderSummary after the subclass's initData has set it. Menu
 * creation and every menu selection are handed to the subclass.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.wrendafr.R;

import java.util.Locale;

/**
 * The confirmation of a paid deals order: the order number, amounts and address. The subclass
 * reads the summary (initData) and names the menu's action.
 */
public abstract class DealsConfirmActivity<S extends DealsOrderSummary> extends AppCompatActivity {
    protected int pageIndex;
    protected S orderSummary;

    protected abstract void initData();

    protected abstract void createMenu(Menu menu);

    protected abstract void onMenuActionClicked();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.md_deals_confirm);
        // Must set orderSummary before the check below. When it stays null, the views keep the
        // layout's own text.
        initData();
        // The total prints after its currency, as "USD 12.00". A null currency leaves a leading
        // space, as " 12.00".
        if (orderSummary != null) {
            ((TextView) findViewById(R.id.md_confirm_order)).setText(orderSummary.orderNumber);
            ((TextView) findViewById(R.id.md_confirm_product)).setText(orderSummary.productName);
            ((TextView) findViewById(R.id.md_confirm_total)).setText(
                    String.format(Locale.US, "%s %.2f", orderSummary.currency == null ? "" : orderSummary.currency, orderSummary.total));
            ((TextView) findViewById(R.id.md_confirm_address)).setText(orderSummary.address);
        }
    }

    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item, whatever its id, goes to the one action and is reported as handled.
        onMenuActionClicked();
        return true;
    }
}
