/*
 * Caches one push notification promo body and its applied flag in a lazily created singleton,
 * saved in AppPreferences as a single JSON string and read back when the instance is built.
 * savePromoBody sets a new pending promo and saves it; markPromoApplied changes only memory until
 * persistPromo runs; clearPromo drops body and code and removes the stored entry. promoCode is
 * memory-only and is filled in by the cart sync in PromoCodeHelper.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.tools.AppPreferences;

import org.json.JSONObject;

/**
 * Client side cache for the promo from push notification.
 * This simplified class just keeps the promo string body from notification text.
 */
public class PromoCodeStore {
    private static PromoCodeStore instance = null;
    public static String PROMO_BODY_KEY = "kNotification_PromoCode_Body";
    public static String PROMO_APPLIED_KEY = "kNotification_PromoCode_Applied";
    private static String PROMO_DATA_KEY = "kNotification_PromoCode_Data";

    public String promoBody;
    public String promoCode;

    public boolean applied;

    /**
     * The first call creates the instance, and its constructor loads any stored promo.
     */
    public static PromoCodeStore sharedController() {
        if (PromoCodeStore.instance != null) {
            return PromoCodeStore.instance;
        } else {
            PromoCodeStore.instance = new PromoCodeStore();
            return PromoCodeStore.instance;
        }
    }

    public PromoCodeStore() {
        loadPromo();
    }

    public boolean isPromoPending() {
        // A promo is pending when its body is non-empty and it has not been applied.
        if (promoBody != null && !promoBody.isEmpty() && !applied) {
            return true;
        }
        return false;
    }

    public void savePromoBody(String code) {
        promoBody = code;
        applied = false;
        // A new body starts as not applied and with no code, so it becomes pending at once.
        promoCode = null;
        persistPromo();
    }

    /** The promo of a push, kept as the pending promo body. */
    public void savePromoCode(String code) {
        savePromoBody(code);
    }

    public String getPromoBody() {
        return promoBody;
    }

    public void markPromoApplied() {
        applied = true;
    }

    public void clearPromo() {
        // applied is left as it is in memory, but with the stored entry gone, a fresh load would
        // start with applied false.
        promoBody = null;
        promoCode = null;
        AppPreferences.instance().remove(PROMO_DATA_KEY);
    }

    private void loadPromo() {
        try {
            // Load promo.
            String promoStr = AppPreferences.instance().getString(PROMO_DATA_KEY, "");
            if (promoStr != null && !promoStr.isEmpty()) {
                JSONObject jsonObject = new JSONObject(promoStr);
                // opt returns null for a missing key, so an absent key leaves that field at its
                // default.
                if (jsonObject.opt(PROMO_BODY_KEY) != null) {
                    promoBody= jsonObject.getString(PROMO_BODY_KEY);
                }
                if (jsonObject.opt(PROMO_APPLIED_KEY) != null){
                    applied = jsonObject.getBoolean(PROMO_APPLIED_KEY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void persistPromo() {
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json drops a key that is put with a null value, so a null body is not stored and
            // loadPromo leaves promoBody null.
            jsonObject.put(PROMO_BODY_KEY, promoBody);
            jsonObject.put(PROMO_APPLIED_KEY, applied);
            String promoStr = jsonObject.toString();
            AppPreferences.instance().putString(PROMO_DATA_KEY, promoStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
