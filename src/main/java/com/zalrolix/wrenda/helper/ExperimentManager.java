/*
 * Holds a fixed table of experiments, each mapping the roles "default", "baseline" and "variation"
 * to variant labels; one experiment also has "variation2". Callers normally reach it through the
 * lazily created shared instance, and getDefaultVariant reads the "default" label from the table.
 * A separate static flag, experimentTimeout, is set through its setter and is shared by all
 * callers, whichever instance they use.
 */
package com.zalrolix.wrenda.helper;

import android.app.Application;

import java.util.HashMap;

public class ExperimentManager {

    private static ExperimentManager instance = null;
    /**
     * This flag is public and static, so it can be read directly. It is written by
     * setIsExperimentTimeout.
     */
    public static boolean experimentTimeout = false;

    /**
     * The instance is created on the first call and the same one is returned after that.
     */
    public static ExperimentManager sharedInstance() {

        if (instance == null) {
            instance = new ExperimentManager();
        }
        return instance;
    }

    private HashMap<String, String> selectedVariants = new HashMap<>();
    /**
     * Maps each experiment name to its map of role to variant label. The constructor fills it with
     * seven experiments, and nothing shown changes it afterwards.
     */
    private HashMap<String, HashMap<String, String>> experimentVariants = new HashMap<>();
    private boolean initialized = false;

    /**
     * The constructor is public, so each new ExperimentManager builds its own copy of the table,
     * separate from the shared instance.
     */
    public ExperimentManager() {

        // Each inner map uses double-brace initialisation, which creates an anonymous HashMap
        // subclass that fills itself when it is built.
        experimentVariants.put("ShippingPrice A/B test", new HashMap<String, String>() {
            {
                put("default", "DefaultShippingPriceStyleA");
                put("baseline", "ShippingPriceStyleA");
                put("variation", "ShippingPriceStyleB");
            }
        });
        experimentVariants.put("PageSortDialog", new HashMap<String, String>() {
            {
                put("default", "DefaultDialogShown");
                put("baseline", "DialogShown");
                put("variation", "DialogHidden");
            }
        });
        experimentVariants.put("GiftBoxSCUPrice", new HashMap<String, String>() {
            {
                put("default", "DefaultPriceA");
                put("baseline", "PriceA");
                put("variation", "PriceB");
            }
        });
        experimentVariants.put("MyBooks Selection V3", new HashMap<String, String>() {
            {
                put("default", "DefaultMyBooksNoPreselect");
                put("baseline", "MyBooksNoPreselect");
                put("variation", "MyBooksPreselect");
            }
        });
        // RushService is the only experiment with a fourth role, "variation2".
        experimentVariants.put("RushService", new HashMap<String, String>() {
            {
                put("default", "DefaultExpeditedShipping");
                put("baseline", "ExpeditedShipping");
                put("variation", "RushServiceB");
                put("variation2", "RushServiceC");
            }
        });
        experimentVariants.put("DuplicatePrintsSCU", new HashMap<String, String>() {
            {
                put("default", "DefaultDuplicatePrintsSCUHidden");
                put("baseline", "DuplicatePrintsSCUHidden");
                put("variation", "DuplicatePrintsSCUShown");
            }
        });
        experimentVariants.put("SelectSizeAlerts", new HashMap<String, String>() {
            {
                put("default", "DefaultHidden");
                put("baseline", "Hidden");
                put("variation", "Shown");
            }
        });
    }

    public static void setIsExperimentTimeout(boolean isTimeout) {
        experimentTimeout = isTimeout;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * experiment must be one of the seven names added in the constructor. For example,
     * "PageSortDialog" returns "DefaultDialogShown". For any other name, the lookup returns null
     * and the next line throws a NullPointerException.
     */
    public String getDefaultVariant(String experiment) {
        HashMap<String, String> variants = experimentVariants.get(experiment);
        String value = variants.get("default");
        return value;
    }

    public void initialize(Application application) {
    }

    public void refresh() {
    }

    public void trackEvent(String value) {
    }

    public void clear() {
    }

    // log helpers
    public static void trackUserRegisteredBySignUp() {
    }

    public static void trackUserRegisteredFromAll() {
    }

    public static void trackUserRegisteredByFacebook() {
    }

    public static void trackFacebookSignUps() {
    }

    public static void trackGoogleSignUps() {
    }

    public static void trackUserRegisteredByGoogle() {
    }

    public static void trackAccountCreated() {
    }

    public static void trackSignPageDisplayed() {
    }

    public static String ACTION_EXPERIMENT_LOADED = "action.experiment.loaded";

}
