/*
 * Keeps the app's server-delivered preference JSON in static state and turns it into in-memory
 * fields, persisted key-value entries and calls into other managers. A payload enters through
 * onUpdateSuccess, either from restorePriceTable, which reads a saved or bundled copy and passes
 * it as not reliable, or from a caller holding a fetched result. The update and requestUpdate
 * methods ask RequestMerger for the "preferences" section. applyPreferences parses the payload
 * section by section and then moves the preferenceStatus LiveData forward. Getters read back the
 * parsed static fields or the persisted entries, with hard-coded defaults for keys never written.
 * Background colors, patterns, themes and the menu list are also stored in a separate
 * "DevelopPreference" store and reloaded lazily when the static copy is null.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.freeprints.shippingaddress.ShippingAddressManager;
import com.freeprints.shippingaddress.data.ShippingDataMapper;
import com.freeprints.shippingaddress.entity.ShippingEntity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.GsonHelper;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper;
import com.zalrolix.MyDealsManager;
import com.zalrolix.fplib.AppContext;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.SimpleImageLoadingListener;
import com.zalrolix.repository.PreferenceRepository;
import com.zalrolix.screens.mydeals.upsell.holidaycard.data.HolidayCardUpdater;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.ColorPatternThemeHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.RequestMerger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption;
import com.zalrolix.wrenda.workflow.pages.account.ThirdPartConfig;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeResourceManager;
import com.zalrolix.wrendafr.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperPreference {

    /**
     * JSON keys read from the payload by applyPreferences. shippingEstimate fills shippingDays,
     * blockZips fills _blockZipsList, blockAddress fills _blockAddressList, and addressLimits
     * fills addressLimits.
     */
    private static String _shippingEstimateKey = "shippingEstimate", _blockZipsKey = "blockZips", _blockAddressKey = "blockAddress", _addressLimitsKey = "addressLimits", _zipKey = "zip", _addr1Key = "addr1", _addr2Key = "addr2", _addr3Key = "addr3", _addr4Key = "addr4", _cityKey = "city";
    /**
     * Required key: applyPreferences reads it with getString, which throws when it is absent. That
     * jumps to the root catch and skips every later section, including the status update and the
     * cache save.
     */
    private static String _minimalVersionKey = "MinimalVersion";
    /**
     * Payload key for the list handed to ShippingAddressManager as known-from entities. The string
     * must match the payload's spelling exactly.
     */
    private static String _radialReferralsKey = "radialReferals";
    private static String _showPtLinkInDrawerKey = "show_ptlink_in_drawer";
    private static String _showGiftLinkInDrawerKey = "show_giftlink_in_drawer";
    /**
     * Keys of the in-app message object. The timestamp key also names the persisted entry that
     * remembers the newest message timestamp already shown.
     */
    private static String _inAppMsgKey = "inAppMsg", _titleKey = "title", _messageKey = "message", _timestampKey = "timestamp", _cancelButtonKey = "cancelButton", _buttonsKey = "buttons", _nameKey = "name", _urlKey = "url", _blockKey = "block";

    /**
     * Each of these names is used twice: as a key in the payload, and as the AppPreferences key
     * under which applyPreferences copies that value. The getters further down read the copies
     * back.
     */
    public static String epdShippingKey, nonHolidayKey, showFcLinkInDrawerKey, showFpLinkInDrawerKey,
            showInkLinkInDrawerKey, showPtLinkInMyOrderKey, showFpLinkInMyOrderKey,
            showFcLinkInMyOrderKey, showInkLinkInMyOrderKey, showGiftLinkInMyOrderKey,
            ptLinkKey, fcLinkKey, fpLinkKey, inkLinkKey, giftLinkKey, ptLinkMyOrderKey, fpLinkMyOrderKey,
            fcLinkMyOrderKey, inkLinkMyOrderKey, giftLinkMyOrderKey, getPtMyOrderKey, getFpMyOrderKey,
            getFcMyOrderKey, getInkMyOrderKey, getGiftMyOrderKey;

    static {
        epdShippingKey = "epdShipping";
        nonHolidayKey = "non_holiday";
        showFcLinkInDrawerKey = "show_fclink_in_drawer";
        showFpLinkInDrawerKey = "show_fplink_in_drawer";
        showInkLinkInDrawerKey = "show_inklink_in_drawer";
        showPtLinkInMyOrderKey = "show_ptlink_in_my_order";
        showFpLinkInMyOrderKey = "show_fplink_in_my_order";
        showFcLinkInMyOrderKey = "show_fclink_in_my_order";
        showInkLinkInMyOrderKey = "show_inklink_in_my_order";
        showGiftLinkInMyOrderKey = "show_giftlink_in_my_order";
        ptLinkKey = "ptlink";
        fcLinkKey = "fclink";
        fpLinkKey = "fplink";
        inkLinkKey = "inklink";
        giftLinkKey = "giftlink";
        ptLinkMyOrderKey = "ptlink_my_order";
        fpLinkMyOrderKey = "fplink_my_order";
        fcLinkMyOrderKey = "fclink_my_order";
        inkLinkMyOrderKey = "inklink_my_order";
        giftLinkMyOrderKey = "giftlink_my_order";
        getPtMyOrderKey = "get_pt_my_order";
        getFpMyOrderKey = "get_fp_my_order";
        getFcMyOrderKey = "get_fc_my_order";
        getInkMyOrderKey = "get_ink_my_order";
        getGiftMyOrderKey = "get_gift_my_order";
    }

    /**
     * Holds full copies of the preference JSON under the keys built by cacheKeyForVersion. It is
     * created when the class loads, so PurpleRainApp.getLastInstance() must already return the
     * application before anything touches this class.
     */
    private static SharedPreferences sharedPrefs = PurpleRainApp.getLastInstance().getSharedPreferences("saved_preferences", Context.MODE_PRIVATE);

    /**
     * Each flag name is both a payload key and the AppPreferences key that stores the value
     * applied from it.
     */
    private static final String CLIENT_FIREBASE_DISABLE = "client_firebase_disable";
    private static final String CLIENT_APPSFLYER_DISABLE                = "client_appsflyer_disable";
    private static final String CLIENT_APPSFLYER_S2S_DISABLE            = "client_appsflyer_s2s_disable";

    /**
     * Payload key for the channel string stored by setKlarnaChannel. _braintreeValue holds the
     * same "bt" literal that getKlarnaChannel returns when nothing is stored.
     */
    static private String _klarnaChannelKey = "bc_or_bt_klarna_switch", _braintreeValue = "bt";
    public static String preloadKey = "preload", productsKey = "products";
    private static String _paymentMethodsKey = "paymentMethods";

    public static String luhnTestKey = "cc_luhn_test_enabled", showRateDaysKey = "show_rate_days", writeSmartyStreetsLogKey = "write_smartystreets_log", checkSmartyStreetsApiKey = "check_smartystreets_api", smartyStreetsFreeformKey = "smartystreets_freeform_enable", disableSmartyStreetsKey = "debug_disable_smartystreets", fontListKey = "font_list";
    public static String statesKey = "states", isFridaySaleBannerKey = "is_friday_sale_mydeals_banner", fridaySaleBannerKey = "friday_sale_mydeals_banner";
    /**
     * Starts at 4 and is replaced only when the payload has passwordRequirementMin. optInt yields
     * 0 for a value that cannot be read as a number.
     */
    public static int passwordMinLength = 4;
    /** How many of the password rules a new password must match; replaced by minPasswordRulesMatched. */
    public static int minPasswordRulesMatched = 0;

    private static float _defaultScale = 1.0F;

    private static JSONObject preferenceCache = null;
    /**
     * The last payload passed to applyPreferences, assigned before any parsing. getPriceTable
     * reads from it, so it stays null until the first apply.
     */
    private static JSONObject preferences = null;
    /**
     * In-memory copy of backcover_preference. getBackCoverPreference uses it first and falls back
     * to the persisted string.
     */
    private static JSONObject backCoverPreference = null;
    /**
     * In seconds or other unit unknown; the default is 300 and is replaced only when
     * live_chat_session_timeout is present.
     */
    public static int liveChatSessionTimeout = 300;

    /**
     * getShippingDay maps each constant to one number from a "min-max" string in shippingDays. A
     * Min constant takes the part before the dash and a Max constant takes the part after it.
     */
    public enum ShippingDay {
        FBYShippingDayStdMin,
        FBYShippingDayStdMax,
        FBYShippingDayExpMin,
        FBYShippingDayExpMax,
        FBYShippingDayElvStdMin,
        FBYShippingDayElvStdMax,
        FBYShippingDayElvExpMin,
        FBYShippingDayElvExpMax,
        FBYShippingDayElvExtraDay,
        FBYShippingDayOvnMin,
        FBYShippingDayOvnMax,
        FBYShippingDayElvOvnMin,
        FBYShippingDayElvOvnMax;
    }

    public enum AddressField{
        FieldAddr1,
        FieldAddr2,
        FieldAddr3,
        FieldAddr4,
        FieldCity,
        FieldZip
    }

    public static String stdShippingKey = "stdShipping";
    /**
     * SHA-256 of the developer settings password. None is shipped, so the developer settings stay
     * closed.
     */
    public static String shippingOption = "";
    public static String lastPriceCardVersionKey;

    /**
     * Raw strings from the shippingEstimate object, for example "std" -> "3-5". A new map replaces
     * this one on every apply that reaches that step.
     */
    static HashMap<String, String> shippingDays;
    /**
     * Values are parsed with Integer.decode, so "0x20" and "040" both become 32, because a leading
     * zero is read as octal.
     */
    static HashMap<String, Integer> addressLimits;
    /**
     * Set to a fresh empty map near the end of applyPreferences. isReady checks only that this is
     * non-null, so it turns true once an apply gets that far and the Price tables are ready.
     */
    static HashMap<String, SortedMap<Integer, Float>> priceTables;

    /**
     * Rebuilt from blockZips on each apply that gets past shippingEstimate.
     */
    private static ArrayList<String> _blockZipsList;
    /**
     * Lower-cased method names. They are replaced only when the payload contains paymentMethods,
     * and stay null before that.
     */
    private static ArrayList<String> paymentMethods;
    /**
     * Replaced only when blockAddress is an array in the payload; otherwise the previous list
     * stays.
     */
    private static ArrayList<JSONObject> _blockAddressList;

    private static JSONArray radialReferrals;
    private static JSONObject countryList;
    /**
     * Set from invite_link_rule on every apply, so it is null when the key is absent.
     * getInviteAndEarnRule then falls back to the locale URL.
     */
    private static JSONObject inviteLinkRule = null;
    public static JSONArray _photoSources = null;
    /**
     * These four objects come from wrendaSpecific.background_info. Null means not loaded yet: each
     * lookup method then tries to rebuild its object from the DevelopPreference store before
     * giving up.
     */
    private static JSONObject patterns = null;
    private static JSONObject colors = null;
    private static JSONObject themes = null;
    private static JSONObject menuList = null;

    static String[] defaultCoverTextColors = {"#ffffff", "#000000", "#0c2f59", "#a30234", "#faf6db", "#c4b69d", "a8c1c1", "7a7a7a"};
    /**
     * Only row 0 is read, by getDefaultCaptionColors, as the fallback caption palette.
     */
    static String[][] colorPalettes = {{"#000000", "#7a7a7a", "#c4b69d", "#a8c1c1", "#0c2f59", "#a30234"},
            {"#ffffff", "#faf6db", "#7a7a7a", "#c4b69d", "#a8c1c1", "#a30234"},
            {"#ffffff", "#faf6db", "#7a7a7a", "#c4b69d", "#a8c1c1"},
            {"#ffffff", "#faf6db", "#c4b69d", "#a8c1c1", "#000000"},
            {"#000000", "#7a7a7a", "#a8c1c1", "#0c2f59", "#a30234"},
            {"#ffffff", "#faf6db", "#000000", "#7a7a7a", "#0c2f59", "#a30234"},
            {"#ffffff", "#faf6db", "#000000", "#0c2f59", "#a30234"},
            {"#ffffff", "#faf6db", "#000000", "#c4b69d", "#0c2f59", "#a30234"}};

    /**
     * The fields below are filled by applyPreferences and returned as they are by the getters.
     * They are null or false until an apply sets them.
     */
    private static JSONArray cancelReasons;
    private static JSONArray passwordRequirement;
    private static String passwordRequirementErrMsg;
    private static String hardCoverUpgradeOnly10;
    private static String hardCoverUpgrade10Off;
    private static String orderAov;
    private static boolean craftyClicksSwitch;
    private static boolean sendToFriendSwitch;
    private static boolean sweepStakesSwitch;
    private static String sweepStakesTermsUrl;
    private static boolean conductPolicySwitch;
    private static String conductPolicyUrl;

    public static String getHardCoverUpgrade_Only10() {
        return hardCoverUpgradeOnly10;
    }

    public static String getHardCoverUpgrade_10Off() {
        return hardCoverUpgrade10Off;
    }

    /**
     * Set from list_cancel_reason with optJSONArray, so it becomes null on any apply whose payload
     * lacks that key.
     */
    public static JSONArray getCancelReasons() {
        return cancelReasons;
    }

    public static String getPasswordRequirementErrMsg() {
        return passwordRequirementErrMsg;
    }

    /**
     * Replaced only when the payload has passwordRequirement; otherwise the earlier array stays.
     */
    public static JSONArray getPasswordRequirement() {
        return passwordRequirement;
    }

    public static String getOrderAov() {
        return orderAov;
    }

    public static boolean isSendToFriendSwitchOpen() {
        return sendToFriendSwitch;
    }

    public static JSONArray getPhotoSources() {
        return _photoSources;
    }

    /**
     * Reads the copy saved by applyPreferences when photoSourceArray was non-empty. If nothing was
     * saved, the default string cannot be parsed as an array, so the error is logged and null is
     * returned.
     */
    public static JSONArray getCachedPhotoSources() {
        String sources = AppPreferences.instance().getString("cached_photo_sources", "");
        try {
            return new JSONArray(sources);
        }catch (Exception e){
            PhotobookLogger.error(e.toString());
            return null;
        }
    }

    public static boolean iskSweepStakeSwitchOn() {
        return sweepStakesSwitch;
    }

    public static String getSweepStakeTermsUrl() {
        return sweepStakesTermsUrl;
    }

    public static boolean isConductPolicyOn() {
        return conductPolicySwitch;
    }

    public static String getConductPolicyUrl() {
        return conductPolicyUrl;
    }

    /**
     * Returns null before the first apply, and also when PriceTableEntry.getPriceTable throws for
     * this name; the exception is only printed.
     */
    public static PriceTableEntry getPriceTable(String name)
    {
        PriceTableEntry entry = null;
        if (preferences != null)
        {
            try {
                entry = PriceTableEntry.getPriceTable(name, preferences);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entry;
    }

    /**
     * Reads the stored flag, pushes it into MyDealsManager as a side effect and returns the same
     * value. Every call resyncs the manager with the persisted state.
     */
    public static boolean displayMyDealsSalesBanner(){
        MyDealsManager.getInstance().setShowSalesBanner(AppPreferences.instance().getBoolean(isFridaySaleBannerKey, false));
        return AppPreferences.instance().getBoolean(isFridaySaleBannerKey, false);
    }

    /**
     * Like displayMyDealsSalesBanner: stores the banner text in MyDealsManager, then returns it,
     * with "" when none was saved.
     */
    public static String getMyDealsSalesBanner() {
        MyDealsManager.getInstance().setSalesBanner(AppPreferences.instance().getString(fridaySaleBannerKey, ""));
        return AppPreferences.instance().getString(fridaySaleBannerKey, "");
    }

    /**
     * Concurrency-style counts with defaults 2 (local) and 10 (server). applyPreferences
     * overwrites them when the payload carries LocalUploadNum or ServerUploadNum.
     */
    public static int getLocalUploadNumber(){
        return AppPreferences.instance().getInt("LocalUploadNum", 2);
    }

    public static int getServerUploadNumber(){
        return AppPreferences.instance().getInt("ServerUploadNum", 10);
    }

    public static void setLocalUploadNumber(int localNum){
        AppPreferences.instance().putInt("LocalUploadNum", localNum);
    }

    public static void setServerUploadNumber(int serverNum){
        AppPreferences.instance().putInt("ServerUploadNum", serverNum);
    }

    public static boolean getTogglePromoCode() {
        return AppPreferences.instance().getBoolean("toggle_promo_code", false);
    }

    /**
     * Only the value 1 stores true; 0, 2 or -1 all store false.
     */
    public static void setTogglePromoCode(int promoFlag) {
        AppPreferences.instance().putBoolean("toggle_promo_code", promoFlag == 1);
    }

    public static boolean getPCUTogglePromoCode() {
        return AppPreferences.instance().getBoolean("pcu_toggle_promo_code", false);
    }

    public static void setPCUTogglePromoCode(int promoFlag) {
        AppPreferences.instance().putBoolean("pcu_toggle_promo_code", promoFlag == 1);
    }

    /**
     * Requests only the "preferences" section with no JSON callback. The two false flags are
     * passed to RequestMerger unchanged.
     */
    public static void update(DoneCallback doneCallback) {
        List<String> sections = new ArrayList<>();
        sections.add("preferences");

        RequestMerger.getInstance().request(false, false, sections, null, doneCallback);
    }

    /**
     * Runs on a background thread. It prefers the cached copy for the current country, language
     * and version, and falls back to a bundled asset with the same name. The copy is applied as
     * not reliable and only when isReady is false, so a payload already applied is left in place.
     */
    public static void restorePriceTable() {
        PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
            @Override
            public void run() {

                InputStream in = null;
                try {
                    String text = sharedPrefs.getString(currentCacheKey(), null);
                    // The asset file name equals the cache key. For example, country code "US",
                    // language "en" and version 3 give "developer_preference.json.US.en.3".
                    if (TextUtils.isEmpty(text))
                    {
                        in = PurpleRainApp.getLastInstance().getResources().getAssets().open(currentCacheKey());
                        text = IOUtils.toString(in);
                    }

                    if (!TextUtils.isEmpty(text))
                    {
                        JSONObject json = new JSONObject(text);
                        if (!isReady()){
                            onUpdateSuccess(json, null, false);
                        }
                    }

                    // Drop caches saved for older preference versions
                    int newP = PurpleRainApp.getLastInstance().getResources().getInteger(R.integer.preference_version);
                    // With version 3, the loop removes the keys for versions 2 and 1 from both
                    // stores; with version 1 it removes nothing. Only keys for the current country
                    // and language are cleared.
                    if (newP > 1){
                        for (int i = newP -1; i > 0; i--){
                            AppPreferences.instance().remove(cacheKeyForVersion(i));
                            sharedPrefs.edit().remove(cacheKeyForVersion(i)).apply();
                        }
                    }

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                finally {
                    // Closes the asset stream, which is opened only when the saved copy was empty.
                    if (in != null)
                    {
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        });

    }

    private static String currentCacheKey() {
        int newP = PurpleRainApp.getLastInstance().getResources().getInteger(R.integer.preference_version);
        return cacheKeyForVersion(newP);
    }

    /**
     * Locale.US keeps the %d version in ASCII digits whatever the device locale is.
     */
    private static String cacheKeyForVersion(int version) {
        return String.format(Locale.US, "developer_preference.json.%s.%s.%d", CountryManager.sharedManager().getCountry().getCode(), CountryManager.sharedManager().getLanguage(), version);
    }

    /**
     * Applies the payload first. Then, unless non_holiday is true, it starts the holiday card
     * update and template download with a self-removing observer. The callback runs last, so
     * callers see the applied state. The reliable flag is false for cached or bundled copies and
     * decides whether the payload is saved as the next cache.
     */
    public static void onUpdateSuccess(JSONObject preferenceJson, DoneCallback c, boolean reliable) {

        applyPreferences(preferenceJson, reliable);

        boolean isNonHoliday = PageViewUtils.optBoolean(preferenceJson, DeveloperPreference.nonHolidayKey, false);
        if(!isNonHoliday) {
            // When isNonHoliday is FALSE, we will get holiday template from the server and we will
            // add an observer to cache the template images once the update is completed.
            HolidayCardUpdater.update();

            // A new observer is added on each call that takes this branch. A cached apply followed
            // by a server apply therefore registers two observers, and each removes itself after
            // its first success.
            MDHolidayCardTemplateManager.getInstance().addObserver(new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
                @Override
                public void LayoutTemplateSucceeded() {
                    // Captures the observer, because inside the Thread subclass "this" refers to
                    // the thread.
                    final MDHolidayCardTemplateManager.IHolidayCardTemplateObserver  self1 = this;
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            // Cache all images with URL
                            MDHolidayCardTemplateManager.getInstance().cacheAllTemplateImage();
                            // Remove this observer.
                            MDHolidayCardTemplateManager.getInstance().removeObserver(self1);
                        }
                    }.start();
                }

                @Override
                public void LayoutTemplateFailed(String errorMsg) {
                    // Failure only logs. The observer stays registered, so a later success still
                    // caches the images and removes it.
                    Logger.d("zzzzz","StartActivity--->LayoutTemplateFailed, TemplateFailed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            });

            // Download the resources from the server when the flag is false.
            MDHolidayCardTemplateManager.getInstance().updateFromServer();
        }

        if (c != null)
            c.onDone();
    }

    /**
     * Ignores the JSON and leaves all previously applied state untouched; it only signals
     * completion.
     */
    public static void onUpdateFailed(JSONObject preferenceJson, DoneCallback c) {
        if (c != null)
            c.onDone();
    }

    /**
     * Picks "invite_earn" when isInvite is true and "reward" when it is false. It falls back to
     * inviteRuleUrl when the rule object is missing, the key is missing, or getString throws.
     */
    public static String getInviteAndEarnRule(boolean isInvite){
        if (inviteLinkRule == null)
            return inviteRuleUrl();

        if (isInvite && inviteLinkRule.has("invite_earn")){
            try {
                return inviteLinkRule.getString("invite_earn");
            } catch (JSONException e) {
                e.printStackTrace();
                return inviteRuleUrl();
            }
        }
        else if (!isInvite && inviteLinkRule.has("reward")){
            try {
                return inviteLinkRule.getString("reward");
            } catch (JSONException e) {
                e.printStackTrace();
                return inviteRuleUrl();
            }
        }
        return inviteRuleUrl();
    }

    /**
     * The locale checks run in order and the first match wins. When no check matches, the result
     * is an empty string.
     */
    private static String inviteRuleUrl(){
        if (AppStrings.isDE()){
            return "https://invite.example/de/share";
        } else if (AppStrings.isES()){
            return "https://invite.example/es/share";
        } else if (AppStrings.isFR()){
            return "https://invite.example/fr/share";
        } else if (AppStrings.isIE()){
            return "https://invite.example/ie/share";
        } else if (AppStrings.isIT()){
            return "https://invite.example/it/share";
        } else if (AppStrings.isNL()){
            return "https://invite.example/nl/share";
        } else if (AppStrings.isPL()){
            return "https://invite.example/pl/share";
        } else if (AppStrings.isBE()){
            // The BE locale branches again on language; any language other than the two checked
            // gets the plain BE path.
            if (AppStrings.isLaunguageNL()){
                return "https://invite.example/pl/share";
            } else if (AppStrings.isLaunguageFR()){
                return "https://invite.example/be-fr/share";
            } else {
                return "https://invite.example/be/share";
            }

        } else if (AppStrings.isUK()){
            return "https://invite.example/uk/share";
        } else if (AppStrings.isUS()){
            return "https://invite.example/us/share";
        } else if (AppStrings.isAT()){
            return "https://invite.example/at/share";
        }
        return "";
    }

    /**
     * Same request as update, but it also hands a JsonCallback to RequestMerger for the raw
     * response.
     */
    public static void requestUpdate(WrendaApiClient.JsonCallback callback, DoneCallback doneCallback){
        List<String> sections = new ArrayList<>();
        sections.add("preferences");

        RequestMerger.getInstance().request(false, false, sections, callback, doneCallback);
    }

    /**
     * Parses every section in a fixed order inside one try. A throw from a required key
     * (MinimalVersion, shippingEstimate, blockZips, or wrendaSpecific when present) skips
     * everything after it, including updatePreferenceStatus and the cache save. A null payload
     * returns before any state changes.
     */
    private static void applyPreferences(JSONObject preferenceJson, boolean reliable) {
        if (preferenceJson == null) {
            return;
        }
        // Saved to the repository and kept in preferences before any parsing, so both hold this
        // payload even if a later step throws.
        PreferenceRepository.getInstance().savePreferences(preferenceJson);
        DeveloperPreference.preferences = preferenceJson;
        Logger.i("DeveloperPreference", preferenceJson.toString());
        try {

            // These four fields are reset on every apply; the foil switches default to true when
            // their key is absent.
            liveChatEnabled = PageViewUtils.optBoolean(preferenceJson, "switch_enable_livechat", false);
            foilCover8x11On = PageViewUtils.optBoolean(preferenceJson, "switch_8x11_foil_cover", true);
            foilCover12x12On = PageViewUtils.optBoolean(preferenceJson, "switch_12x12_foil_cover", true);
            foilCover6x6On = PageViewUtils.optBoolean(preferenceJson, "switch_6x6_foil_cover", true);

            // Each banner key is stored as a string when present and removed when absent, so a
            // banner dropped from the payload stops showing.
            if (preferenceJson.has("banners_on_home")) {
                JSONObject homeBannerData = preferenceJson.optJSONObject("banners_on_home");
                AppPreferences.instance().putString("homeBanner", homeBannerData.toString());
            }else{
                AppPreferences.instance().remove("homeBanner");
            }

            if (preferenceJson.has("banners_on_order_page")) {
                JSONObject homeBannerData = preferenceJson.optJSONObject("banners_on_order_page");
                AppPreferences.instance().putString("banners_on_order_page", homeBannerData.toString());
            }else{
                AppPreferences.instance().remove("banners_on_order_page");
            }

            if (preferenceJson.has("banners_on_contact_page")) {
                JSONObject homeBannerData = preferenceJson.optJSONObject("banners_on_contact_page");
                AppPreferences.instance().putString("banners_on_contact_page", homeBannerData.toString());
            }else{
                AppPreferences.instance().remove("banners_on_contact_page");
            }

            // Broadcast only after all three banner entries are written or removed, so receivers
            // read the new values.
            Intent showBannerIntent = new Intent();
            showBannerIntent.setAction("showHomeBanner");
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(showBannerIntent);

            cancelReasons = preferenceJson.optJSONArray("list_cancel_reason");
            if (preferenceJson.has("passwordRequirement")) {
                passwordRequirement = preferenceJson.optJSONArray("passwordRequirement");
            }
            // Keeps the current value when the key is absent, because the current value is passed
            // as the default.
            minPasswordRulesMatched = preferenceJson.optInt("minPasswordRulesMatched", minPasswordRulesMatched);

            JSONObject sliders = preferenceJson.optJSONObject("sliders");
            // Welcome sliders are saved only from server data, never from the cached or bundled
            // copy. They may be null.
            if(reliable) {
                WelcomeResourceManager.INSTANCE.saveWelcomeJson(sliders);
            }

            ThirdPartConfig.Companion.parseConfig(preferenceJson);

            // Password Requirement Error
            if (preferenceJson.has("passwordRequirementErrMsg")) {
                passwordRequirementErrMsg = preferenceJson.optString("passwordRequirementErrMsg");
            }

            if (preferenceJson.has("passwordRequirementMin")) {
                passwordMinLength = preferenceJson.optInt("passwordRequirementMin");
            }


            // Runs only when all three keys exist. Each value is decrypted separately with k. A
            // crypto exception is sent to analytics and leaves that value null, and the plain-text
            // *_txt field is used instead. Only non-empty results are persisted, so an empty
            // result keeps whatever was stored before.
            if (preferenceJson.has("twapi") && preferenceJson.has("twsec") && preferenceJson.has("twkey")) {
                String ta = preferenceJson.optString("twapi");
                String ts = preferenceJson.optString("twsec");
                String k = preferenceJson.optString("twkey");
                String apiKey = null;
                try {
                    apiKey = HashUtils.AESDecrypt(ta, k);
                }
                catch (InvalidKeyException e) {
                    AnalyticsTracker.sendExceptionToFirebase("InvalidKeyException", true);
                    e.printStackTrace();
                }
                catch (IllegalBlockSizeException e) {
                    AnalyticsTracker.sendExceptionToFirebase("IllegalBlockSizeException", true);
                    e.printStackTrace();
                }
                catch (BadPaddingException e) {
                    AnalyticsTracker.sendExceptionToFirebase("BadPaddingException", true);
                    e.printStackTrace();
                }
                catch (InvalidAlgorithmParameterException e) {
                    AnalyticsTracker.sendExceptionToFirebase("InvalidAlgorithmParameterException", true);
                    e.printStackTrace();
                }
                catch (NoSuchPaddingException e) {
                    AnalyticsTracker.sendExceptionToFirebase("NoSuchPaddingException", true);
                    e.printStackTrace();
                }
                catch (NoSuchAlgorithmException e) {
                    AnalyticsTracker.sendExceptionToFirebase("NoSuchAlgorithmException", true);
                    e.printStackTrace();
                }

                String apiSecret = null;
                try {
                    apiSecret = HashUtils.AESDecrypt(ts, k);
                }
                catch (InvalidKeyException e) {
                    AnalyticsTracker.sendExceptionToFirebase("InvalidKeyException", true);
                    e.printStackTrace();
                }
                catch (IllegalBlockSizeException e) {
                    AnalyticsTracker.sendExceptionToFirebase("IllegalBlockSizeException", true);
                    e.printStackTrace();
                }
                catch (BadPaddingException e) {
                    AnalyticsTracker.sendExceptionToFirebase("BadPaddingException", true);
                    e.printStackTrace();
                }
                catch (InvalidAlgorithmParameterException e) {
                    AnalyticsTracker.sendExceptionToFirebase("InvalidAlgorithmParameterException", true);
                    e.printStackTrace();
                }
                catch (NoSuchPaddingException e) {
                    AnalyticsTracker.sendExceptionToFirebase("NoSuchPaddingException", true);
                    e.printStackTrace();
                }
                catch (NoSuchAlgorithmException e) {
                    AnalyticsTracker.sendExceptionToFirebase("NoSuchAlgorithmException", true);
                    e.printStackTrace();
                }

                // Fall back to the plain text values when decryption fails
                if(TextUtils.isEmpty(apiKey)){
                    apiKey = preferenceJson.optString("twapi_txt");
                }
                if(TextUtils.isEmpty(apiSecret)){
                    apiSecret = preferenceJson.optString("twsec_txt");
                }

                if(!TextUtils.isEmpty(apiKey)){
                    AppPreferences.instance().putString("twapi_txt", apiKey);
                }
                if(!TextUtils.isEmpty(apiSecret)){
                    AppPreferences.instance().putString("twsec_txt", apiSecret);
                }
            }
            // An absent key counts as false, which turns analytics collection back on.
            if(preferenceJson.has(CLIENT_FIREBASE_DISABLE)){
                setClientFirebaseDisable(PageViewUtils.optBoolean(preferenceJson, CLIENT_FIREBASE_DISABLE, false));
            }else{
                setClientFirebaseDisable(false);
            }

            // An absent key enables Amplitude tracking.
            if(preferenceJson.has("switch_amplitude")) {
                setAmpilitudeEnable(PageViewUtils.optBoolean(preferenceJson, "switch_amplitude", true));
            }else{
                setAmpilitudeEnable(true);
            }

            // An absent key stores false. Only a change from false to true anonymizes the user
            // (see setClientAppsFlyerDisable).
            if (preferenceJson.has(CLIENT_APPSFLYER_DISABLE)) {
                setClientAppsFlyerDisable(PageViewUtils.optBoolean(preferenceJson, CLIENT_APPSFLYER_DISABLE, false));
            } else {
                setClientAppsFlyerDisable(false);
            }

            // Written only when present; isClientAppsFlyerPurchaseEventEnable otherwise uses a
            // default of true.
            if(preferenceJson.has(CLIENT_APPSFLYER_S2S_DISABLE)){
                AppPreferences.instance().putBoolean(CLIENT_APPSFLYER_S2S_DISABLE, PageViewUtils.optBoolean(preferenceJson, CLIENT_APPSFLYER_S2S_DISABLE, true));
            }

            ShippingAddressManager.getInstance().setBusinessAddressAvailable(JsonHelper.optBoolean(preferenceJson, "ss_business_address", false));
            ShippingAddressManager.getInstance().setUsAutocompleteEnabled(PageViewUtils.optBoolean(preferenceJson, "usstreet_autocomplete_switch", true));

            if(preferenceJson.has("email_check_switch")){
                setToggleEmailCheck(PageViewUtils.optBoolean(preferenceJson, "email_check_switch", false));
            }else{
                setToggleEmailCheck(false);
            }

            // optInt yields 0 when the value is not a number.
            if (preferenceJson.has("live_chat_session_timeout")){
                liveChatSessionTimeout = preferenceJson.optInt("live_chat_session_timeout");
            }

            // Local empty map, published to the static priceTables field only near the end, just
            // before Price.initPriceTable.
            HashMap<String, SortedMap<Integer, Float>> priceTables = new HashMap<String, SortedMap<Integer, Float>>();

            AppVersionChecker.setSupportedMininumVersion(preferenceJson.getString(_minimalVersionKey));

            // These flags are written on every apply, with false for an absent key. After the
            // first apply, the getters' default of true for most links no longer applies.
            AppPreferences.instance().putBoolean(_showPtLinkInDrawerKey, PageViewUtils.optBoolean(preferenceJson, _showPtLinkInDrawerKey, false));
            AppPreferences.instance().putBoolean(showFpLinkInDrawerKey, PageViewUtils.optBoolean(preferenceJson, showFpLinkInDrawerKey, false));
            AppPreferences.instance().putBoolean(showFcLinkInDrawerKey, PageViewUtils.optBoolean(preferenceJson, showFcLinkInDrawerKey, false));
            AppPreferences.instance().putBoolean(showInkLinkInDrawerKey, PageViewUtils.optBoolean(preferenceJson, showInkLinkInDrawerKey, false));
            AppPreferences.instance().putBoolean(_showGiftLinkInDrawerKey, PageViewUtils.optBoolean(preferenceJson, _showGiftLinkInDrawerKey, false));

            AppPreferences.instance().putBoolean(showPtLinkInMyOrderKey, PageViewUtils.optBoolean(preferenceJson, showPtLinkInMyOrderKey, false));
            AppPreferences.instance().putBoolean(showFpLinkInMyOrderKey, PageViewUtils.optBoolean(preferenceJson, showFpLinkInMyOrderKey, false));
            AppPreferences.instance().putBoolean(showInkLinkInMyOrderKey, PageViewUtils.optBoolean(preferenceJson, showInkLinkInMyOrderKey, false));
            AppPreferences.instance().putBoolean(showFcLinkInMyOrderKey, PageViewUtils.optBoolean(preferenceJson, showFcLinkInMyOrderKey, false));
            AppPreferences.instance().putBoolean(showGiftLinkInMyOrderKey, PageViewUtils.optBoolean(preferenceJson, showGiftLinkInMyOrderKey, false));

            // Written only when present, so getLiveChatId keeps its resource default until the
            // payload supplies one.
            if(preferenceJson.has("live_chat_group_id")) {
                AppPreferences.instance().putString("live_chat_group_id", preferenceJson.optString("live_chat_group_id"));
            }

            // Each link is overwritten only with a non-empty value. The previous URL, or the
            // locale default in the getter, survives an empty or missing entry.
            if(preferenceJson.has(ptLinkKey) && !TextUtils.isEmpty(preferenceJson.optString(ptLinkKey))) {
                AppPreferences.instance().putString(ptLinkKey, preferenceJson.optString(ptLinkKey));
            }
            if(preferenceJson.has(fcLinkKey) && !TextUtils.isEmpty(preferenceJson.optString(fcLinkKey))) {
                AppPreferences.instance().putString(fcLinkKey, preferenceJson.optString(fcLinkKey));
            }
            if(preferenceJson.has(fpLinkKey) && !TextUtils.isEmpty(preferenceJson.optString(fpLinkKey))) {
                AppPreferences.instance().putString(fpLinkKey, preferenceJson.optString(fpLinkKey));
            }
            if(preferenceJson.has(inkLinkKey) && !TextUtils.isEmpty(preferenceJson.optString(inkLinkKey))) {
                AppPreferences.instance().putString(inkLinkKey, preferenceJson.optString(inkLinkKey));
            }
            if(preferenceJson.has(giftLinkKey) && !TextUtils.isEmpty(preferenceJson.optString(giftLinkKey))) {
                AppPreferences.instance().putString(giftLinkKey, preferenceJson.optString(giftLinkKey));
            }
            if(preferenceJson.has(ptLinkMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(ptLinkMyOrderKey))) {
                AppPreferences.instance().putString(ptLinkMyOrderKey, preferenceJson.optString(ptLinkMyOrderKey));
            }

            if(preferenceJson.has(fpLinkMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(fpLinkMyOrderKey))) {
                AppPreferences.instance().putString(fpLinkMyOrderKey, preferenceJson.optString(fpLinkMyOrderKey));
            }

            if(preferenceJson.has(inkLinkMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(inkLinkMyOrderKey))) {
                AppPreferences.instance().putString(inkLinkMyOrderKey, preferenceJson.optString(inkLinkMyOrderKey));
            }

            if(preferenceJson.has(giftLinkMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(giftLinkMyOrderKey))) {
                AppPreferences.instance().putString(giftLinkMyOrderKey, preferenceJson.optString(giftLinkMyOrderKey));
            }

            if(preferenceJson.has(fcLinkMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(fcLinkMyOrderKey))) {
                AppPreferences.instance().putString(fcLinkMyOrderKey, preferenceJson.optString(fcLinkMyOrderKey));
            }

            if(preferenceJson.has(getPtMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(getPtMyOrderKey))) {
                AppPreferences.instance().putString(getPtMyOrderKey, preferenceJson.optString(getPtMyOrderKey));
            }

            if(preferenceJson.has(getFpMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(getFpMyOrderKey))) {
                AppPreferences.instance().putString(getFpMyOrderKey, preferenceJson.optString(getFpMyOrderKey));
            }

            if(preferenceJson.has(getFcMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(getFcMyOrderKey))) {
                AppPreferences.instance().putString(getFcMyOrderKey, preferenceJson.optString(getFcMyOrderKey));
            }

            if(preferenceJson.has(getInkMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(getInkMyOrderKey))) {
                AppPreferences.instance().putString(getInkMyOrderKey, preferenceJson.optString(getInkMyOrderKey));
            }

            if(preferenceJson.has(getGiftMyOrderKey) && !TextUtils.isEmpty(preferenceJson.optString(getGiftMyOrderKey))) {
                AppPreferences.instance().putString(getGiftMyOrderKey, preferenceJson.optString(getGiftMyOrderKey));
            }

            // getInt throws on a value that cannot be read as a number, which sends control to the
            // root catch.
            if (preferenceJson.has("LocalUploadNum")){
                setLocalUploadNumber(preferenceJson.getInt("LocalUploadNum"));
            }

            if (preferenceJson.has("ServerUploadNum")){
                setServerUploadNumber(preferenceJson.getInt("ServerUploadNum"));
            }

            // toggle_promo_code keeps its stored value when absent. pcu_toggle_promo_code, just
            // below, is reset to false when absent.
            if (preferenceJson.has("toggle_promo_code")){
                setTogglePromoCode(preferenceJson.optInt("toggle_promo_code", 0));
            }

            if (preferenceJson.has("pcu_toggle_promo_code")){
                setPCUTogglePromoCode(preferenceJson.optInt("pcu_toggle_promo_code", 0));
            }else{
                setPCUTogglePromoCode(0);
            }

            // An absent key turns the flag off.
            if (preferenceJson.has("switch_3ds")){
                set3DSEnabled(PageViewUtils.optBoolean(preferenceJson, "switch_3ds", false));
            }else{
                set3DSEnabled(false);
            }

            // getJSONObject throws if the value is not an object, and the rest of the apply is
            // then skipped.
            if (preferenceJson.has("wrendaSpecific")) {
                JSONObject wrendaSpecific = preferenceJson.getJSONObject("wrendaSpecific");
                // All four fields are replaced, with null when a sub-key is absent. Only non-null
                // ones are persisted, so the store keeps older copies that the lazy getters may
                // reload later.
                if( null != wrendaSpecific.optJSONObject("background_info") ){
                    JSONObject bg_info_json = wrendaSpecific.optJSONObject("background_info");
                    colors = bg_info_json.optJSONObject("colors");
                    patterns = bg_info_json.optJSONObject("patterns");
                    themes = bg_info_json.optJSONObject("themes");
                    menuList = bg_info_json.optJSONObject("menu_list");

                    if(colors != null){
                        saveDevelopPref("photoBookBgColors", colors.toString());
                    }

                    if(patterns != null){
                        saveDevelopPref("photoBookBgPatterns", patterns.toString());
                    }

                    if(themes != null){
                        saveDevelopPref("photoBookBgThemes", themes.toString());
                    }

                    if(menuList != null){
                        saveDevelopPref("photoBookBgMenuList", menuList.toString());
                    }

                    // Called after the fields are replaced, so the helper sees the new background
                    // data.
                    ColorPatternThemeHelper.preloadImages();
                }

                // Written only when present; getExpressShippingOption reads false otherwise.
                if (wrendaSpecific.has("hideExpressShipping")) {
                    setHideExpressShipping(wrendaSpecific.optBoolean("hideExpressShipping"));
                }

                if (wrendaSpecific.has("backcover_preference")) {
                    saveBackCoverPreference(wrendaSpecific.optJSONObject("backcover_preference"));
                }

                if (wrendaSpecific.has("coverTextColors")) {
                    saveCoverTextColors(wrendaSpecific.getJSONArray("coverTextColors"));
                }

                // Each limit is stored only when present. The getters fall back to their own
                // defaults, such as 160 pages or 20 minimum pages.
                if (wrendaSpecific.has("maxPages")){
                    int maxPage = wrendaSpecific.getInt("maxPages");
                    AppPreferences.instance().putInt("maxPages", maxPage);
                }

                if (wrendaSpecific.has("maxPagesSquare")){
                    int maxPage = wrendaSpecific.getInt("maxPagesSquare");
                    AppPreferences.instance().putInt("maxPagesSquare", maxPage);
                }

                if (wrendaSpecific.has("minPages")){
                    int minPage = wrendaSpecific.getInt("minPages");
                    AppPreferences.instance().putInt("minPages", minPage);
                }

                if(wrendaSpecific.has("maxPhotos")){
                    int maxPhotos = wrendaSpecific.getInt("maxPhotos");
                    AppPreferences.instance().putInt("maxPhotos", maxPhotos);
                }
                if(wrendaSpecific.has("ppiLocal")){
                    int localPPI = wrendaSpecific.getInt("ppiLocal");
                    AppPreferences.instance().putInt("ppiLocal", localPPI);
                }
                if(wrendaSpecific.has("ppiOnline")){
                    int onlinePPI = wrendaSpecific.getInt("ppiOnline");
                    AppPreferences.instance().putInt("ppiOnline", onlinePPI);
                }

                // Without bookDimensions, both variants (true and false) of the latest dimensions
                // are refreshed from DimensionHelper instead.
                if (wrendaSpecific.has("bookDimensions")){
                    DimensionHelper.getInstance().load(wrendaSpecific.optJSONObject("bookDimensions"));
                }else{
                    DimensionHelper.getInstance().getLatestDimension(true);
                    DimensionHelper.getInstance().getLatestDimension(false);
                }
            }

            // Required. getJSONObject throws when it is missing. An empty object makes names()
            // return null, which throws at length() and also lands in the root catch.
            JSONObject shippingDaysJson = preferenceJson.getJSONObject(_shippingEstimateKey);
            shippingDays = new HashMap<String, String>();
            JSONArray shippingNames = shippingDaysJson.names();
            for (int i = 0; i < shippingNames.length(); ++i) {
                String key = (String)shippingNames.get(i);
                String dayString = shippingDaysJson.getString(key);
                shippingDays.put(key, dayString);
            }

            // The map is replaced only for a non-empty object. A bad entry is reported as section
            // "1" and skipped, and the rest are kept. Any other failure is reported as "2", and
            // applying continues in both cases.
            if (preferenceJson.has(_addressLimitsKey)) {
                try {
                    JSONObject addressLimitsJson = preferenceJson.getJSONObject(_addressLimitsKey);
                    if (addressLimitsJson != null && addressLimitsJson.length() > 0) {
                        addressLimits = new HashMap<String, Integer>();

                        JSONArray limitNames = addressLimitsJson.names();
                        for (int i = 0; i < limitNames.length(); ++i) {
                            try {
                                String key = (String) limitNames.get(i);
                                Integer limitInt = Integer.decode(addressLimitsJson.getString(key));
                                addressLimits.put(key, limitInt);
                            } catch (Exception e) {
                                e.printStackTrace();
                                reportError(e,"1");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reportError(e, "2");
                }
            }

            // Required; getJSONArray throws when the key is missing or is not an array.
            JSONArray blockZipsJson = preferenceJson.getJSONArray(_blockZipsKey);

            _blockZipsList = new ArrayList<String>();
            for (int i = 0; i < blockZipsJson.length(); ++i) {
                String blockedZip = blockZipsJson.getString(i);
                _blockZipsList.add(blockedZip);
            }

            // The parsed object goes to ShippingAddressManager. If anything throws, the manager is
            // given null instead.
            if( preferenceJson.has("country_list") ) {
                try {
                    countryList = preferenceJson.optJSONObject("country_list");
                    ShippingAddressManager.getInstance().setCountryList(DeveloperPreference.countryList);
                } catch (Exception e) {
                    ShippingAddressManager.getInstance().setCountryList(null);
                }
            }

            JSONArray blockAddressJson = preferenceJson.optJSONArray(_blockAddressKey);
            if (blockAddressJson != null) {
                _blockAddressList = new ArrayList<>();

                for (int i = 0; i < blockAddressJson.length(); ++i) {
                    JSONObject blockedAddress = blockAddressJson.getJSONObject(i);
                    _blockAddressList.add(blockedAddress);
                }
            }

            // Entries are lower-cased, so "CARD" is stored as "card". A non-array value leaves an
            // empty list, because the loop condition checks for null.
            if (preferenceJson.has(_paymentMethodsKey)) {
                JSONArray paymentMethodsArray = preferenceJson.optJSONArray(_paymentMethodsKey);
                paymentMethods = new ArrayList<String>();
                for ( int i = 0; paymentMethodsArray != null && i < paymentMethodsArray.length(); i++){
                    String methods = paymentMethodsArray.getString(i).toLowerCase();
                    paymentMethods.add(methods);
                }
            }

            if (preferenceJson.has(_klarnaChannelKey)) {
                setKlarnaChannel(preferenceJson.getString(_klarnaChannelKey));
            }

            // Has its own catch, so a bad products object does not stop the remaining sections.
            if (preferenceJson.has(productsKey)) {
                try {
                    JSONObject json = preferenceJson.getJSONObject(productsKey);
                    UpsellConfig.getInstance().loadItems(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (preferenceJson.has("pb_autocomplete_on")) {
                preferenceJson.optInt("pb_autocomplete_on");
            }

            if(preferenceJson.has(luhnTestKey)){
                AppPreferences.instance().putBoolean(luhnTestKey, PageViewUtils.optBoolean(preferenceJson, luhnTestKey, false));
            }

            // Stored only when present; a value that is not a number stores 14.
            if(preferenceJson.has(showRateDaysKey)){
                AppPreferences.instance().putInt(showRateDaysKey, preferenceJson.optInt(showRateDaysKey, 14));
            }

            // The text is stored, then getMyDealsSalesBanner pushes it into MyDealsManager.
            if(preferenceJson.has(fridaySaleBannerKey)){
                AppPreferences.instance().putString(fridaySaleBannerKey, preferenceJson.optString(fridaySaleBannerKey));
                getMyDealsSalesBanner();
            }

            // Written on every apply with false when absent, and then pushed into MyDealsManager.
            AppPreferences.instance().putBoolean(isFridaySaleBannerKey, PageViewUtils.optBoolean(preferenceJson, isFridaySaleBannerKey, false));
            displayMyDealsSalesBanner();

            if(preferenceJson.has("address_validation_action")){
                ShippingAddressManager.getInstance().setAddressValidationAction(preferenceJson.optJSONObject("address_validation_action"));
            }

            // Both flags are written every time and default to true when absent.
            AppPreferences.instance().putBoolean(writeSmartyStreetsLogKey, PageViewUtils.optBoolean(preferenceJson, writeSmartyStreetsLogKey, true));
            AppPreferences.instance().putBoolean(checkSmartyStreetsApiKey, PageViewUtils.optBoolean(preferenceJson, checkSmartyStreetsApiKey, true));

            if (preferenceJson.has("address_validation_dpv")) {
                ShippingAddressManager.getInstance().setAddressValidationDpv(preferenceJson.optJSONObject("address_validation_dpv"));
            }

            // "choice" names which sibling object to use. With
            // {"choice":"b","b":{"only":"x","off":"y"}}, the fields become "x" and "y". Nothing
            // changes when the named object is missing.
            if (preferenceJson.has("hardcover_upgrade_icons")) {
                try {
                    JSONObject choices = preferenceJson.optJSONObject("hardcover_upgrade_icons");

                    String choice;
                    if (choices.has("choice") && !TextUtils.isEmpty(choice = choices.optString("choice")) && choices.has(choice)) {
                        JSONObject selected = choices.optJSONObject(choice);
                        if (selected != null) {
                            hardCoverUpgradeOnly10 = selected.optString("only");
                            hardCoverUpgrade10Off = selected.optString("off");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The assignment happens inside the condition, so the URL field is updated even when
            // it is empty. preloadImage then loads it at most once per process.
            if (!TextUtils.isEmpty(foilBurstPngUrl = preferenceJson.optString("foilburstpng"))){
                // Preload the foil burst png file.
                preloadImage(foilBurstPngUrl);
            }

            // Publishes the map and then builds the Price tables. isReady depends on both.
            DeveloperPreference.priceTables = priceTables;
            Price.initPriceTable(preferenceJson);

            // Only server data that leaves everything ready marks the tables as from the server
            // and triggers the sale refresh broadcast.
            if(reliable && isReady()){
                notifySaleRefresh();
            }

            if(preferenceJson.has(_radialReferralsKey)){
                radialReferrals = preferenceJson.getJSONArray(_radialReferralsKey);
                List<ShippingEntity> entities = ShippingDataMapper.getKnownFromListByJson(radialReferrals);
                ShippingAddressManager.getInstance().setKnownFromList(entities);
            }

            // Any failure in this block, such as a timestamp that is not a number or a missing
            // buttons array, is reported as section "5" and does not stop later sections.
            if(preferenceJson.has(_inAppMsgKey)){
                try {
                    JSONObject inAppJson = preferenceJson.getJSONObject(_inAppMsgKey);

                    // "0" makes the first message with any positive timestamp count as new.
                    String lastTime = AppPreferences.instance().getString(_timestampKey, "0");
                    String currentTime = inAppJson.getString(_timestampKey);
                    boolean blocking = inAppJson.has(_blockKey) && inAppJson.getBoolean(_blockKey);

                    // Show the message only when it is newer than the last one shown, or when it blocks the app
                    if( Long.parseLong(currentTime) > Long.parseLong(lastTime) || blocking) {

                        // Recorded before the dialog is built, so a non-blocking message is not
                        // offered again even if showing it fails.
                        AppPreferences.instance().putString(_timestampKey, currentTime);

                        JSONArray buttonsArray = inAppJson.getJSONArray(_buttonsKey);
                        // One extra slot holds the cancel label at the end. The matching urls slot
                        // stays null. For example, two buttons give arrays of length 3.
                        String[] buttonNames = new String[buttonsArray.length() + 1];
                        final String[] urls = new String[buttonsArray.length() + 1];

                        for(int i = 0; i < buttonsArray.length(); ++i){
                            buttonNames[i] = buttonsArray.getJSONObject(i).getString(_nameKey);
                            urls[i] = buttonsArray.getJSONObject(i).getString(_urlKey);
                        }
                        buttonNames[buttonsArray.length()] = inAppJson.getString(_cancelButtonKey);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(FBYActivity.getContext());
                        builder.setCancelable(false);
                        // Up to two buttons plus cancel fit the standard dialog buttons. With two
                        // buttons, the first is positive, the second neutral and cancel negative;
                        // three or more buttons switch to a list.
                        if(buttonNames.length <= 3) {
                            builder.setTitle(inAppJson.getString(_titleKey));
                            builder.setMessage(inAppJson.getString(_messageKey));

                            // The cancel label gets the negative button together with the blocking
                            // flag. Each other button gets its own URL.
                            builder.setNegativeButton(buttonNames[buttonNames.length - 1], new UrlExitClickListener(blocking));
                            if(buttonNames.length >= 2) {
                                builder.setPositiveButton(buttonNames[0], new UrlExitClickListener(urls[0]));
                            }

                            if(buttonNames.length == 3){
                                builder.setNeutralButton(buttonNames[1], new UrlExitClickListener(urls[1]));
                            }

                        }else{
                            builder.setMessage(inAppJson.getString(_messageKey));
                            final boolean exitOnClick = blocking;

                            // In list mode, a tap opens the URL at the same index. The last entry
                            // has no URL, so tapping it only checks whether to exit.
                            builder.setItems(buttonNames, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        if(urls[which] != null){
                                            Intent openURL = new Intent(Intent.ACTION_VIEW);
                                            openURL.setData(Uri.parse(urls[which]));
                                            try {
                                                FBYActivity.getContext().startActivity(openURL);
                                            }
                                            catch(Exception e){
                                                e.printStackTrace();
                                                reportError(e, "3");
                                            }
                                        }

                                        // Tapping the cancel entry of a blocking message ends the
                                        // process.
                                        if(which == (urls.length - 1)){
                                            if(exitOnClick) {
                                                System.exit(0);
                                            }
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                        reportError(e, "4");
                                    }
                                }
                            });
                        }

                        // The dialog is built here but shown on the UI thread, since
                        // applyPreferences may run on a background thread.
                        PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                builder.create().show();
                            }
                        });
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    reportError(e, "5");
                }
            }

            // An empty array is still kept in _photoSources, but only a non-empty one is cached
            // and pushed to AppContext.
            if(preferenceJson.has("photoSourceArray")){
                DeveloperPreference._photoSources = preferenceJson.optJSONArray("photoSourceArray");
                if (DeveloperPreference._photoSources != null && _photoSources.length() >= 1){
                    AppPreferences.instance().putString("cached_photo_sources", DeveloperPreference._photoSources.toString());
                    AppContext.getInstance().setPhotoSources(DeveloperPreference._photoSources);
                }
            }

            if(preferenceJson.has(statesKey)){
                ShippingAddressManager.getInstance().setStates(preferenceJson.getJSONObject(statesKey));
            }

            if(preferenceJson.has(fontListKey)){
                FontManager.getInstance().updateFonts(preferenceJson.optJSONArray(fontListKey));
            }

            // An absent key turns the switch off.
            if(preferenceJson.has("switch_crafty_clicks")){
                craftyClicksSwitch = PageViewUtils.optBoolean(preferenceJson, "switch_crafty_clicks", false);
            }else{
                craftyClicksSwitch = false;
            }

            // optString gives "" when the key is absent.
            orderAov = preferenceJson.optString("order_aov");
            sendToFriendSwitch = JsonHelper.optBoolean(preferenceJson, "send_to_friend_switch", false);

            // The sweepstakes and conduct-policy fields change only when their keys are present;
            // otherwise earlier values stay.
            if(preferenceJson.has("sweepstakes_tou_switch")) {
                sweepStakesSwitch = PageViewUtils.optBoolean(preferenceJson, "sweepstakes_tou_switch", false);
            }

            if(preferenceJson.has("sweepstakes_tou_url")) {
                sweepStakesTermsUrl = preferenceJson.getString("sweepstakes_tou_url");
            }

            if(preferenceJson.has("conduct_policy_switch")) {
                conductPolicySwitch = PageViewUtils.optBoolean(preferenceJson, "conduct_policy_switch", false);
            }

            if(preferenceJson.has("conduct_policy_url")) {
                conductPolicyUrl = preferenceJson.getString("conduct_policy_url");
            }

            inviteLinkRule = preferenceJson.optJSONObject("invite_link_rule");

            if (preferenceJson.has("correctional_facility_page")) {
                ShippingAddressManager.getInstance().setCorrectionalFacilityPage(preferenceJson.optJSONObject("correctional_facility_page"));
            }

            // Reached only when nothing above threw, so a payload that fails midway leaves the
            // status unchanged.
            updatePreferenceStatus(reliable);

            // Only server data becomes the cache that restorePriceTable reads on the next launch.
            if (reliable) {
                savePreferenceCache(preferenceJson);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            reportError(e, "root");
        }
    }

    private static void savePreferenceCache(JSONObject preferenceJson) {
        if (preferenceJson == null) {
            return;
        }

        // apply() writes asynchronously, under the key for the current country, language and
        // version.
        sharedPrefs.edit().putString(currentCacheKey(), preferenceJson.toString()).apply();
    }

    /**
     * Starts at NotReady and only ever moves forward (see updatePreferenceStatus).
     */
    private static final MutableLiveData<PreferenceStatus> preferenceStatus = new MutableLiveData<>(PreferenceStatus.NotReady);

    public static LiveData<PreferenceStatus> getPreferenceStatus() {
        return preferenceStatus;
    }

    /**
     * setValue must run on the main thread, so calls from other threads repost themselves there.
     * Once ServerReady is set it is never lowered. For example, a local apply gives LocalReady, a
     * server apply gives ServerReady, and a later local apply leaves ServerReady.
     */
    private static void updatePreferenceStatus(final boolean reliable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (PreferenceStatus.ServerReady != preferenceStatus.getValue()) {
                preferenceStatus.setValue(reliable ? PreferenceStatus.ServerReady : PreferenceStatus.LocalReady);
            }
        } else {
            PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePreferenceStatus(reliable);
                }
            });
        }
    }

    /**
     * Sends one analytics event labelled with the section tag, for example "update 3". The detail
     * text reads like "File.java | method | 123 | message". Nothing is sent for a null exception.
     */
    private static void reportError(Exception e, String section) {
        String format = null;
        if (e != null) {
            StackTraceElement stackTrace = e.getStackTrace()[0];
            if (stackTrace != null) {
                format = String.format("%s | %s | %s | %s", stackTrace.getFileName(), stackTrace.getMethodName(), stackTrace.getLineNumber(), e.getMessage());
            }
            else
                format = "";

            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "get preferences", "update " + section, format, 1L);
        }
    }

    /**
     * Set to true by notifySaleRefresh and never reset.
     */
    static private boolean priceTableFromServer = false;

    /**
     * Returns -1 when no estimate has been applied or when parsing fails. With std "3-5", StdMin
     * gives 3 and StdMax gives 5. A value without a dash such as "3" makes Max read past the
     * array; that is caught and returns -1.
     */
    public static int getShippingDay(ShippingDay shippingDay) {
        if (shippingDays == null) {
            return -1;
        }
        int x = -1;
        try {
            String std = shippingDays.get("std");
            String[] x_std = null;
            if(!TextUtils.isEmpty(std)) {
                x_std = std.split("-");
            }

            String exp = shippingDays.get("exp");
            String[] x_exp = null;
            if(!TextUtils.isEmpty(exp)) {
                x_exp = exp.split("-");
            }

            String elv_std = shippingDays.get("elv_std");
            String[] x_elv_std = null;
            // The elv ranges fall back to fixed pairs when their key is missing or empty: 5-10 and
            // 7-12.
            if (elv_std == null || elv_std.isEmpty())
                x_elv_std = new String[]{"5", "10"};
            else
                x_elv_std= elv_std.split("-");

            String elv_exp = shippingDays.get("elv_exp");
            String[] x_elv_exp = null;
            if (elv_exp == null || elv_exp.isEmpty())
                x_elv_exp = new String[]{"7", "12"};
            else
                x_elv_exp= elv_exp.split("-");

            // The extra-day count defaults to 7 when the key is absent.
            String elv_extra_days = "7";
            if(shippingDays.containsKey("elv_extra_days")) {
                elv_extra_days = shippingDays.get("elv_extra_days");
            }

            // ovn has no default. When it is missing, the Ovn cases throw, the catch runs, and -1
            // is returned.
            String[] x_ovn = null;
            if(shippingDays.containsKey("ovn")) {
                String ovn = shippingDays.get("ovn");
                x_ovn = ovn.split("-");
            }

            String[] x_elv_ovn = null;
            if(shippingDays.containsKey("elv_ovn")) {
                String elv_ovn = shippingDays.get("elv_ovn");
                x_elv_ovn = elv_ovn.split("-");
            }

            // elv_ovn falls back to 2-5.
            if(x_elv_ovn == null){
                x_elv_ovn = new String[]{"2", "5"};
            }

            switch (shippingDay) {
                case FBYShippingDayStdMin:
                    // std and exp have no defaults, so an empty value leaves x at -1 instead of
                    // throwing.
                    if (!TextUtils.isEmpty(std)) {
                        x = Integer.parseInt(x_std[0]);
                    }
                    break;

                case FBYShippingDayStdMax:
                    if (!TextUtils.isEmpty(std)) {
                        x = Integer.parseInt(x_std[1]);
                    }
                    break;

                case FBYShippingDayExpMin:
                    if (!TextUtils.isEmpty(exp)) {
                        x = Integer.parseInt(x_exp[0]);
                    }
                    break;

                case FBYShippingDayExpMax:
                    if (!TextUtils.isEmpty(exp)) {
                        x = Integer.parseInt(x_exp[1]);
                    }
                    break;

                case FBYShippingDayElvStdMin:
                    x = Integer.parseInt(x_elv_std[0]);
                    break;

                case FBYShippingDayElvStdMax:
                    x = Integer.parseInt(x_elv_std[1]);
                    break;

                case FBYShippingDayElvExpMin:
                    x = Integer.parseInt(x_elv_exp[0]);
                    break;

                case FBYShippingDayElvExpMax:
                    x = Integer.parseInt(x_elv_exp[1]);
                    break;

                case FBYShippingDayElvExtraDay:
                    x = Integer.parseInt(elv_extra_days);
                    break;

                case FBYShippingDayOvnMin:
                    x = Integer.valueOf(x_ovn[0]);
                    break;

                case FBYShippingDayOvnMax:
                    x = Integer.valueOf(x_ovn[1]);
                    break;

                case FBYShippingDayElvOvnMin:
                    x = Integer.valueOf(x_elv_ovn[0]);
                    break;

                case FBYShippingDayElvOvnMax:
                    x = Integer.valueOf(x_elv_ovn[1]);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }

    /**
     * True only after Price reports ready and an apply has published priceTables.
     */
    public static boolean isReady() {
        return (Price.isPriceReady() && priceTables != null);
    }

    /**
     * Square books default to 180 pages in the US and 150 elsewhere; other books default to 160
     * until the payload sets maxPages.
     */
    public static int pageMaxNum(boolean isSquare) {
        if (isSquare){
            return AppPreferences.instance().getInt("maxPagesSquare", AppStrings.isUS()?180:150);
        }
        return AppPreferences.instance().getInt("maxPages", 160);

    }

    /**
     * Adds one page for the cover, for example 160 becomes 161.
     */
    public static int pageMaxNumWithCover(boolean isSquare) {
        return pageMaxNum(isSquare) + 1;
    }

    public static int pageMinNum() {
        return AppPreferences.instance().getInt("minPages", 20);
    }

    private static String foilBurstPngUrl;

    public static ArrayList<String> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * The name is lower-cased before lookup. Pattern and theme lookups do not lower-case. Returns
     * null when the name has no entry.
     */
    public static ColorBackgroundOption getColorByName(String name) {
        ColorBackgroundOption option = null;

        if(!TextUtils.isEmpty(name)){
            name = name.toLowerCase();
        }

        // The reload is tried only when the field is null. If the store is empty too, the field
        // stays null and the next call tries again.
        if( null == DeveloperPreference.colors ) {
            try {
                String colorString = loadDevelopPref("photoBookBgColors");
                if( !TextUtils.isEmpty(colorString) ) {
                    DeveloperPreference.colors = new JSONObject(colorString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if( null != DeveloperPreference.colors && null != DeveloperPreference.colors.optJSONObject(name)){
            option = new ColorBackgroundOption(DeveloperPreference.colors.optJSONObject(name));
        }

        return option;
    }

    /**
     * An empty name returns null at once. The lookup uses the name exactly as given.
     */
    public static PatternOption getPatternByName(String name) {
        if( TextUtils.isEmpty(name) ) return null;

        PatternOption option = null;
        if( null == DeveloperPreference.patterns ) {
            try {
                String patternString = loadDevelopPref("photoBookBgPatterns");
                if( !TextUtils.isEmpty(patternString) ) {
                    DeveloperPreference.patterns = new JSONObject(patternString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if( null != DeveloperPreference.patterns && null != DeveloperPreference.patterns.optJSONObject(name)) {
            option = new PatternOption(DeveloperPreference.patterns.optJSONObject(name));
        }
        return option;
    }

    /**
     * Same lazy reload as getPatternByName, without the empty-name check.
     */
    public static MenuBackground getThemeByName(String name) {
        MenuBackground theme = null;
        if( null == DeveloperPreference.themes ) {
            try {
                String themeString = loadDevelopPref("photoBookBgThemes");
                if( !TextUtils.isEmpty(themeString) ) {
                    DeveloperPreference.themes = new JSONObject(themeString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if( null != DeveloperPreference.themes && null != DeveloperPreference.themes.optJSONObject(name)) {
            theme = new MenuBackground(DeveloperPreference.themes.optJSONObject(name));
        }
        return theme;
    }

    /**
     * Builds colors first, then patterns, then themes. For a square book, each list uses its
     * "_square" variant when present. With isSquare true, colors_square ["red"] and patterns
     * ["dots"], colors come from colors_square and patterns from patterns. Names that do not
     * resolve are skipped.
     */
    public static MenuItem2[] getMenuList(boolean isSquare) {
        if( null == DeveloperPreference.menuList ) {
            try {
                String menuListString = loadDevelopPref("photoBookBgMenuList");
                if( !TextUtils.isEmpty(menuListString) ) {
                    DeveloperPreference.menuList = new JSONObject(menuListString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null only when no menu list exists anywhere. An existing but empty menu gives an empty
        // array.
        if( null == DeveloperPreference.menuList ) return null;

        final String square_key = "_square";
        final String colors_key = "colors";
        final String patterns_key = "patterns";
        final String themes_key = "themes";

        JSONArray colors;
        if(isSquare && DeveloperPreference.menuList.has(colors_key+square_key)){
            colors = DeveloperPreference.menuList.optJSONArray(colors_key+square_key);
        }else{
            colors = DeveloperPreference.menuList.optJSONArray(colors_key);
        }

        List<MenuItem2> mList = new ArrayList<>();
        if( null != colors && colors.length() > 0 ) {
            for (int i = 0; i < colors.length(); i++) {
                String colorName = colors.optString(i);
                if(!TextUtils.isEmpty(colorName)){
                    ColorBackgroundOption mi = getColorByName(colorName);
                    if(null != mi) {
                        mList.add(mi);
                    }
                }
            }
        }

        JSONArray patterns;
        if(isSquare && DeveloperPreference.menuList.has(patterns_key+square_key)){
            patterns = DeveloperPreference.menuList.optJSONArray(patterns_key+square_key);
        }else{
            patterns = DeveloperPreference.menuList.optJSONArray(patterns_key);
        }
        if( null != patterns && patterns.length() > 0 ) {
            for (int i = 0; i < patterns.length(); i++) {
                String patternName = patterns.optString(i);
                if(!TextUtils.isEmpty(patternName)){
                    PatternOption mi = getPatternByName(patternName);
                    if(null != mi) {
                        mList.add(mi);
                    }
                }
            }
        }

        JSONArray themes;
        if(isSquare && DeveloperPreference.menuList.has(themes_key+square_key)){
            themes = DeveloperPreference.menuList.optJSONArray(themes_key+square_key);
        }else{
            themes = DeveloperPreference.menuList.optJSONArray(themes_key);
        }
        if( null != themes && themes.length() > 0 ) {
            for (int i = 0; i < themes.length(); i++) {
                String themeName = themes.optString(i);
                if(!TextUtils.isEmpty(themeName)){
                    MenuBackground mi = getThemeByName(themeName);
                    if(null != mi) {
                        mList.add(mi);
                    }
                }
            }
        }

        MenuItem2[] mArray = new MenuItem2[mList.size()];
        mList.toArray(mArray);

        return mArray;
    }

    /**
     * Uses the separate "DevelopPreference" file. apply() writes asynchronously.
     */
    private static void saveDevelopPref(String key, String value){
        SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static String loadDevelopPref(String key){
        SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    private static final String PREF_COVER_TEXT_COLORS = "pref_coverTextColors";

    /**
     * Any entry that fails to parse discards the whole saved list and returns the default palette.
     * A saved "[]" is not empty text, so it returns an empty array instead of the defaults.
     */
    public static int[] getCaptionColorsForNoPngCover() {
        int [] colors = null;
        SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
        String json = prefs.getString(PREF_COVER_TEXT_COLORS, null);
        if(!TextUtils.isEmpty(json )) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                colors = new int[jsonArray.length()];
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    colors[i] = DisplayUtils.colorWithHexString(jsonArray.getString(i));
                }
                return colors;
            }catch (Exception ignored)
            {

            }
        }
        return getDefaultCaptionColors();
    }

    /**
     * Converts the six hex strings of palette row 0 into color ints.
     */
    public static int[] getDefaultCaptionColors()
    {
        String[] color_hex = colorPalettes[0];
        int [] colors = new int[color_hex.length];
        for(int i = 0; i < color_hex.length; i++)
        {
            colors[i] = DisplayUtils.colorWithHexString(color_hex[i]);
        }
        return colors;
    }

    /**
     * Writes synchronously with commit, unlike saveDevelopPref. A null array leaves the earlier
     * saved list in place.
     */
    private static void saveCoverTextColors(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_COVER_TEXT_COLORS, jsonArray.toString());
        editor.commit();
    }

    /**
     * A null object keeps the earlier memory and stored copies.
     */
    private static void saveBackCoverPreference(JSONObject backcoverPreference)
    {
        if(backcoverPreference == null)
            return;
        backCoverPreference = backcoverPreference;
        saveDevelopPref("backcover_preference", backcoverPreference.toString());
    }

    /**
     * Prefers the copy in memory, then the stored string. Gson returns null for a null string, and
     * any parse error is printed and also yields null.
     */
    public static BackCoverConfig getBackCoverPreference()
    {
        try {
            if(backCoverPreference == null)
            {
                return GsonHelper.getGsonInstance().fromJson(loadDevelopPref("backcover_preference"), BackCoverConfig.class);
            }
            else {

                return GsonHelper.getGsonInstance().fromJson(backCoverPreference.toString(), BackCoverConfig.class);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private static void setHideExpressShipping(boolean hide){
        AppPreferences.instance().putBoolean("hideExpressShipping", hide);
    }
    /**
     * Returns the stored hide flag, so true means express shipping should be hidden.
     */
    public static boolean getExpressShippingOption(){
        return AppPreferences.instance().getBoolean("hideExpressShipping", false);
    }

    /**
     * Two locally stored override flags turn the check off regardless of what the server sent.
     */
    public static boolean enableCreditCardLuhnCheck() {
        if(AppPreferences.instance().getBoolean("DisableCCLuhnTest", false)) return false;
        if(AppPreferences.instance().getBoolean("DisableBraintree", false)) return false;

        return AppPreferences.instance().getBoolean(luhnTestKey, false);
    }

    /**
     * These four helpers return null when the named color or pattern is unknown, and otherwise
     * delegate to the option object.
     */
    public static int[] getCatptionColors(String colorName) {
        ColorBackgroundOption mi = getColorByName(colorName);
        if( null != mi ) {
            return mi.getCaptionColors();
        }
        return null;
    }

    public static int[] getPatternCatptionColors(String patternName) {
        PatternOption mi = getPatternByName(patternName);
        if( null != mi ) {
            return mi.getCaptionColors();
        }
        return null;
    }

    public static String getRasterColorForBgColor(String colorName) {
        ColorBackgroundOption mi = getColorByName(colorName);
        if (mi != null) {
            return mi.getRasterColor();
        }

        return null;
    }

    public static String getRasterColorForBgPattern(String patternName) {
        PatternOption mi = getPatternByName(patternName);
        if (mi != null) {
            return mi.getRasterColor();
        }
        return null;
    }

    /**
     * PPI for photos uploaded from the device.
     */
    public static float narmailPhotoPPI()
    {
        // The stored value is an int, widened to float; the default is 300.
        return AppPreferences.instance().getInt("ppiLocal", 300);
    };

    /**
     * PPI for photos taken from online sources.
     */
    public static float onlinePhotoPPI()
    {
        // The stored value is an int, widened to float; the default is 180.
        return AppPreferences.instance().getInt("ppiOnline", 180);
    }

    /**
     * If the flag is true, show the FreePrints link in the drawer. Otherwise, not show.
     */
    public static boolean showFPLinkInDrawer() {
        // These drawer and My Orders defaults matter only before the first apply. After that,
        // applyPreferences always stores an explicit value, with false for an absent key.
        return AppPreferences.instance().getBoolean(showFpLinkInDrawerKey, true);
    }

    /**
     * If the flag is true, show the PhotoBook link in the drawer. Otherwise, not show.
     */
    public static boolean showPTLinkInDrawer() {
        return AppPreferences.instance().getBoolean(_showPtLinkInDrawerKey, true);
    }

    /**
     * If the flag is true, show the FreeCards link in the drawer. Otherwise, not show.
     */
    public static boolean showFCLinkInDrawer() {
        return AppPreferences.instance().getBoolean(showFcLinkInDrawerKey, true);
    }

    /**
     * If the flag is true, show the Gift link in the drawer. Otherwise, not show.
     */
    public static boolean showGiftLinkInDrawer() {
        // Unlike the other drawer links, this one defaults to false.
        return AppPreferences.instance().getBoolean(_showGiftLinkInDrawerKey, false);
    }

    /**
     * If the flag is true, show the PhotoBook link in My Orders. Otherwise, not show.
     */
    public static boolean showPTLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showPtLinkInMyOrderKey, true);
    }

    /**
     * If the flag is true, show the FreePrints link in My Orders. Otherwise, not show.
     */
    public static boolean showFPLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showFpLinkInMyOrderKey, true);
    }

    /**
     * If the flag is true, show the FreeCards link in My Orders. Otherwise, not show.
     */
    public static boolean showFCLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showFcLinkInMyOrderKey, true);
    }

    /**
     * Defaults to true until an apply stores the server value.
     */
    public static boolean showInkLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showInkLinkInMyOrderKey, true);
    }

    public static boolean showGiftLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showGiftLinkInMyOrderKey, true);
    }

    /**
     * URL for the Gift link in My Orders
     */
    public static String getGiftLinkInMyOrder() {
        // These URLs default to "" when the server never sent a non-empty value.
        return AppPreferences.instance().getString(giftLinkMyOrderKey, "");
    }

    /**
     * URL for PhotoBook link in My orders
     */
    public static String getPTLinkInMyOrder() {
        return AppPreferences.instance().getString(ptLinkMyOrderKey, "");
    }

    /**
     * URL for FreePrint link in my orders
     */
    public static String getFPLinkInMyOrder() {
        return AppPreferences.instance().getString(fpLinkMyOrderKey, "");
    }

    /**
     * URL for FreeCard link in My orders
     */
    public static String getFCLinkInMyOrder() {
        return AppPreferences.instance().getString(fcLinkMyOrderKey, "");
    }

    public static String getInkLinkInMyOrder() {
        return AppPreferences.instance().getString(inkLinkMyOrderKey, "");
    }

    // Get free print web link
    public static String getFPLink() {
        // Falls back to a locale-based default from AppStrings until the server sends a non-empty
        // link.
        return AppPreferences.instance().getString(fpLinkKey, AppStrings.getDefaultFPLinkClassifiedByLocale());
    }

    public static String getInkLink() {
        return AppPreferences.instance().getString(inkLinkKey, AppStrings.getDefaultINKLinkClassifiedByLocale());
    }

    public static String getFGLink() {
        return AppPreferences.instance().getString(giftLinkKey, AppStrings.getDefaultFGLinkClassifiedByLocale());
    }

    public static boolean showInkLinkInDrawer() {
        return AppPreferences.instance().getBoolean(showInkLinkInDrawerKey, true);
    }

    // Get Photo book web link
    public static String getPTLink() {
        return AppPreferences.instance().getString(ptLinkKey, AppStrings.getDefaultPTLinkClassifiedByLocale());
    }

    public static String getFCLink() {
        return AppPreferences.instance().getString(fcLinkKey, AppStrings.getDefaultFCLinkClassifiedByLocale());
    }

    /**
     * Set before the load starts, so later applies skip the preload even if that load fails.
     */
    static private boolean foilBurstLoaded = false;
    private static void preloadImage(final String url){
        if (TextUtils.isEmpty(url)){
            return;
        }

        if(foilBurstLoaded){
            return;
        }
        foilBurstLoaded = true;

        PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Each listener override only calls super; the call exists to get the image into
                // the loader's cache.
                ImageLoader.getInstance().loadImage(url, PurpleRainApp.getThumbnailDisplayOptions(false),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                super.onLoadingComplete(imageUri, view, bitmap);
                            }
                        });
            }
        });
    }

    /**
     * Set Amplitude enable or disable
     */
    public static void setAmpilitudeEnable(boolean enable){
        // Switches tracking at once and also persists the choice, which isAmplitudeEnable reads
        // with a default of true.
        AmplitudeTracker.setAmplitudeTrackOpen(enable);
        AppPreferences.instance().putBoolean("switch_amplitude", enable);
    }

    public static boolean isAmplitudeEnable() {
        return AppPreferences.instance().getBoolean("switch_amplitude", true);
    }

    /**
     * Check firebase analytics disable flag
     */
    public static boolean isClientFirebaseDisable(){
        return AppPreferences.instance().getBoolean(CLIENT_FIREBASE_DISABLE, false);
    }

    /**
     * Set firebase analytics disable flag.
     */
    public static void setClientFirebaseDisable(boolean disable) {
        // Collection is turned off only when changing from enabled to disabled, and turned on
        // whenever disable is false. For example, stored false with disable true turns it off;
        // stored true with disable true makes no call.
        if(!isClientFirebaseDisable() && disable){
            // Change from enable to disable, we need to disable firebase analytics collection.
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(false);
        }
        if(!disable){
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(true);
        }
        AppPreferences.instance().putBoolean(CLIENT_FIREBASE_DISABLE, disable);
    }

    public static boolean isClientAppsFlyerDisable() {
        return AppPreferences.instance().getBoolean(CLIENT_APPSFLYER_DISABLE, false);
    }

    /**
     * False whenever AppsFlyer is disabled; otherwise returns the stored s2s flag, which defaults
     * to true.
     */
    public static boolean isClientAppsFlyerPurchaseEventEnable(){
        if(isClientAppsFlyerDisable()) return false;
        return AppPreferences.instance().getBoolean(CLIENT_APPSFLYER_S2S_DISABLE, true);
    }

    /**
     * Only a change from enabled to disabled anonymizes the user. Passing false afterwards only
     * stores the flag.
     */
    public static void setClientAppsFlyerDisable(boolean disable) {
        if(!isClientAppsFlyerDisable() && disable){
            // Switching from enabled to disabled: anonymize the AppsFlyer user.
            if(AppsFlyerLib.getInstance() != null) {
                AppsFlyerLib.getInstance().anonymizeUser(disable);
            }
        }
        AppPreferences.instance().putBoolean(CLIENT_APPSFLYER_DISABLE, disable);
    }

    /**
     * Set disable smartystreets feature flag.
     */
    public static void setDisableSmartyStreetsFeature(boolean disable){
        AppPreferences.instance().putBoolean(disableSmartyStreetsKey, disable);
    }


    /**
     * Set Email Check enable or disable
     */
    public static void setToggleEmailCheck(boolean enable)
    {
        AppPreferences.instance().putBoolean("email_check_switch", enable);
    }

    public static boolean getToggleEmailCheck()
    {
        return AppPreferences.instance().getBoolean("email_check_switch", false);
    }

    /**
     * Returns the key persisted by applyPreferences, either decrypted or from the plain-text
     * field, or null before any such payload.
     */
    public static String getTwitterAappKey()
    {
        return AppPreferences.instance().getString("twapi_txt", null);
    }

    public static String getTwitterAppSecret()
    {
        return AppPreferences.instance().getString("twsec_txt", null);
    }

    /**
     * Falls back to the resource string until the payload supplies live_chat_group_id.
     */
    public static String getLiveChatId() {
        return AppPreferences.instance().getString("live_chat_group_id", AppStrings.getString(R.string.live_chat_group_id));
    }

    /**
     * Always false in the US, whatever the stored switch says.
     */
    public static boolean is3DSEnabled() {
        return !AppStrings.isUS() && AppPreferences.instance().getBoolean("switch_3ds", false);
    }

    /**
     * Set 3DSecure enable or disable
     */
    public static void set3DSEnabled(boolean enable)
    {
        AppPreferences.instance().putBoolean("switch_3ds", enable);
    }

    public static boolean isIsPriceTableGotFromServer() {
        return priceTableFromServer;
    }

    /**
     * Returns "bt" until a payload has supplied the channel.
     */
    public static String getKlarnaChannel() {
        return AppPreferences.instance().getString(_klarnaChannelKey, "bt");
    }

    public static void setKlarnaChannel(String channel) {
        AppPreferences.instance().putString(_klarnaChannelKey, channel);
    }

    /**
     * Marks the price tables as coming from the server, then broadcasts "action.refresh_8x11_sale"
     * to local receivers.
     */
    private static void notifySaleRefresh() {
        try {
            priceTableFromServer = true;

            Intent saleRefreshIntent = new Intent("action.refresh_8x11_sale");
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(saleRefreshIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True when the foil switch for the book's print type is off. Print types without a switch
     * always get false. For example, LargeHard with foilCover8x11On false returns true.
     */
    public static boolean notSupportFoil(PhotoBook.PrintType printType) {

        // Check if user access a 12x12 book, but foil flag is false
        if (printType == PhotoBook.PrintType.SquareLargeHard &&
                !foilCover12x12On){
            return true;
        }

        // Check if user access a 6x6 book, but foil flag is false
        if (printType == PhotoBook.PrintType.SquareSmallSoft &&
                !foilCover6x6On){
            return true;
        }

        // Check if user access a 8x11 book, but foil flag is false
        if (printType == PhotoBook.PrintType.LargeHard){
            return !foilCover8x11On;
        }

        return false;
    }

    /**
     * Moves from NotReady to LocalReady after a cached or bundled apply, and to ServerReady after
     * a server apply.
     */
    public enum PreferenceStatus {
        NotReady,
        LocalReady,
        ServerReady
    }


    /**
     * Reset at the start of each apply. These defaults apply only before the first apply or when a
     * payload lacks the keys.
     */
    public static boolean liveChatEnabled = false;
    public static boolean foilCover8x11On = true;
    public static boolean foilCover12x12On = true;
    public static boolean foilCover6x6On = true;
}
