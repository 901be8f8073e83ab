// Stand-in for Braintree's DataCollector: the device data for fraud checks, made on this machine.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import sdkstubs.MainThread;

public class DataCollector {
    public static void collectDeviceData(BraintreeFragment fragment, String merchantId,
                                         final BraintreeResponseListener<String> listener) {
        // Both ids are random values made here, unlike Braintree, which obtains them through its
        // fraud-detection data collection.
        final JSONObject data = new JSONObject();
        try {
            data.put("device_session_id", UUID.randomUUID().toString().replace("-", ""));
            data.put("fraud_merchant_id", merchantId);
            data.put("correlation_id", UUID.randomUUID().toString().replace("-", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(data.toString());
            }
        });
    }
}
