package com.zalrolix.devicedata;

/**
 * The device-data collection of BraintreeDeviceData under the name the upsell payment screen uses.
 */
public final class DeviceDataHelper extends BraintreeDeviceData {
    private DeviceDataHelper() {
    }
}
