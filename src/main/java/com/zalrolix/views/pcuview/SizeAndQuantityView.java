/*
 * Builds a title, a size row and a quantity picker once. setData then decides, from the size list
 * and the template's data, which of them show and records the result as a mode. The parts are
 * exposed through getBinding so callers can attach their own listeners.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.screens.mydeals.upsell.SizeInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateConfig;

import java.util.List;

/**
 * The size and quantity row of a dynamic product page. Its mode follows the data: sizes to pick
 * when there are several, a quantity when the template allows one ("quantity" in its data), or
 * both.
 */
public class SizeAndQuantityView extends LinearLayout {
    public enum SizeAndQuantityMode {
        NONE,
        ITEM,
        QTY,
        ITEM_QTY
    }

    /** The row's parts. */
    public static class Binding {
        public final TextView title;
        public final ItemLayout size;
        public final QtyView qty;

        Binding(Context context) {
            title = new TextView(context);
            size = new ItemLayout(context);
            qty = new QtyView(context);
        }
    }

    private final Binding binding;
    private SizeAndQuantityMode mode = SizeAndQuantityMode.NONE;

    public SizeAndQuantityView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        binding = new Binding(context);
        addView(binding.title);
        addView(binding.size, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(binding.qty);
    }

    public Binding getBinding() {
        return binding;
    }

    public SizeAndQuantityMode getMode() {
        return mode;
    }

    public void setData(List<SizeInfo> sizes, PcuItemGroup group, TemplateConfig.TemplateData templateData) {
        // A single size needs no choice, so only two or more count as sizes to pick.
        boolean hasSizes = sizes.size() > 1;
        // Quantity is shown unless the template data explicitly says "quantity": false; no data,
        // no JSON or no key all mean yes.
        boolean hasQty = templateData == null || templateData.json == null || templateData.json.optBoolean("quantity", true);
        // Example: three sizes with quantity false gives ITEM; one size with no template data
        // gives QTY.
        if (hasSizes && hasQty) {
            mode = SizeAndQuantityMode.ITEM_QTY;
        } else if (hasSizes) {
            mode = SizeAndQuantityMode.ITEM;
        } else if (hasQty) {
            mode = SizeAndQuantityMode.QTY;
        } else {
            mode = SizeAndQuantityMode.NONE;
        }
        // Sizes are reset even when the row is hidden, which also clears any checked size.
        binding.size.setItems(sizes);
        binding.size.setVisibility(hasSizes ? VISIBLE : GONE);
        binding.qty.setVisibility(hasQty ? VISIBLE : GONE);
        ProductNames names = group.getProductNames();
        // The title always uses the plural name, whatever the count.
        binding.title.setText(names == null ? "" : names.plural);
    }
}
