/*
 * Chooses and stores the app's country and language, and resets per-country state when the country
 * changes. sharedManager builds one instance. Its constructor registers the supported countries
 * and, when at most one is supported and none is stored, saves the default. fetchRegionFromServer
 * fills an empty stored country from a server reply and falls back to applyDefaultCountry. The
 * getters and saveCountryAndLanguage share two AppPreferences keys. clearSessionData wipes cart,
 * book, promo, test and push state, restarts services, and re-inits the deals library for the
 * country now in effect.
 */
package com.zalrolix.wrenda;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.alnoro.wrenda.commonlibrary.tools.BaseCountryManager;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.wrenda.gcm.PushRegistrar;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.FPABTestFromPO;
import com.zalrolix.wrenda.helper.PushTokenHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.utilities.networking.FbUserIdHolder;
import com.zalrolix.wrenda.utilities.networking.NetworkManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;

import java.util.Locale;

import org.json.JSONObject;

public class CountryManager extends BaseCountryManager {

    private static final String TAG = "g";
    private static CountryManager instance;
    /**
     * Set true as soon as a reply with a region field arrives, before the region is matched. It is
     * therefore true even when the region is empty or unknown, and nothing here resets it.
     */
    public boolean regionReceived = false;

    private CountryManager() {
        // Register the supported countries with the country manager
        initialize(PurpleRainApp.getLastInstance(), "fr_flaNormal", BaseCountryManager.CountrySet.US_WITHOUT_SPANISH);

        // Init the current country after registering the supported countries
        if (getSupportedCountries().size() <= 1 && TextUtils.isEmpty(getCurrentCountry())) {
            // Reached only when at most one country is supported and nothing is stored yet. With
            // several countries the stored value stays empty, so fetchRegionFromServer can ask the
            // server. getDefaultCountry supplies both the code and the language of its locale.
            saveCountryAndLanguage(getDefaultCountry().getCode(), getDefaultCountry().getLocale().getLanguage());
            // Restore default price table
            DeveloperPreference.restorePriceTable();
        }
    }

    /**
     * Builds the single instance on the first call and returns the same one afterwards; the field
     * is assigned only after the constructor finishes.
     */
    public static CountryManager sharedManager() {
        if (instance == null) {
            instance = new CountryManager();
        }
        return instance;
    }

    @Override
    public void updateFirebaseCountry(String dot_string) {
        AnalyticsTracker.setFireBaseCountryProperty(dot_string, AppStrings.getLocaleString());
    }

    public void fetchRegionFromServer() {
        // Does nothing once a country is stored, so the server is asked only while no country has
        // been chosen.
        if (!TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            return;
        }
        NetworkManager.getsInstance().getCountryFromServer(new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A reply without a result field falls back to applyDefaultCountry, as an error
                // does. A reply with result but no region field changes nothing and skips the
                // deals re-init below.
                if (jsonObject.has("result")) {
                    if (jsonObject.has("region")) {
                        try {
                            String region = jsonObject.getString("region");
                            regionReceived = true;

                            // An empty region sets no country, yet the deals library is still
                            // re-inited below.
                            if (!TextUtils.isEmpty(region)) {
                                // Each listed region code, compared ignoring case, picks one
                                // country; any other non-empty code uses applyDefaultCountry.
                                if (region.equalsIgnoreCase("BPUS")) {
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_US, Locale.US);
                                } else if (region.equalsIgnoreCase("PBUK")) {
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_UK, Locale.UK);
                                } else if (region.equalsIgnoreCase("PBIE")) {
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_IE, AppStrings.LOCALE_IE);
                                } else if (region.equalsIgnoreCase("PBFR")) {
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_FR, Locale.FRANCE);
                                } else if (region.equalsIgnoreCase("PBIT")) {
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_IT, Locale.ITALY);
                                } else if (region.equalsIgnoreCase("PBNL")) {
                                    // For these countries the locale comes from Country.localeFor
                                    // applied to defaultLocale rather than from a fixed Locale
                                    // constant.
                                    Locale locale = BaseCountryManager.Country.COUNTRY_NL.localeFor(CountryManager.this.defaultLocale);
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_NL, locale);
                                } else if (region.equalsIgnoreCase("PBBE")) {
                                    Locale locale = BaseCountryManager.Country.COUNTRY_BE.localeFor(CountryManager.this.defaultLocale);
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_BE, locale);
                                } else if (region.equalsIgnoreCase("PBPL")) {
                                    Locale locale = BaseCountryManager.Country.COUNTRY_PL.localeFor(CountryManager.this.defaultLocale);
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_PL, locale);
                                } else if (region.equalsIgnoreCase("PBAT")) {
                                    Locale locale = BaseCountryManager.Country.COUNTRY_AT.localeFor(CountryManager.this.defaultLocale);
                                    CountryManager.this.setCountry(BaseCountryManager.Country.COUNTRY_AT, locale);
                                } else {
                                    applyDefaultCountry();
                                }
                            }
                            // Runs after the country branch, handing the deals library the country
                            // read from AppContext.
                            MyDealsManager.getInstance().init(PurpleRainApp.getLastInstance(), AppType.PhotoBooks, AppContext.getCountry()).setLibConfig(PurpleRainApp.getFPLibConfig());

                        } catch (Exception e) {
                            // A failure while reading or applying the region is only printed; no
                            // default country is applied in that case.
                            e.printStackTrace();
                        }
                    }
                } else {
                    applyDefaultCountry();
                }
            }

            @Override
            public void onError(JSONObject jsonObject) {
                // A failed request also falls back to the default country.
                applyDefaultCountry();
            }
        });
    }


    @Override
    public String getCurrentCountry() {
        // Returns an empty string until a country is saved; the constructor and
        // fetchRegionFromServer treat that as no country chosen.
        return AppPreferences.instance().getString("APP_CURRENT_COUNTRY", "");
    }

    @Override
    public String getCurrentLanguage() {
        return AppPreferences.instance().getString("APP_CURRENT_LANGUAGE", "");
    }

    @Override
    public void saveCountryAndLanguage(String country, String language) {
        // The values are taken from currentCountry and currentLocale. The keys must stay in step with
        // getCurrentCountry and getCurrentLanguage.
        AppPreferences.instance().putString("APP_CURRENT_COUNTRY", currentCountry.getCode());
        AppPreferences.instance().putString("APP_CURRENT_LANGUAGE", currentLocale.getLanguage());
        // The country picks the live server, so its address is handed on again; while the manager
        // is still being built (its first default country), the app's start hands it on itself.
        if (instance == this) {
            ServerConfig.applyToAppContext();
        }
    }

    /**
     * Resets per-user and per-country state. The first block runs only for a logout the user
     * started that is not a refresh; every later step runs on each call. run_on_ui_thread gates
     * only the country-changed broadcast.
     */
    @Override
    public void clearSessionData(boolean run_on_ui_thread, boolean logout_was_initiated_by_user, boolean is_refresh) {
        BaseStartActivity.pendingHomeFragment = true;
        if (logout_was_initiated_by_user && !is_refresh) {
            AccountManager.logoutByUser();

            PhotoBookManager.clearPhotoItemUploadStatus();

            //clear promo for user
            PromoOverlayManager.getInstance().clearPromo();

            DeepLinkController.sharedController().clearAll();
        }
        // Unlike clearPromo above, clearing the pending promo flag happens on every call.
        PromoOverlayManager.getInstance().setPromoPending(false);
        // Clean up the cart
        PBCart cart = PBCart.getInstance();
        cart.resetAfterOrder();

        // Clean up the Holiday Card data
        MDCardCacheManager.clearAllHolidayData();

        // Clean up the loaded books
        PhotoBookManager.getInstance().deleteLoadedBooks();

        PhotoBookManager.clearTemplates(false);
        // Stores the country and language now in effect for auto-login, then reports the same
        // country to Firebase.
        AccountManager.setAutoLoginCountry(AppStrings.getCountry(), getLanguage());
        AnalyticsTracker.setFireBaseCountryProperty(AppStrings.getCountry(), AppStrings.getLocaleString());
        // Reset AB testing results
        FPABTestFromPO.clearABValues();
        // For sku A/B test result
        FPABTestNormal.clearABValues();
        // Reset push token locally
        PushRegistrar.setRegisterID(null);

        FbUserIdHolder.shareInstance().setAppUserId(null);

        // Restore default price table
        DeveloperPreference.restorePriceTable();

        if (AppStrings.isDE() || AppStrings.isAT() || AppStrings.isNL() || AppStrings.isBE() || AppStrings.isPL()) {
            // For these countries the stored welcome resource JSON for the current locale is
            // blanked; each key is the locale string followed by a fixed suffix.
            AppPreferences.instance().putString(AppStrings.getLocaleString() + "current_welcome_resource_json", "");
            AppPreferences.instance().putString(AppStrings.getLocaleString() + "last_welcome_resource_json", "");
        }
        // The try lets a failure in restartServices be printed while the broadcast and deals
        // re-init below still run.
        try {
            restartServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listeners for ACTION_COUNTRY_CHANGED get this local broadcast only when run_on_ui_thread
        // is true.
        if (run_on_ui_thread) {
            Intent intent = new Intent();
            intent.setAction(ACTION_COUNTRY_CHANGED);
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
        }

        // Runs on every call, after all state is cleared, so the deals library is re-inited with
        // the country then held in AppContext.
        MyDealsManager.getInstance().init(PurpleRainApp.getLastInstance(), AppType.PhotoBooks, AppContext.getCountry()).setLibConfig(PurpleRainApp.getFPLibConfig());
    }

    @Override
    public void onInit() {

    }

    /**
     * Public, so it can run without clearing session data. clearSessionData calls it inside a try
     * that prints and swallows anything thrown here.
     */
    public void restartServices() {
        // Re-run the resume APIs, push registration and template update
        PurpleRainApp.invokeAPIsOnAppResume();
        PushTokenHelper.startRegistryFCM(PurpleRainApp.getLastInstance().getApplicationContext());
        LayoutTemplateManager.getInstance().checkForUpdates();
    }

}
