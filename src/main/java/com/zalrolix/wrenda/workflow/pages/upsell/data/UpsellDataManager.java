/*
 * Gives callers one lazily built shared instance that hands an order's data object to the upsell
 * flow's shared manager, which writes the upsell fields into it.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.data;

import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;

import org.json.simple.JSONObject;

/**
 * Adds what the upsell flow knows to an order's data before checkout: the offer's upsell types,
 * and in a deals session the deals cart (its items, id, version, source and offer order), as
 * UpsellFlowManager.addCartOrder writes them.
 */
public class UpsellDataManager {
    private static UpsellDataManager instance;

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized UpsellDataManager getInstance() {
        if (instance == null) {
            instance = new UpsellDataManager();
        }
        return instance;
    }

    public void appendOrderData(JSONObject orderData) {
        UpsellFlowManager.getInstance().addCartOrder(orderData);
    }
}
