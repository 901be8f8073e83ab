package com.zalrolix.wrenda.utilities.networking;

import org.json.JSONObject;

/**
 * Deep link tracking calls of the device, sent through NetworkManager.
 */
public final class DeviceTrackingController {
    private static final DeviceTrackingController instance = new DeviceTrackingController();

    /** The answer of a tracking call: onSuccess for a true result, onError otherwise. */
    public abstract static class ResponseCallback extends NetworkManager.JsonCallback {
    }

    private DeviceTrackingController() {
    }

    public static DeviceTrackingController getsInstance() {
        return instance;
    }

    public void trackDeeplinkDetected(String deeplinkUrl, String deeplinkSource, ResponseCallback callback) {
        NetworkManager.getsInstance().trackDeeplinkDetected(deeplinkUrl, deeplinkSource, callback);
    }

    public void trackDeeplinkOpenTime(String deeplinkUrl, ResponseCallback callback) {
        NetworkManager.getsInstance().trackDeeplinkOpenTime(deeplinkUrl, callback);
    }
}
