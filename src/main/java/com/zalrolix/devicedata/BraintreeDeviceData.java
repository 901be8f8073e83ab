/*
 * Collects Braintree device data once per launch and keeps the returned string as a correlation id
 * in static fields. requestDeviceDataAtLaunch fetches a client token from the server, builds a
 * BraintreeFragment from it and hands it to getDeviceDataCustom. The DataCollector response is
 * then stored through setBrainTreeCorrelationId. waitDeviceData lets a caller hold off until that
 * response arrives or ten seconds pass. setEnableCollectDeviceData(true) must be called first, and
 * clearBrainTreeCorrelationId resets the state so collection can be requested again.
 */
package com.zalrolix.devicedata;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.repository.FeatureRepository;

import org.json.JSONObject;

public class BraintreeDeviceData {

    /**
     * Set as soon as a token request starts and cleared only by clearBrainTreeCorrelationId, so
     * later launch calls do nothing even if the token or collection failed.
     */
    private static boolean collectRequested;
    /**
     * Volatile so that a write from the Braintree listener is seen by the polling runnable on the
     * main looper, whichever thread the listener runs on.
     */
    private static volatile boolean dataReturned;
    private static String correlationId;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Defaults to false, so nothing is collected and getBrainTreeCorrelationId reports
     * "collect_data_off" until setEnableCollectDeviceData(true) is called.
     */
    private static boolean deviceDataEnabled;


    public static void getDeviceDataCustom(BraintreeFragment braintreeFragment) {
        if (braintreeFragment == null || !deviceDataEnabled) {
            return;
        }

        // Reset before each collection so waitDeviceData waits for this response and not for an
        // earlier one.
        dataReturned = false;
        DataCollector.collectDeviceData(braintreeFragment, "YOUR_KOUNT_MERCHANT_ID", new BraintreeResponseListener<String>() {
            @Override
            public void onResponse(String responseStr) {
                handleResponse(responseStr);
            }

            public void handleResponse(String responseStr) {
                // Flag is set before the id is stored, so a poll running on another thread can
                // complete just before correlationId holds the new value.
                dataReturned = true;
                Logger.i("BrainTreeDeviceDataUtil", "dataHasReturn ");
                setBrainTreeCorrelationId(responseStr);
            }
        });
    }

    /**
     * Request collect device data at launch.
     */
    public static void requestDeviceDataAtLaunch(AppCompatActivity currentActivity) {
        if (currentActivity == null) {
            currentActivity = BaseActivity.getLastPossibleActivity();
        }

        // Falls back to the last known activity when none is passed; still returns if there is no
        // activity, a request was already made, or the feature repository has Braintree off.
        if (currentActivity == null || collectRequested || !FeatureRepository.getInstance().isBraintreeEnabled()) {
            return;
        }

        collectRequested = true;
        final AppCompatActivity context = currentActivity;
        RetrofitClient.request(RetrofitClient.getService(FPApiStores.class).getBtToken(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                JSONObject responseObject = (JSONObject) response;
                handleToken(responseObject);
            }

            public void handleToken(JSONObject response) {

                String token = null;

                if (response != null) {
                    token = response.optString("token");
                }

                // optString yields an empty string for a missing key, so an absent or empty token
                // stops here, with collectRequested still true.
                if (TextUtils.isEmpty(token)) {
                    return;
                }

                try {
                    // Any exception from creating the fragment is caught, and device data is then
                    // never collected for this launch.
                    BraintreeFragment mBraintreeFragment = BraintreeFragment.newInstance(context, token);
                    getDeviceDataCustom(mBraintreeFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                Logger.d("BrainTreeDeviceDataUtil", " error " + msg);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Returns "collect_data_off" while disabled, "time_out" when enabled but no id has been stored
     * (null or empty), and otherwise the stored id.
     */
    public static String getBrainTreeCorrelationId() {
        String deviceData = "collect_data_off";
        if (deviceDataEnabled) {
            if (TextUtils.isEmpty(correlationId)) {
                deviceData = "time_out";
            } else {
                deviceData = correlationId;

            }
        }

        Logger.i("BrainTreeDeviceDataUtil", "deviceData " + deviceData);
        return deviceData;
    }


    /**
     * Calls back at once when collection is off or data already returned; otherwise polls on the
     * main looper.
     */
    public static void waitDeviceData(final DeviceDataCallback callback) {
        if (!deviceDataEnabled || dataReturned) {
            callback.onComplete();
        } else {
            final long startTime = System.currentTimeMillis();
            //wait up to 10 seconds for device data to return
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The first run is posted at once, then it re-posts every 1000 ms; with no
                    // response, the check at about 10000 ms elapsed fails and onComplete fires,
                    // roughly ten seconds after the call.
                    if (!dataReturned && System.currentTimeMillis() - startTime < 10 * 1000) {
                        Logger.i("BrainTreeDeviceDataUtil", "postDelayed ");
                        mainHandler.postDelayed(this, 1000);
                    } else {
                        Logger.i("BrainTreeDeviceDataUtil", "deviceDataCallBack onComplete ");
                        // Drops any still-queued copy of this runnable before completing.
                        mainHandler.removeCallbacks(this);
                        callback.onComplete();
                    }
                }
            });
        }
    }


    public static void setBrainTreeCorrelationId(String brainTreeCorrelationId) {
        correlationId = brainTreeCorrelationId;
    }

    /**
     * Resets all three fields, allowing requestDeviceDataAtLaunch to start a new token request.
     */
    public static void clearBrainTreeCorrelationId() {
        correlationId = null;
        collectRequested = false;
        dataReturned = false;
    }

    /**
     * Disabling blanks the id; if collection is later re-enabled before new data arrives,
     * getBrainTreeCorrelationId reports "time_out".
     */
    public static void setEnableCollectDeviceData(boolean enable) {
        deviceDataEnabled = enable;
        if (!enable) {
            correlationId = "";
        }
    }

    /**
     * Callback invoked once device data has returned or waiting for it has ended.
     **/
    public interface DeviceDataCallback {

        public void onComplete();
    }
}
