package com.zalrolix.screens.mydeals.upsell.page;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.MyDeals;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCULoader;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCUManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The designs of a dynamic product (its templates, loaded from the server once): picking one
 * starts an item with it and goes on to checkout.
 */
public class MDUpsellTemplateActivity extends FragmentActivity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        setContentView(scroll);
        setTitle(DynamicPCUManager.getInstance().getProductInfo().name);
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (DynamicPCUManager.getInstance().getAllTemplates().isEmpty()) {
                    DynamicPCULoader.load();
                }
                final List<DynamicTemplate> templates = new ArrayList<>(DynamicPCUManager.getInstance().getAllTemplates().values());
                runOnUiThread(() -> show(templates));
            }
        });
    }

    private void show(List<DynamicTemplate> templates) {
        list.removeAllViews();
        if (templates.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.md_templates_failed);
            list.addView(empty);
        }
        for (final DynamicTemplate template : templates) {
            Button button = new Button(this);
            button.setText(template.getTitle() == null || template.getTitle().isEmpty() ? template.getId() : template.getTitle());
            button.setOnClickListener(v -> choose(template));
            list.addView(button);
        }
    }

    private void choose(DynamicTemplate template) {
        DynamicItemManager.getInstance().newItem(template.getId(), template.getDefaultLayoutKey());
        DynamicItemManager.getInstance().setAddAnother(false);
        MyDeals.MyDealsStatusListener listener = MyDeals.getMyDealsStatusListener();
        if (listener != null) {
            listener.onCheckout(false);
        }
        finish();
    }
}
