/*
 * Gives the app one shared client that sends cart checkout uploads through NetworkManager's
 * checkout call. It wraps the app's ApiCallback in NetworkManager's JsonCallback: onSuccess passes
 * straight through, and onError becomes onFailed. Both posting methods send the same request and
 * answer through the same adapter.
 */
package com.zalrolix.retrofit;

import com.zalrolix.wrenda.utilities.networking.NetworkManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checkout uploads of the card and stamp carts: the cart's fields and files go to the server's
 * checkout through NetworkManager; the answer comes back on the main thread.
 */
public final class ApiClient {
    /**
     * Created when the class loads. The private constructor keeps it the only instance.
     */
    private static final ApiClient instance = new ApiClient();

    public interface ApiCallback {
        void onSuccess(JSONObject result);

        void onFailed(JSONObject result);
    }

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public void postWithFiles(HashMap<String, String> params, HashMap<String, File> files, ApiCallback callback) {
        NetworkManager.getsInstance().checkout(params, files, adapt(callback));
    }

    public void postCheckout(HashMap<String, String> params, HashMap<String, File> files, ApiCallback callback) {
        NetworkManager.getsInstance().checkout(params, files, adapt(callback));
    }

    /**
     * A null callback is accepted. The adapter then drops both answers, so a caller that does not
     * need the result may pass null.
     */
    private static NetworkManager.JsonCallback adapt(final ApiCallback callback) {
        return new NetworkManager.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            public void onError(JSONObject result) {
                if (callback != null) callback.onFailed(result);
            }
        };
    }
}
