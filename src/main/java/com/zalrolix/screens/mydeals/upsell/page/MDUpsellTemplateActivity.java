/*
 * Lists the current dynamic product's templates as buttons and turns a tap into a cart item
 * followed by checkout. onCreate builds an empty scrolling list, then runs a background task. That
 * task loads templates through DynamicPCULoader only when DynamicPCUManager has none for the
 * current type, then dedupes and sorts them and posts the list back to the UI thread for show.
 * choose creates an item in DynamicItemManager, gives it the product's first SKU, adds it to
 * MyDealsManager's cart as JSON, signals checkout to the status listener and closes the activity.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.MyDeals;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellCatalog;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCULoader;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCUManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.wrendafr.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The designs of a dynamic product (its templates, loaded from the server once): picking one
 * starts an item with it and goes on to checkout.
 */
public class MDUpsellTemplateActivity extends FragmentActivity {
    /**
     * Created in onCreate before the background task starts, so show always finds it set; show
     * refills it on each call.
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
        setTitle(MDUpsellManager.getInstance().getProductInfo().name);
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An empty map means either nothing has been loaded yet or the current type has no
                // templates; both cases trigger a load on this background thread. The load's
                // boolean result is not checked, so a failed load simply leads to an empty list.
                if (DynamicPCUManager.getInstance().getAllTemplates().isEmpty()) {
                    DynamicPCULoader.load();
                }
                // A template is listed once, though the sizes index it again.
                final List<DynamicTemplate> templates = new ArrayList<>(new LinkedHashSet<>(DynamicPCUManager.getInstance().getAllTemplates().values()));
                // String.valueOf turns a null title into the text "null", so templates without a
                // title sort under that word instead of throwing; titles "Zoo", null and "Anchor"
                // come out as Anchor, null, Zoo.
                Collections.sort(templates, (a, b) -> String.valueOf(a.getTitle()).compareTo(String.valueOf(b.getTitle())));
                // Views may only be touched on the UI thread, so show is posted there with the
                // final list.
                runOnUiThread(() -> show(templates));
            }
        });
    }

    private void show(List<DynamicTemplate> templates) {
        // Drops any earlier buttons so a repeated call does not list templates twice.
        list.removeAllViews();
        // With no templates the failure text is the only view; the loop below then adds nothing.
        if (templates.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.md_templates_failed);
            list.addView(empty);
        }
        for (final DynamicTemplate template : templates) {
            Button button = new Button(this);
            // A null or empty title falls back to the template id as the button label.
            button.setText(template.getTitle() == null || template.getTitle().isEmpty() ? template.getId() : template.getTitle());
            button.setOnClickListener(v -> choose(template));
            list.addView(button);
        }
    }

    /** Starts an item with the template and puts it in the deals cart, then goes on to checkout. */
    private void choose(DynamicTemplate template) {
        // newItem registers the item under a fresh random id with the template's default layout
        // key, which is null if the template never had one set.
        DynamicItemManager.DynamicItem item = DynamicItemManager.getInstance().newItem(template.getId(), template.getDefaultLayoutKey());
        // Clears the add-another flag, so DynamicPCUManager.isAddAnotherMode reports false for
        // this new item.
        DynamicItemManager.getInstance().setAddAnother(false);
        UpsellCatalog.ProductInfo product = DynamicPCUManager.getInstance().getProductInfo();
        // getProductInfo never returns null; with no SKUs the item gets an empty SKU id.
        item.skuId = product.getSkus().isEmpty() ? "" : product.getSkus().get(0).skuId;
        try {
            // The cart entry carries the item id, SKU, product type, template, layout, caption and
            // quantity, which is 1 from DynamicItem's default.
            MyDealsManager.getInstance().addCartItem(new JSONObject().put("itemID", item.itemId).put("abbr", item.skuId)
                    .put("product_type", product.type).put("template_id", item.templateId).put("layout_id", item.layoutId)
                    .put("caption", product.name).put("qty", item.quantity));
        } catch (JSONException e) {
            // If building the JSON fails, the item stays in DynamicItemManager without a cart
            // entry and checkout still goes ahead.
            e.printStackTrace();
        }
        // Without a registered listener no checkout is signalled and the activity only closes.
        MyDeals.MyDealsStatusListener listener = MyDeals.getMyDealsStatusListener();
        if (listener != null) {
            listener.onCheckout(false);
        }
        finish();
    }
}
