/*
 * Shows a scrolling list built in code. onCreate tells the deals listener the page is showing,
 * then load fetches products on a background task and hands the parsed list to show on the UI
 * thread. Each product button records the choice with MDUpsellManager and starts the matching
 * page, while the last button marks the order placed and asks the listener for the confirmation.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.MyDeals;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.DealsApi;
import com.zalrolix.screens.mydeals.upsell.DealsUtil;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellCatalog;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.UpsellType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCUManager;
import com.zalrolix.wrendafr.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The "my deals" page: the products offered after an order, loaded from the server with their
 * prices. Picking one opens its page; "no thanks" ends the deals and goes on to the order's
 * confirmation.
 */
public class MDUpsellActivity extends FragmentActivity {
    /**
     * Created in onCreate and refilled by show; load must not touch it, because it runs off the UI
     * thread.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        setContentView(scroll);
        setTitle(R.string.md_deals_title);
        MyDeals.MyDealsStatusListener listener = MyDeals.getMyDealsStatusListener();
        if (listener != null) {
            listener.onShowActivity(this);
        }
        load();
    }

    private void load() {
        final String source = getIntent().getStringExtra("source");
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<UpsellCatalog.ProductInfo> products = new ArrayList<>();
                // Any network or parse failure keeps whatever was parsed so far, possibly nothing,
                // and the page then shows the empty text.
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", source);
                    params.put("order_id", getIntent().getStringExtra("order_id"));
                    JSONObject response = DealsApi.call("mydeals.get_products", params);
                    JSONArray items = response.optJSONArray("products");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            products.add(UpsellCatalog.ProductInfo.fromJson(item));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted back because views may only be changed on the UI thread.
                runOnUiThread(() -> show(products));
            }
        });
    }

    private void show(List<UpsellCatalog.ProductInfo> products) {
        // Cleared first so that a second call does not stack buttons.
        list.removeAllViews();
        if (products.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.md_deals_empty);
            list.addView(empty);
        }
        for (final UpsellCatalog.ProductInfo product : products) {
            Button button = new Button(this);
            // The first SKU's price stands for the product, and a product with no SKUs shows 0;
            // e.g. "Mask" with a first SKU price of 4.5 reads "Mask  4.50".
            double price = product.getSkus().isEmpty() ? 0 : product.getSkus().get(0).price;
            // Locale.US keeps the decimal point a dot whatever the device's language.
            button.setText(String.format(Locale.US, "%s  %.2f", product.name, price));
            button.setOnClickListener(v -> open(product));
            list.addView(button);
        }
        // Added even when the list is empty, so the user can always go on.
        Button noThanks = new Button(this);
        noThanks.setText(R.string.md_deals_no_thanks);
        noThanks.setOnClickListener(v -> noThanks());
        list.addView(noThanks);
    }

    /** Opens the page of the product picked. */
    private void open(UpsellCatalog.ProductInfo product) {
        // May be null when no enum name matches; that case goes the dynamic route below.
        UpsellType type = typeOf(product.type);
        // Both records are made before the intent is built, so the next page finds them already
        // set.
        MDUpsellManager.getInstance().setUpsellType(type, product);
        MDUpsellManager.getInstance().setCurrentDeal(DealsUtil.PCU_FROM_DEALS);
        Intent intent;
        if (type == UpsellType.HOLIDAY_CARD) {
            intent = new Intent(this, MDHolidayCardActivity.class);
        } else if (type == UpsellType.STAMP) {
            intent = new Intent(this, MDSelfInkStampActivity.class);
        } else {
            DynamicPCUManager.getInstance().setCurrentType(product.type);
            intent = new Intent(this, MDUpsellTemplateActivity.class);
        }
        // Always CHECKOUT from this page, whatever source this page's intent brought.
        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
        startActivity(intent);
    }

    /**
     * A linear, case-insensitive match on enum names; e.g. "holiday_card" gives HOLIDAY_CARD,
     * while null or "poster" gives null.
     */
    static UpsellType typeOf(String productType) {
        for (UpsellType type : UpsellType.values()) {
            if (type.name().equalsIgnoreCase(productType)) {
                return type;
            }
        }
        return null;
    }

    private void noThanks() {
        MyDeals.MyDealsStatusListener listener = MyDeals.getMyDealsStatusListener();
        // Runs whether or not a listener is registered; without one, the page simply closes.
        MyDealsManager.getInstance().onOrderPlaced();
        if (listener != null) {
            listener.onOrderConfirm(this);
        }
        finish();
    }
}
