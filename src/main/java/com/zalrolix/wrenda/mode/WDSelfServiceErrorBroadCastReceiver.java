package com.zalrolix.wrenda.mode;

/**
 * The broadcast sent when the self-service feedback flow starts for an order.
 */
public class WDSelfServiceErrorBroadCastReceiver {
    public static final String ACTION = "com.zalrolix.wrendafr.action.SELF_SERVICE_ERROR";
}
