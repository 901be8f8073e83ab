/*
 * Keeps the A/B experiment configuration as a JSON object keyed by experiment name, held in a
 * static field and persisted under "promo_overlay_ab_test" in AppPreferences so it can be restored
 * lazily after a restart. setABTestJsonObject replaces the data, empties the per-experiment
 * variation cache, pushes each experiment's result to analytics user properties and, on its first
 * call in the process, sends a local broadcast named by actionAbExperimentLoaded. Reads go through
 * getABTestModel, which checks variationCache first and otherwise turns the experiment's JSON
 * sub-object into an ABTestModel with Gson. isVariationBaseline reduces this to a yes/no, treating
 * "A" or a missing experiment as the baseline.
 */
package com.zalrolix.wrenda.helper;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.tools.AnalyticsUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppPreferences;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class FPABTestFromPO {
    /**
     * In-memory copy of the experiment JSON; null means not loaded yet or cleared, and
     * getAbTestJsonObject then tries preferences again.
     */
    private static JSONObject abTestJsonObject;
    public static String actionAbExperimentLoaded = "action.abexperiment.loaded";

    /**
     * Static, so the loaded broadcast goes out on the first setABTestJsonObject call of the
     * process only, even when that call passes null.
     */
    private static boolean firstLoad = true;

    private static String welcomeOnboardingKey = "welcome_onboarding";

    private static String abResultKey = "ab_result";
    private static String experimentNameKey = "experiment_name";
    private static String isActiveKey = "is_active";
    private static String campaignIdKey = "campaign_id";

    private static String experimentKeyPrefix = "experiment_";
    /**
     * Maps experiment name to result letter; consulted before the JSON and emptied whenever the
     * JSON is replaced, so old results don't outlive new data.
     */
    private static HashMap<String, String> variationCache = new HashMap<>();

    /**
     * Field names match the JSON keys so Gson fills them directly; Gson builds the object through
     * the implicit no-arg constructor, so keys absent from the JSON keep the initial values, e.g.
     * ab_result stays "A".
     */
    public static class ABTestModel {
        private String experiment_name = "";
        private String ab_result = "A";
        private String promo_overlay = "";
        private String campaign_id;
        private long delay_time;

        public String getExperiment_name() {
            return experiment_name;
        }

        public void setExperiment_name(String experiment_name) {
            this.experiment_name = experiment_name;
        }

        public String getAb_result() {
            return ab_result;
        }

        public void setAb_result(String ab_result) {
            this.ab_result = ab_result;
        }

        public String getPromo_overlay() {
            return promo_overlay;
        }

        public void setPromo_overlay(String promo_overlay) {
            this.promo_overlay = promo_overlay;
        }

        public String getCampaign_id() {
            return campaign_id;
        }

        public void setCampaign_id(String campaign_id) {
            this.campaign_id = campaign_id;
        }

        public long getDelay_time() {
            return delay_time;
        }

        public void setDelay_time(long delay_time) {
            this.delay_time = delay_time;
        }
    }

    public static void setABTestJsonObject(JSONObject obj) {
        clearVariationCache();
        abTestJsonObject = obj;
        if (abTestJsonObject != null) {
            AppPreferences.instance().putString("promo_overlay_ab_test", abTestJsonObject.toString());
        } else {
            AppPreferences.instance().remove("promo_overlay_ab_test");
        }

        // Must run after abTestJsonObject is assigned, because getABTestModel reads the object
        // through getAbTestJsonObject.
        syncUserProperties(obj);

        if (firstLoad) {
            firstLoad = false;

            Intent intent = new Intent(FPABTestFromPO.actionAbExperimentLoaded);
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        }
    }

    public static JSONObject getAbTestJsonObject() {
        loadAbTestJsonObject();
        return abTestJsonObject;
    }

    /**
     * Restores from preferences only when nothing is in memory; an empty stored string or a parse
     * failure leaves the field null, so every caller must handle a null result.
     */
    private static void loadAbTestJsonObject() {
        if (abTestJsonObject == null) {
            String jsonString = AppPreferences.instance().getString("promo_overlay_ab_test", "");
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    abTestJsonObject = new JSONObject(jsonString);
                } catch (Exception ex) {
                    abTestJsonObject = null;
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike setABTestJsonObject(null), this leaves variationCache and firstLoad as they are and
     * sends no analytics or broadcast.
     */
    public static void clearABValues() {
        abTestJsonObject = null;
        AppPreferences.instance().remove("promo_overlay_ab_test");
    }

    private static void clearVariationCache() {
        variationCache.clear();
    }

    /**
     * The comparison ignores case, so "a" also counts as baseline; an unknown experiment or no
     * data at all returns true.
     */
    public static boolean isVariationBaseline(String experimentName) {
        if (!TextUtils.isEmpty(experimentName)) {
            if (variationCache.containsKey(experimentName)) {
                String currentVariation = variationCache.get(experimentName);
                return "A".equalsIgnoreCase(currentVariation);
            }
        }

        ABTestModel model = getABTestModel(experimentName);
        if (model != null) {
            return "A".equalsIgnoreCase(model.getAb_result());
        } else {
            return true;
        }
    }


    /**
     * A cache hit returns a model with only ab_result set, so experiment_name stays "" and
     * campaign_id null; otherwise null comes back when there is no data or the key isn't a JSON
     * object.
     */
    public static ABTestModel getABTestModel(String experimentName) {

        if (!TextUtils.isEmpty(experimentName)) {
            if (variationCache.containsKey(experimentName)) {
                String currentVariation = variationCache.get(experimentName);
                ABTestModel abTestModel = new ABTestModel();
                abTestModel.setAb_result(currentVariation);
                return abTestModel;
            }
        }

        JSONObject obj = getAbTestJsonObject();

        if (obj != null) {
            JSONObject experimentObj = obj.optJSONObject(experimentName);
            if (experimentObj != null) {
                return new Gson().fromJson(experimentObj.toString(), ABTestModel.class);
            }
        }

        return null;
    }

    /**
     * For each top-level key two user properties are set: key "welcome_onboarding" holding
     * experiment_name "wo1" and ab_result "B" gives "ab_welcome_onboarding" = "B" and "ABTest.wo1"
     * = "B". The variation cache was just cleared, so each model here comes from the JSON.
     */
    private static void syncUserProperties(JSONObject obj) {
        if (obj == null) {
            return;
        }

        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            String experimentName = iterator.next();
            ABTestModel model = getABTestModel(experimentName);
            if (model != null) {
                AnalyticsTracker.setFireBaseUserProperty("ab_" + experimentName, model.getAb_result());
                AnalyticsUtils.setUserProperty("ABTest." + model.getExperiment_name(), model.getAb_result());
            }
        }
    }

}
