/*
 * Builds the page for one item of a dynamic product as a vertical scroll with one view per entry
 * of the template JSON's components array. Each view is made by a ViewFactory sharing this
 * fragment's PcuViewModel. newInstance sets the fields directly and also writes the item id, SKU
 * id and template JSON into the arguments, which onCreate reads back after the system recreates
 * the fragment. Quantity and size changes go both to this page and to the DynamicItemManager item
 * found by the item id.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.UpsellCatalog;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory.ViewFactory;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateConfig;
import com.zalrolix.views.pcuview.QtyView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The page of one item of a dynamic product: built from the template configuration's
 * "components", one view factory each, and kept in step with the item (size, SKU, quantity).
 */
public class DynamicFragment extends Fragment {
    /**
     * Every factory's view is built with this model, which is how the picked quantity reaches the
     * components.
     */
    public final PcuViewModel viewModel = new PcuViewModel();
    /**
     * Cleared on each onCreateView so a rebuilt view keeps no factories of the previous one.
     */
    private final List<ViewFactory> factories = new ArrayList<>();
    private String itemId;
    /**
     * Starts non-null so onCreate can set skuId on it after recreation, when newInstance's SKU
     * object is gone.
     */
    private UpsellCatalog.SkuInfo sku = new UpsellCatalog.SkuInfo();
    /**
     * This is not written into the arguments, so it is null after the system recreates the
     * fragment.
     */
    private MyDealsManager.CartItemInfo selectedCartItem;
    private TemplateConfig.TemplateData templateData;

    public static DynamicFragment newInstance(String itemId, UpsellCatalog.SkuInfo sku, TemplateConfig.TemplateData templateData,
                                              MyDealsManager.CartItemInfo selectedCartItem) {
        DynamicFragment fragment = new DynamicFragment();
        Bundle args = new Bundle();
        args.putString("item_id", itemId);
        args.putString("sku_id", sku != null ? sku.skuId : null);
        args.putString("template", templateData != null && templateData.json != null ? templateData.json.toString() : null);
        fragment.setArguments(args);
        fragment.itemId = itemId;
        if (sku != null) {
            fragment.sku = sku;
        }
        fragment.templateData = templateData;
        fragment.selectedCartItem = selectedCartItem;
        return fragment;
    }

    public String getItemId() {
        return itemId;
    }

    public UpsellCatalog.SkuInfo getSku() {
        return sku;
    }

    /** The photo of the order the item is made from, or null. */
    public MyDealsManager.CartItemInfo getSelectedCartItem() {
        return selectedCartItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // recreated by the system: only the arguments of newInstance are kept
        if (itemId == null && args != null) {
            itemId = args.getString("item_id");
            sku.skuId = args.getString("sku_id");
            String template = args.getString("template");
            try {
                templateData = template == null ? null : new TemplateConfig.TemplateData(new JSONObject(template));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);
        factories.clear();
        JSONArray components = templateData != null && templateData.json != null ? templateData.json.optJSONArray("components") : null;
        // Entries that are not objects, and those for which ViewFactory.create returns null, are
        // skipped. The others are added in array order with their own layout params.
        for (int i = 0; components != null && i < components.length(); i++) {
            JSONObject component = components.optJSONObject(i);
            ViewFactory factory = component == null ? null : ViewFactory.create(this, component, templateData);
            if (factory != null) {
                factories.add(factory);
                root.addView(factory.createView(viewModel, root), factory.layoutParams());
            }
        }
        return scroll;
    }

    /** Lets the quantity view change the item's quantity. */
    public void attachQtyView(QtyView qtyView) {
        qtyView.setOnQtyChangedListener(qty -> {
            viewModel.qtyCount.setValue(qty);
            DynamicItemManager.DynamicItem item = DynamicItemManager.getInstance().getItem(itemId);
            // The quantity goes onto the item only when the manager holds one for this id; the
            // view model gets it in any case.
            if (item != null) {
                item.quantity = qty;
            }
        });
    }

    /** Keeps the size picked on the item and as the page's SKU. */
    public void onSizeSelected(String sizeKey, String label, String skuId) {
        DynamicItemManager.DynamicItem item = DynamicItemManager.getInstance().getItem(itemId);
        if (item != null) {
            item.sizeKey = sizeKey;
            item.skuId = skuId;
        }
        sku.skuId = skuId;
        // Writing the SKU id back into the arguments makes a recreated fragment come back with the
        // last picked size rather than the one it was created with.
        getArguments().putString("sku_id", skuId);
    }
}
