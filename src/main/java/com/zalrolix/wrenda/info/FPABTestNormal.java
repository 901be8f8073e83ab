/*
 * Keeps the answer of the "ab" request: getABTest clears isLoaded and asks RequestMerger for "ab",
 * and onUpdateSuccess stores the answer in memory and in preferences, then broadcasts
 * ACTION_AB_TEST_LOADED. getABTestModel reads the memory copy, first loading it from preferences
 * when it is empty, so tests from an earlier launch stay in use until a new answer arrives.
 * clearABValues removes both copies, after which every experiment counts as baseline.
 */
package com.zalrolix.wrenda.info;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.utilities.networking.RequestMerger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The A/B tests the "ab" request returns, by experiment name, kept in preferences between
 * launches. An unknown experiment counts as baseline ("A").
 */
public class FPABTestNormal {
    /**
     * Broadcast after every onUpdateSuccess, even for a null answer, so listeners should check
     * isLoaded.
     */
    public static final String ACTION_AB_TEST_LOADED = "action.abtest.normal.loaded";
    private static final String KEY_AB_TEST = "normal_ab_test";

    /** True once the "ab" answer of this launch arrived; the merged request then leaves "ab" out. */
    public static boolean isLoaded = false;
    private static boolean isReady = false;
    /**
     * The in-memory copy; while it is null, the next read loads it again from preferences.
     */
    private static JSONObject abTestJsonObject;

    public static class ABTestModel {
        public String experiment_name = "";
        public String ab_result = "A";
        public String upgrade_cover_title = "";
        public String upgrade_cover_desc = "";

        public String getUpgradeCoverTitle() {
            return upgrade_cover_title;
        }

        public String getUpgradeCoverDesc() {
            return upgrade_cover_desc;
        }
    }

    /** Requests the tests again. */
    public static void getABTest() {
        // Cleared before the request so that callers see "not loaded" until the new answer comes.
        isLoaded = false;
        List<String> operations = new ArrayList<>();
        operations.add("ab");
        RequestMerger.getInstance().merge(false, false, operations, null);
    }

    public static void onUpdateSuccess(JSONObject ab) {
        abTestJsonObject = ab;
        // A null answer also clears the memory copy, so the next read falls back to the copy in
        // preferences.
        isLoaded = ab != null;
        if (ab != null) {
            // Only a non-null answer overwrites the stored copy.
            AppPreferences.instance().putString(KEY_AB_TEST, ab.toString());
        }
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent(ACTION_AB_TEST_LOADED));
    }

    /** The tests stored from an earlier launch stay in use. */
    public static void onUpdateFailed() {
        isLoaded = false;
    }

    public static void setIsReady(boolean ready) {
        isReady = ready;
    }

    public static void clearABValues() {
        abTestJsonObject = null;
        isLoaded = false;
        isReady = false;
        // With the stored copy gone as well, getABTestModel returns null and isVariationBaseline
        // returns true for every name.
        AppPreferences.instance().remove(KEY_AB_TEST);
    }

    private static JSONObject getAbTestJsonObject() {
        if (abTestJsonObject == null) {
            String stored = AppPreferences.instance().getString(KEY_AB_TEST, "");
            // A stored string that does not parse leaves the copy null, so it is parsed again on
            // every later call.
            if (!TextUtils.isEmpty(stored)) {
                try {
                    abTestJsonObject = new JSONObject(stored);
                } catch (Exception e) {
                    abTestJsonObject = null;
                }
            }
        }
        return abTestJsonObject;
    }

    /** Null when the experiment is not among the tests. */
    public static ABTestModel getABTestModel(String experimentName) {
        JSONObject tests = getAbTestJsonObject();
        if (tests == null || TextUtils.isEmpty(experimentName)) {
            return null;
        }
        JSONObject experiment = tests.optJSONObject(experimentName);
        if (experiment == null) {
            return null;
        }
        // Keys missing from the experiment's JSON keep the class defaults, so {"ab_result":"B"}
        // gives a model with the result "B" and empty cover texts.
        ABTestModel model = new Gson().fromJson(experiment.toString(), ABTestModel.class);
        // Without a name in the JSON, the experiment takes the key it was found under.
        if (TextUtils.isEmpty(model.experiment_name)) {
            model.experiment_name = experimentName;
        }
        return model;
    }

    public static boolean isVariationBaseline(String experimentName) {
        ABTestModel model = getABTestModel(experimentName);
        // The check ignores case: a missing experiment or a result of "a" or "A" counts as
        // baseline, and "B" does not.
        return model == null || "A".equalsIgnoreCase(model.ab_result);
    }
}
