package com.zalrolix.wrenda.workflow.pages.upsell.data;

import com.zalrolix.MyDealsManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Adds what the upsell flow knows to an order's data before checkout: the deals cart, the order of
 * the offers shown and the deals source.
 */
public class UpsellDataManager {
    private static UpsellDataManager instance;

    public static synchronized UpsellDataManager getInstance() {
        if (instance == null) {
            instance = new UpsellDataManager();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public void appendOrderData(JSONObject orderData) {
        MyDealsManager deals = MyDealsManager.getInstance();
        if (!deals.isActive()) {
            return;
        }
        try {
            JSONParser parser = new JSONParser();
            if (deals.getCartData() != null && deals.getCartData().length() > 0) {
                orderData.put("mydeals_cart", parser.parse(deals.getCartData().toString()));
            }
            if (deals.getPcuOrder() != null && deals.getPcuOrder().length() > 0) {
                orderData.put("pcu_order", parser.parse(deals.getPcuOrder().toString()));
            }
            orderData.put("mydeals_source", deals.getSource());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
