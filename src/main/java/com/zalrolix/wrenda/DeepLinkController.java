/*
 * Turns incoming deep links, from intents, raw URLs or attribution payloads merged into a URL,
 * into a persisted list of DeepLinkItem records, and answers questions about the current one: its
 * promo code, overlay, jump target, invite and UTM data. Each link passes through the same path:
 * urlGetParameters splits the query, parseDeepLink builds an item, and processDeepLinkParams ranks
 * the ad partner, filters Branch clicks by time and checks the overlay domain. It then replaces
 * the item list, reports tracking, and writes expiries and UTM data to AppPreferences. The
 * "current" item is the first one not marked applied. Most getters and navigateToDeepLink read it.
 * Preferences are the shared state between runs: the constructor reloads them, and save, the
 * setters and the clear methods write or remove them.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.LogUtil;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.utilities.networking.DeviceTrackingController;
import com.zalrolix.wrenda.utilities.networking.UserStatusManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrendafr.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeepLinkController {
    private static final String TAG = DeepLinkController.class.getSimpleName();
    /**
     * Created lazily by sharedController. The constructor is public, so other instances can exist,
     * and each one reloads the same preferences.
     */
    private static DeepLinkController sInstance = null;
    /**
     * Partners in ascending priority: a partner later in this list outranks one earlier.
     * isPartnerAllowed compares positions, so reordering or renaming entries changes which links
     * may overwrite attribution.
     */
    private static final List<String> AD_PARTNER_PRIORITY = Arrays.asList(new String[]{"empty", "Branch", "Branch_Facebook", "Appsflyer", "AppsFlyer_Facebook", "Facebook"});

    /**
     * Public static but not final. Only JUMP_MY_BOOKS, JUMP_SOCIAL_BOOK and JUMP_CONTACT_US are
     * produced by parseDeepLink and acted on by navigateToDeepLink.
     */
    public static int JUMP_NONE = 1;
    public static int JUMP_MY_BOOKS = 2;
    public static int JUMP_SOCIAL_BOOK = 3;
    public static int JUMP_CONTACT_US = 4;
    public static int JUMP_TYPE_5 = 5;
    public static int JUMP_TYPE_6 = 6;
    public static int JUMP_TYPE_7 = 7;
    public static int JUMP_TYPE_8 = 8;
    public static int JUMP_TYPE_9 = 9;
    public static int JUMP_TYPE_10 = 10;
    public static int JUMP_TYPE_11 = 11;
    public static int JUMP_TYPE_12 = 12;
    public static int JUMP_TYPE_13 = 13;

    /**
     * Tells processDeepLinkParams how to rank a link. OTHERS and PUSH fall through to the "empty"
     * partner, the lowest priority.
     */
    public static enum AttributionSource {
        BRANCH, FACEBOOK, OTHERS, PUSH, APPSFLYER
    }

    /**
     * In-memory referral. save writes it only when it is non-empty, and clearAll removes the
     * stored copy but leaves this field untouched.
     */
    public String referral = "", placeholder = "";
    /**
     * Mirrors the "last_branch_partner" preference. A Facebook value here disables the click-time
     * check for the next Branch link.
     */
    public String lastBranchPartner;
    /**
     * Newest item first. Initialised here, so it is non-null before the constructor calls
     * loadState.
     */
    protected List<DeepLinkItem> deepLinkItems = new ArrayList<DeepLinkItem>();

    /**
     * Read only by markPromoApplied to choose which items to mark. It is not the value
     * getPromoCode returns.
     */
    public String promoCode;
    public String inviteCode = "";
    public String inviteUrl = "";
    /**
     * Click time of the last accepted non-Facebook Branch link, as parsed from "+click_timestamp".
     * Older Branch clicks are rejected against it.
     */
    public Long lastBranchClickTimestamp = 0l;

    /**
     * These strings are the preference and JSON keys of already stored data. Changing any of them
     * leaves earlier saved values unread.
     */
    public static String PROMO_DATA_KEY = "kDeepLink_PromoCode_Data";
    public static String FULL_URL_KEY = "kDeepLink_Full_Url_String";
    public static String PROMO_TYPE_KEY = "kDeepLink_PromoCode_Type";
    public static String PROMO_BODY_KEY = "kDeepLink_PromoCode_Body";
    public static String PROMO_APPLIED_KEY = "kDeelLink_PromoCode_Applied";
    public static String REFERRAL_KEY = "kDeepLink_Referral";
    public static String OVERLAY_URL_KEY = "kDeelLink_Overlay_Url";
    public static String OVERRIDE_NEW_USER_KEY = "kDeelLink_OverrideNewUser";
    public static String USER_SOURCE_KEY = "kDeelLink_User_Source";
    public static String PROMO_URL_KEY = "kDeepLink_PromoCode_Url";
    public static String INVITE_CODE_KEY = "kDeelLink_Invite_Code";
    public static String INVITE_URL_KEY = "kDeelLink_Invite_URL";
    /**
     * Only read by isDeepLinkFlagSet. It starts false.
     */
    private static boolean sDeepLinkFlag = false;

    /**
     * Double-checked creation under the class lock, so concurrent first calls share one instance.
     * The constructor restores the persisted state.
     */
    public static DeepLinkController sharedController() {
        if (sInstance == null) {
            synchronized (DeepLinkController.class) {
                if (sInstance == null) {
                    sInstance = new DeepLinkController();
                }
            }
        }
        return sInstance;
    }

    public DeepLinkController() {
        loadState();
    }

    public static HashMap<String, String> urlGetParameters(String urlString) {
        HashMap<String, String> param = new HashMap<String, String>();
        if (TextUtils.isEmpty(urlString)) {
            return param;
        }
        String[] parts = urlString.split("\\?");

        String paramsPart = parts[parts.length - 1];
        String[] paramPairs = paramsPart.split("&");
        for (int k = 0; k < paramPairs.length; k++) {
            String[] paramNvs = paramPairs[k].split("=");
            // Pairs that do not split into exactly two parts are skipped, so "flag", "a=" and
            // "a=b=c" are all ignored.
            if (paramNvs.length == 2) {
                String key = paramNvs[0];
                String v = paramNvs[1];

                try {
                    // If decoding fails, the raw value is kept instead.
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A repeated key keeps its last value.
                param.put(key, v);
            }
        }
        return param;
    }

    /**
     * Refuses when getPromoCode already yields a non-empty, unexpired code, and logs both codes.
     * Otherwise the item list becomes just this unapplied promo item, which is then persisted. No
     * URL or expiry is set here, so an expiry already stored and passed makes getPromoCode return
     * "" for this code.
     */
    public boolean applyPromo(String promoCode) {
        if (this.hasActivePromo()) {
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Unapplied", ServerConfig.getInstallID() + ": exist deeplink " + this.getPromoCode() + "; PO deeplink " + promoCode,
                1L);
            return false;
        }
        DeepLinkItem item = new DeepLinkItem();
        item.promoCode = promoCode;
        item.applied = false;
        List<DeepLinkItem> newItems = new ArrayList<DeepLinkItem>();
        for (int i = 0; i < newItems.size(); i++) {
            DeepLinkItem old = newItems.get(i);
            if (old.promoCode.compareTo(promoCode) == 0) {
                // skip
                continue;
            } else {
                newItems.add(old);
            }
        }
        // Index 0 makes this the item getCurrentItem returns.
        newItems.add(0, item);
        deepLinkItems = newItems;
        save();
        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Applied", ServerConfig.getInstallID() + ": PO deeplink " + promoCode, 1L);
        return true;
    }

    public static String getCombineUrl(String urlString, JSONObject jsonObj) {
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(urlString)) {
            sb.append(urlString);
        }
        if (jsonObj != null && jsonObj.length() > 0) {
            Iterator it = jsonObj.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String v = jsonObj.optString(key);
                if (!TextUtils.isEmpty(v)) {
                    String encodeStr = v;
                    try {
                        encodeStr = URLEncoder.encode(v, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // These two keys carry a link target rather than a parameter, so they are left
                    // out of the query.
                    if (!key.equals("kDeepLinkUrl") && !key.equals("af_dp")) {
                        // The first parameter added opens the query with "?" unless the base URL
                        // already has one. Every later one uses "&".
                        if (sb.toString().contains("?")) {
                            sb.append(String.format("&%1$s=%2$s", key, encodeStr));
                        } else {
                            sb.append(String.format("?%1$s=%2$s", key, encodeStr));
                        }
                    }
                    try {
                        URLDecoder.decode(v, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        String newUrl = sb.toString();
        return newUrl;
    }

    /**
     * Used for attribution payloads: the JSON fields are merged into the URL first, so
     * parseDeepLink sees them as ordinary query parameters. Returns the merged URL, not the
     * processing result.
     */
    public String applyDeepLinkWithParams(String url, JSONObject params, AttributionSource src) {
        String newUrl = DeepLinkController.getCombineUrl(url, params);
        HashMap<String, String> map = urlGetParameters(newUrl);
        processDeepLinkParams(newUrl, map, src);
        return newUrl;
    }

    /**
     * Null or empty URLs stop here, before any parsing or preference writes.
     */
    public boolean handleUrl(String url, AttributionSource src) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        HashMap<String, String> map = urlGetParameters(url);
        return processDeepLinkParams(url, map, src);
    }

    /**
     * Accepted links replace the whole item list with one new item, so earlier items are
     * discarded. Before the item can be dropped, parseDeepLink may already have stored referral
     * and invite data. Rejection paths return early: partner rank, an older Branch click, or an
     * overlay on an unsupported domain. Preference writes made before the rejection stay in place.
     */
    protected boolean processDeepLinkParams(String url, HashMap<String, String> map, AttributionSource src) {
        if (map == null || map.size() == 0) {
            return false;
        }
        // Branch puts the partner in this parameter. It marks Facebook traffic arriving through
        // Branch.
        String deepLinkPartner = map.get("~advertising_partner_name");
        // Sources not mapped below keep "empty", position 0 in AD_PARTNER_PRIORITY, so they never
        // outrank a stored partner.
        String adPartner = "empty";
        List<DeepLinkItem> newItems = new ArrayList<DeepLinkItem>();
        // Returns null when no recognised key is present. In that case nothing below runs.
        DeepLinkItem item = parseDeepLink(url, map);
        if (item == null) {
            return false;  // when return false, we will not save this DeepLinkItem
        }

        if (AttributionSource.FACEBOOK == src) {
            adPartner = "Facebook";
        } else if (AttributionSource.BRANCH == src) {
            if ((!TextUtils.isEmpty(deepLinkPartner) && deepLinkPartner.equalsIgnoreCase("Facebook"))) {
                adPartner = "Branch_Facebook";
            } else {
                adPartner = "Branch";
            }
        } else if (AttributionSource.APPSFLYER == src) {
            String campaign = map.get("campaign");
            String mediaSource = map.get("media_source");
            // Either field containing "facebook" in any case is enough. For example, media_source
            // "Facebook Ads" yields "AppsFlyer_Facebook".
            if ((!TextUtils.isEmpty(campaign) && campaign.toLowerCase().contains("facebook")) || (!TextUtils.isEmpty(mediaSource) && mediaSource.toLowerCase().contains("facebook"))) {
                adPartner = "AppsFlyer_Facebook";
            } else {
                adPartner = "Appsflyer";
            }
        }
        // For example, with "Appsflyer" (index 3) stored as the last partner, a plain Branch link
        // (index 1) is dropped, while an OTHERS link (index 0) is kept but stripped.
        if (!isPartnerAllowed(adPartner)) {
            // ad partner with lower priority than the last one
            if (AttributionSource.BRANCH == src) {
                // branch deep link with lower partner should be dropped
                return false;
            } else {
                // other sources keep the item without overlay url and promo code
                item.overlayUrl = null;
                item.promoCode = null;
            }
        }
        if (AttributionSource.BRANCH == src) {
            // drop non-Facebook branch deep links clicked before the last one seen
            if (TextUtils.isEmpty(deepLinkPartner) || !deepLinkPartner.equalsIgnoreCase("Facebook")) {
                if (TextUtils.isEmpty(lastBranchPartner) || !lastBranchPartner.equalsIgnoreCase("Facebook")) {
                    // Only applies when neither this link nor the last Branch link came from
                    // Facebook, and only when the click time is present.
                    if (map.containsKey("+click_timestamp")) {
                        long clickTimestamp = 0;
                        try {
                            // An unparsable value stays 0. It is then rejected whenever a positive
                            // time is already stored.
                            clickTimestamp = Long.parseLong(map.get("+click_timestamp"));
                        } catch (NumberFormatException e) {
                        }
                        // For example, stored 1700 and incoming 1650 means the link is dropped; an
                        // equal or later time is accepted and stored.
                        if ((clickTimestamp < lastBranchClickTimestamp)) {
                            return false;
                        }
                        lastBranchClickTimestamp = clickTimestamp;
                        AppPreferences.instance().putLong("last_branch_click_timestamp", lastBranchClickTimestamp);

                    }
                }
            }
            // Recorded for every Branch link that reaches here, Facebook or not, including links
            // without a click time.
            lastBranchPartner = deepLinkPartner;
            AppPreferences.instance().putString("last_branch_partner", lastBranchPartner);
        }

        // Check overlay url
        if (!TextUtils.isEmpty(item.overlayUrl)) {
            // An unsupported overlay domain rejects the whole link, promo code included, and not
            // just the overlay.
            if (!AppStrings.isOverlayUrlValidDomain(item.overlayUrl)) {
                try {
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink not support!", "url=" + item.overlayUrl + ", " + ServerConfig.getInstallID(), 1l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            // Only update overlay_expiry if overlay_url is valid
            setOverlayExpiry(map);
            try {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink is coming!", "url=" + item.overlayUrl + ", " + ServerConfig.getInstallID(), 1l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // url is always copied from the incoming link, so isEmpty is false whenever that link is
        // non-empty.
        if (!item.isEmpty()) {
            newItems.add(0, item);
            deepLinkItems = newItems;

            // Reports the detected link and its source name in lower case, such as "branch". The
            // callbacks only log.
            DeviceTrackingController.getsInstance().trackDeeplinkDetected(url, src.name().toLowerCase(), new DeviceTrackingController.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.d("trackDeeplinkDetected", data == null ? "" : data.toString());
                }

                @Override
                public void onError(JSONObject err) {
                    LogUtil.d("trackDeeplinkDetected", err == null ? "" : err.toString());
                }
            });
            if (!TextUtils.isEmpty(url)) {
                String finalurl = url;
                if (!url.contains("promo=") && !TextUtils.isEmpty(item.promoCode)) {
                    if (url.contains("?")) {
                        finalurl = url + "&promo=" + item.promoCode;
                    } else {
                        finalurl = url + "?promo=" + item.promoCode;
                    }
                }
                // The open time is reported only for logged-in accounts.
                if (AccountManager.hasLogin()) {
                    DeviceTrackingController.getsInstance().trackDeeplinkOpenTime(finalurl, new DeviceTrackingController.ResponseCallback() {

                        @Override
                        public void onSuccess(JSONObject data) {
                            LogUtil.d("trackingDeeplinkOpentime-onSuccess", data != null ? data.toString() : "");
                        }

                        @Override
                        public void onError(JSONObject err) {
                            LogUtil.d("trackingDeeplinkOpentime-onFailed", err != null ? err.toString() : "");
                        }
                    });
                }
            }
            // Items are persisted first. Then every accepted link resets the promo expiry, even
            // one without a promo parameter.
            save();
            try {
                setPromoExpiry(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Uses the ranked partner computed above. A link rejected earlier never reaches this
            // point.
            saveUtmCampaign(url, adPartner);

            // Reads the item just stored, because it is unapplied and first in the list.
            if (!TextUtils.isEmpty(getUserSource())) {
                PurpleRainApp.deviceRegisterAndGetPromo();
            }
        }
        return false;
    }

    /**
     * Builds an item from the recognised keys, which are matched case-insensitively except for the
     * "utm" substring. HashMap iteration order is unspecified, but each key is distinct, so the
     * result does not depend on it. Referral and friend keys write through their setters at once.
     * Returns null unless at least one recognised key was seen.
     */
    protected DeepLinkItem parseDeepLink(String url, HashMap<String, String> map) {

        DeepLinkItem item = new DeepLinkItem();
        item.url = url;
        item.hasData = false;
        for (String key : map.keySet()) {
            if (key.compareToIgnoreCase("promo") == 0) {
                item.promoCode = map.get(key);
                item.applied = false;
                item.hasData = true;
            } else if (key.compareToIgnoreCase("referral") == 0) {
                setReferral(map.get(key));
                item.hasData = true;
            } else if (key.compareToIgnoreCase("overlay_url") == 0) {
                item.overlayUrl = map.get(key);
                item.hasData = true;
            } else if (key.compareToIgnoreCase("override_newuser") == 0) {
                // Only the exact value "1" enables it. Any other value sets it false.
                item.overrideNewUser = map.get(key).equals("1");
                item.hasData = true;
            } else if (key.compareToIgnoreCase("user_source") == 0) {
                item.userSource = map.get(key);
                item.hasData = true;
            } else if ((key.compareToIgnoreCase("jump") == 0) && (map.get(key).contains("my_books"))) {
                item.jumpType = JUMP_MY_BOOKS;
                // The second "|" segment becomes subjump. For "my_books|orders|[42]", subjump is
                // "orders". navigateToDeepLink reads the third segment from the stored URL itself.
                String[] a = map.get(key).split("\\|");
                if (a.length > 1) {
                    item.subjump = a[1];
                }
                item.hasData = true;
            } else if ((key.compareToIgnoreCase("jump") == 0) && (map.get(key).contains("social_book"))) {
                item.jumpType = JUMP_SOCIAL_BOOK;
                String[] a = map.get(key).split("\\|");
                if (a.length > 1) {
                    item.subjump = a[1];
                }
                item.hasData = true;
            } else if ((key.compareToIgnoreCase("jump") == 0) && (map.get(key).contains("contact_us"))) {
                item.jumpType = JUMP_CONTACT_US;
                String[] a = map.get(key).split("\\|");
                if (a.length > 1) {
                    item.subjump = a[1];
                }
                item.hasData = true;
            } else if (key.equalsIgnoreCase("friend")) {  // friend invitation: keep the inviter name and the invitation url
                String friendName = map.get(key);
                if (!TextUtils.isEmpty(friendName)) {
                    // An empty friend value stores nothing but still counts as data.
                    setInviteCode(friendName);
                    setInviteUrl(url);
                }
                item.hasData = true;
            } else if (key.equalsIgnoreCase("~advertising_partner_name")) {
                item.hasData = true;
            } else if (key.contains("utm")) {
                item.hasData = true;
            }

        }
        if (!item.hasData) {
            return null;
        } else {
            return item;
        }
    }

    /**
     * Marks every item whose promo equals the promoCode field. When that field is null, nothing is
     * marked. Changes are not persisted until save is called.
     */
    public void markPromoApplied() {
        String promo = promoCode;

        for (int i = 0; i < deepLinkItems.size(); i++) {
            DeepLinkItem item = deepLinkItems.get(i);
            if (promo != null && promo.equals(item.promoCode)) {
                item.applied = true;
            }
        }
    }

    /**
     * Makes getCurrentItem return null, and with it every getter's default, until a new link
     * arrives. This is in memory only until save.
     */
    public void markAllApplied() {
        for (int i = 0; i < deepLinkItems.size(); i++) {
            DeepLinkItem item = deepLinkItems.get(i);
            item.applied = true;
        }
    }

    /**
     * Rewrites the whole list under PROMO_DATA_KEY. subjump and hasData are not written, so after
     * a reload subjump is null. Failures are only printed.
     */
    public void save() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < deepLinkItems.size(); i++) {
                DeepLinkItem item = deepLinkItems.get(i);
                JSONObject jsonObj = new JSONObject();
                // org.json drops a key whose value is null. loadState then reads a missing string
                // as "", so a null promo or overlay comes back empty.
                jsonObj.put(FULL_URL_KEY, item.url);
                jsonObj.put(PROMO_TYPE_KEY, item.jumpType);
                jsonObj.put(PROMO_BODY_KEY, item.promoCode);
                jsonObj.put(PROMO_APPLIED_KEY, item.applied);
                jsonObj.put(OVERLAY_URL_KEY, item.overlayUrl);
                jsonObj.put(OVERRIDE_NEW_USER_KEY, item.overrideNewUser);
                jsonObj.put(USER_SOURCE_KEY, item.userSource);

                jsonArray.put(jsonObj);
            }
            String s = jsonArray.toString();
            AppPreferences.instance().putString(PROMO_DATA_KEY, s);
            // Empty values are skipped, so clearing referral or invite in memory does not erase
            // the stored copies.
            if (!TextUtils.isEmpty(referral)) {
                AppPreferences.instance().putString(REFERRAL_KEY, referral);
            }
            if (!TextUtils.isEmpty(inviteCode)) {
                AppPreferences.instance().putString(INVITE_CODE_KEY, inviteCode);
            }
            if (!TextUtils.isEmpty(inviteUrl)) {
                AppPreferences.instance().putString(INVITE_URL_KEY, inviteUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores Branch state and referral first. If no item data is stored, it returns before
     * inviteCode and inviteUrl are read, and they stay "". A parse error keeps the empty list from
     * the field initialiser.
     */
    protected void loadState() {
        try {
            this.lastBranchClickTimestamp = AppPreferences.instance().getLong("last_branch_click_timestamp", 0l);
            this.lastBranchPartner = AppPreferences.instance().getString("last_branch_partner", "");
            referral = AppPreferences.instance().getString(REFERRAL_KEY, "");
            String deepLinkData = AppPreferences.instance().getString(PROMO_DATA_KEY, (String) null);
            if (deepLinkData == null || deepLinkData.isEmpty()) {
                return;
            }

            List<DeepLinkItem> deepLinkItemList = new ArrayList<DeepLinkItem>();
            JSONArray jsonArray = new JSONArray(deepLinkData);
            for (int i = 0; i < jsonArray.length(); i++) {
                DeepLinkItem item = new DeepLinkItem();
                JSONObject obj = (JSONObject) jsonArray.get(i);
                item.url = obj.optString(FULL_URL_KEY);
                // JUMP_NONE is used only when the key is absent. Items saved with jumpType 0
                // reload as 0.
                item.jumpType = obj.optInt(PROMO_TYPE_KEY, JUMP_NONE);
                item.promoCode = obj.optString(PROMO_BODY_KEY);
                item.applied = obj.optBoolean(PROMO_APPLIED_KEY);
                item.overlayUrl = obj.optString(OVERLAY_URL_KEY);
                item.overrideNewUser = obj.optBoolean(OVERRIDE_NEW_USER_KEY);
                item.userSource = obj.optString(USER_SOURCE_KEY);
                deepLinkItemList.add(item);
            }
            inviteCode = AppPreferences.instance().getString(INVITE_CODE_KEY, "");
            inviteUrl = AppPreferences.instance().getString(INVITE_URL_KEY, "");
            deepLinkItems = deepLinkItemList;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes items, stored referral and the launched-overlay history. Invite, UTM, Branch and
     * expiry preferences, and the referral field, are kept.
     */
    public void clearAll() {
        if (deepLinkItems != null) {
            deepLinkItems.clear();
        }
        AppPreferences.instance().remove(DeepLinkController.PROMO_DATA_KEY);
        AppPreferences.instance().remove(DeepLinkController.REFERRAL_KEY);
        AppPreferences.instance().remove("lauchedoverlayurl_history");
    }

    /**
     * A null data string is rejected by handleUrl. Intent links are ranked as the lowest partner.
     */
    public boolean handleIntent(Intent intent) {
        String url = intent.getDataString();
        return handleUrl(url, AttributionSource.OTHERS);
    }

    public void setReferral(String referral) {
        LogUtil.d("DeepLinkController", "setDeepLinkReferral--->referral = " + referral);
        this.referral = referral;
    }

    public String getReferral() {
        return referral;
    }

    /**
     * Returns "" when there is no unapplied item.
     */
    public String getCurrentUrl() {
        if (getCurrentItem() != null) {
            return getCurrentItem().url;
        }
        return "";
    }

    /**
     * Returns the first unapplied item in list order, or null when the list is empty or fully
     * applied.
     */
    public DeepLinkItem getCurrentItem() {
        DeepLinkItem item = null;
        for (int i = 0; i < deepLinkItems.size(); i++) {
            item = deepLinkItems.get(i);
            if (!item.applied)
                return item;
        }
        return null;
    }

    /**
     * Returns "" when the promo has expired or there is no current item. It can return null when
     * the current item has no promo, for example one stripped by the partner rule.
     */
    public String getPromoCode() {
        if (isPromoExpired()) {
            return "";
        }
        DeepLinkItem item = getCurrentItem();
        return (item != null) ? item.promoCode : "";
    }

    public String getOverlayUrl() {
        DeepLinkItem item = getCurrentItem();
        return (item != null) ? item.overlayUrl : "";
    }

    /**
     * Defaults to false with no current item, which lets canShowOverlay skip the new-user test.
     */
    public boolean isOverrideNewUser() {
        DeepLinkItem item = getCurrentItem();
        return (item != null) ? item.overrideNewUser : false;
    }

    /**
     * Returns null with no current item, and can be "" after a reload.
     */
    public String getUserSource() {
        DeepLinkItem item = getCurrentItem();
        return (item != null) ? item.userSource : null;
    }

    /**
     * True only for a live promo code starting with "to_deeplink_".
     */
    public boolean isToDeeplink() {
        String promoCode = getPromoCode();
        return !TextUtils.isEmpty(promoCode) && promoCode.startsWith("to_deeplink_");
    }

    /**
     * Same result as hasActivePromo: both test getPromoCode, so expiry applies to both.
     */
    public boolean hasPromoCode() {
        return hasPromo(0);
    }

    public boolean hasActivePromo() {
        return hasPromo(0);
    }

    /**
     * Case-insensitive comparison of the whole string against the current item's URL. It is false
     * if either side is null.
     */
    public boolean matchesDeepLinkUrl(String url) {
        DeepLinkItem item = getCurrentItem();
        if (item != null && url != null && item.url != null && url.compareToIgnoreCase(item.url) == 0) {
            return true;
        }
        return false;
    }

    /**
     * True when getPromoCode is neither null nor empty. The index argument does not affect the
     * result.
     */
    private boolean hasPromo(int index) {
        return !TextUtils.isEmpty(getPromoCode());
    }

    /**
     * Returns JUMP_NONE only when there is no current item. An item without a jump parameter
     * yields 0.
     */
    public int getJumpType() {
        int defaultType = JUMP_NONE;
        DeepLinkItem item = getCurrentItem();
        return (item != null) ? item.jumpType : defaultType;
    }

    /**
     * Inner, non-static class, so every item holds a reference to its controller.
     */
    public class DeepLinkItem {
        public String url;
        public int jumpType;
        public String promoCode;
        public boolean applied;
        /**
         * Set only by parseDeepLink and not persisted by save.
         */
        public String subjump;
        public String overlayUrl; // Overlay url from deep link
        public boolean overrideNewUser;
        public String userSource;
        /**
         * Used only inside parseDeepLink to decide whether to return the item.
         */
        public boolean hasData;

        /**
         * True only when every text field, including url, is null or empty. Flags and jumpType are
         * ignored.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(url) && TextUtils.isEmpty(promoCode) && TextUtils.isEmpty(subjump) && TextUtils.isEmpty(overlayUrl) && TextUtils.isEmpty(userSource);
        }

    }

    /**
     * Re-reads the preference on every call and overwrites the cached field, so a value set
     * elsewhere is seen here.
     */
    public String getInviteCode() {
        if (AppPreferences.instance().contains(INVITE_CODE_KEY)) {
            inviteCode = AppPreferences.instance().getString(INVITE_CODE_KEY, "");
        } else {
            inviteCode = "";
        }
        return inviteCode;
    }

    /**
     * Empty input is ignored, so this cannot clear a stored code; clearInvite does that.
     */
    public void setInviteCode(String inviteCode) {
        if (TextUtils.isEmpty(inviteCode)) {
            return;
        }
        this.inviteCode = inviteCode;
        if (!TextUtils.isEmpty(inviteCode)) {
            AppPreferences.instance().putString(INVITE_CODE_KEY, this.inviteCode);
        }
    }

    /**
     * Clears both the cached fields and the stored copies, unlike the setters, which ignore empty
     * values.
     */
    public void clearInvite() {
        this.inviteCode = "";
        this.inviteUrl = "";
        AppPreferences.instance().remove(INVITE_CODE_KEY);
        AppPreferences.instance().remove(INVITE_URL_KEY);
    }

    public String getInviteUrl() {
        if (AppPreferences.instance().contains(INVITE_URL_KEY)) {
            inviteUrl = AppPreferences.instance().getString(INVITE_URL_KEY, "");
        } else {
            inviteUrl = "";
        }
        return inviteUrl;
    }

    /**
     * Empty input is ignored. parseDeepLink passes the whole incoming link here.
     */
    public void setInviteUrl(String inviteUrl) {
        if (TextUtils.isEmpty(inviteUrl)) {
            return;
        }
        this.inviteUrl = inviteUrl;
        if (!TextUtils.isEmpty(inviteUrl)) {
            AppPreferences.instance().putString(INVITE_URL_KEY, this.inviteUrl);
        }
    }

    /**
     * Resets UTM, Branch and partner-ranking state so that any partner is allowed next time.
     * initiate_utm is kept.
     */
    public void clearAttribution() {
        AppPreferences.instance().remove("utm");
        AppPreferences.instance().remove("utm_expiry");
        AppPreferences.instance().remove("last_branch_click_timestamp");
        AppPreferences.instance().remove("last_branch_partner");
        AppPreferences.instance().remove("last_ad_partner");
        lastBranchClickTimestamp = 0l;
        lastBranchPartner = null;
    }

    /**
     * Stores an absolute epoch-millisecond deadline. For example, promo_expiry=24 gives now plus
     * 24 hours, and a missing key gives 48 hours. A non-numeric value throws before the write, so
     * the previous deadline stays.
     */
    public void setPromoExpiry(HashMap<String, String> map) {
        Calendar c = Calendar.getInstance();
        try {
            c.add(Calendar.HOUR, map.containsKey("promo_expiry") ? Integer.parseInt(map.get("promo_expiry")) : 48);
            Date expDate = c.getTime();
            AppPreferences.instance().putLong("promo_expiry", expDate.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing deadline means the promo never expires. This is the opposite default from
     * isOverlayExpired.
     */
    public boolean isPromoExpired() {
        long expiryLong = AppPreferences.instance().getLong("promo_expiry", -1L);
        if (expiryLong == -1) {
            // no expiry date, never expired
            return false;
        }
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        c.setTimeInMillis(expiryLong);
        Date expiryDate = c.getTime();
        // A deadline exactly equal to now does not count as expired.
        if (date.after(expiryDate)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the whole link as the current UTM value with a deadline, only when the partner ranks
     * at least as high as the stored one and the URL contains "utm" anywhere. The first accepted
     * URL is also kept permanently as initiate_utm.
     */
    public void saveUtmCampaign(String url, String adPartner) {
        LogUtil.i("campaign", "Receive: " + url);
        if (!isPartnerAllowed(adPartner)) {
            return;
        }
        if (TextUtils.isEmpty(url) || !url.contains("utm")) {
            return;
        }
        // save utm in the shared preferences
        HashMap<String, String> map = urlGetParameters(url);
        if (map == null || map.isEmpty()) {
            return;
        }
        if (adPartner != null && adPartner.equalsIgnoreCase("Facebook")) {
        } else if (adPartner != null && adPartner.equalsIgnoreCase("empty")) {
        }

        Calendar c = Calendar.getInstance();
        try {
            // utm_expiry is in hours. For example, utm_expiry=12 gives now plus 12 hours.
            if (map.containsKey("utm_expiry")) {
                try {
                    c.add(Calendar.HOUR, Integer.parseInt(map.get("utm_expiry")));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A non-numeric utm_expiry falls back to 3 days from now.
                    c.add(Calendar.DATE, 3);
                }
            } else {
                // Without utm_expiry: Facebook gets 7 days, any other non-empty partner 3 days,
                // and null or empty 2 days. The "empty" partner string is non-empty, so it gets 3
                // days.
                if (!TextUtils.isEmpty(adPartner)) {
                    if (adPartner.equalsIgnoreCase("Facebook")) {
                        // facebook url should leave longer expire time
                        c.add(Calendar.DATE, 7);
                    } else {
                        c.add(Calendar.DATE, 3);
                    }
                } else {
                    c.add(Calendar.DATE, 2);
                }
            }
            Date expDate = c.getTime();
            // update utm in order to override utm
            AppPreferences.instance().putLong("utm_expiry", expDate.getTime());
            // The last accepted link overwrites any earlier UTM value.
            AppPreferences.instance().putString("utm", url);
            if (!TextUtils.isEmpty(adPartner)) {
                AppPreferences.instance().putString("last_ad_partner", adPartner);
            }
            // Written only once, until that key is removed.
            if (!AppPreferences.instance().contains("initiate_utm")) {
                AppPreferences.instance().putString("initiate_utm", url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param newAdPartner
     * @return true if newAdPartner priority >= last Ad partner
     */
    private boolean isPartnerAllowed(String newAdPartner) {
        // With no stored partner, everything is allowed.
        String lastAdPartner = AppPreferences.instance().getString("last_ad_partner", "");
        if (TextUtils.isEmpty(lastAdPartner)) {
            return true;
        }
        List<String> list = AD_PARTNER_PRIORITY;
        // indexOf gives -1 for a name not in the list. An unknown stored partner therefore allows
        // any new one, and an unknown new partner is refused whenever the stored one is known.
        int lastIndex = list.indexOf(lastAdPartner);
        int newIndex = list.indexOf(newAdPartner);
        if (newIndex < lastIndex) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when no deadline or value is stored, or when the deadline has passed. Otherwise
     * it returns the stored UTM link.
     */
    public String getUtm() {
        long expiryLong = AppPreferences.instance().getLong("utm_expiry", -1L);
        String utm = AppPreferences.instance().getString("utm", (String) null);
        if (expiryLong == -1 || TextUtils.isEmpty(utm)) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        c.setTimeInMillis(expiryLong);
        Date expiryDate = c.getTime();
        if (date.after(expiryDate)) {
            return null;
        }
        return utm;
    }

    /**
     * Returns the first UTM link saved, without any expiry check, or null if none was stored.
     */
    public String getInitiateUtm() {

        return AppPreferences.instance().getString("initiate_utm", (String) null);
    }

    /**
     * Same scheme as utm_expiry: hours from overlay_expiry, with 2 days when the value is missing
     * or non-numeric.
     */
    public void setOverlayExpiry(HashMap<String, String> map) {
        Calendar c = Calendar.getInstance();
        try {
            if (map.containsKey("overlay_expiry")) {
                try {
                    c.add(Calendar.HOUR, Integer.parseInt(map.get("overlay_expiry")));
                } catch (Exception e) {
                    e.printStackTrace();
                    c.add(Calendar.DATE, 2);
                }
            } else {
                // default 2 days
                c.add(Calendar.DATE, 2);
            }
            Date expDate = c.getTime();
            AppPreferences.instance().putLong("overlay_expiry", expDate.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing deadline counts as expired. A valid overlay always gets one in
     * processDeepLinkParams.
     */
    public boolean isOverlayExpired() {
        long expiryLong = AppPreferences.instance().getLong("overlay_expiry", -1L);
        if (expiryLong == -1) {
            // no expiry date, treated as expired
            return true;
        }
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        c.setTimeInMillis(expiryLong);
        Date expiryDate = c.getTime();
        if (date.after(expiryDate)) {
            return true;
        }
        return false;
    }

    /**
     * Has side effects: an expired overlay, or one whose deadline was removed, triggers clearAll
     * and loses the items and referral, not just the overlay.
     */
    public boolean shouldShowOverlay() {
        boolean isExpired = isOverlayExpired();
        String overlayUrl = getOverlayUrl();
        if (isExpired && !TextUtils.isEmpty(overlayUrl)) {
            // Remove overlay expiry & promo code & urls if overlay expired
            AppPreferences.instance().remove("overlay_expiry");
            clearAll();
            return false;
        }
        return !TextUtils.isEmpty(overlayUrl);
    }

    /**
     * Short-circuit order matters: with an active promo, shouldShowOverlay and its expiry cleanup
     * never run. The override-new-user flag restricts display to new users with no orders.
     */
    public boolean canShowOverlay() {
        return ((hasActivePromo() || shouldShowOverlay()) && (!isOverrideNewUser() || (UserStatusManager.getInstance().isNewUser() && UserStatusManager.getInstance().hasNoOrders())));
    }

    public boolean isDeepLinkFlagSet() {
        return sDeepLinkFlag;
    }

    /**
     * Appends a {"url": ...} entry on every call, so duplicates accumulate. Unparsable stored
     * history throws, and the new entry is then not saved.
     */
    public void saveLaunchedOverlayUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            LogUtil.e(TAG, "saveLaunchedOverlayUrl--->url==null!");
            return;
        }
        try {
            JSONArray array = null;
            String urlList = AppPreferences.instance().getString("lauchedoverlayurl_history", (String) null);

            if (TextUtils.isEmpty(urlList)) {
                array = new JSONArray();
            } else {
                array = new JSONArray(urlList);
            }
            JSONObject temp = new JSONObject();
            temp.put("url", url);
            array.put(temp);
            AppPreferences.instance().putString("lauchedoverlayurl_history", array.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive scan of the stored history. A match is also logged to analytics. Any parse
     * failure reads as not launched.
     */
    public boolean isLaunchedOverlayExisted(String url) {
        if (TextUtils.isEmpty(url)) {
            LogUtil.e(TAG, "isLaunchedOverlayExisted--->url==null!");
            return false;
        }
        try {
            String urlList = AppPreferences.instance().getString("lauchedoverlayurl_history", (String) null);
            if (TextUtils.isEmpty(urlList)) {
                // there's no url stored.
                return false;
            } else {
                JSONArray array = new JSONArray(urlList);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = (JSONObject) array.opt(i);
                    if (obj == null) {
                        continue;
                    }
                    String u = obj.optString("url");
                    if (!TextUtils.isEmpty(u)) {
                        if (u.equalsIgnoreCase(url)) {
                            try {
                                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink existed!", "url=" + url + ", " + ServerConfig.getInstallID(), 1l);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing while navigation is restricted, unless one of the three waivers applies. Each
     * handled jump type schedules its work 500 ms later. The runnable re-reads the current item
     * when it runs, so state changes during the delay take effect. It also proceeds only when the
     * top activity is a BaseStartActivity. The deeplink argument is not read.
     */
    public void navigateToDeepLink(final Activity act, String deeplink) {
        if (UserStatusManager.getInstance().isNavigationRestricted() && !UserStatusManager.getInstance().isRestrictionWaivedForDevice() && !UserStatusManager.getInstance().isRestrictionWaivedForAccount() && !UserStatusManager.getInstance().isRestrictionWaivedForSession()) {
            return;
        }
        if (getJumpType() == JUMP_MY_BOOKS) {
            PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity is read once into a local here, while the other branches call
                    // getLastPossibleActivity again for each check.
                    Activity lastActivity = FBYActivity.getLastPossibleActivity();
                    if (lastActivity == null) {
                        return;
                    }
                    if (!(lastActivity instanceof BaseStartActivity)) {
                        // This is not start activity, no need to jump
                        return;
                    }
                    Intent myintent = null;
                    // Logged-in users open the projects screen directly. subjump and order_item
                    // are passed only when subjump is non-empty.
                    if (AccountManager.hasLogin()) {
                        Context ctx = AppContext.getCurrentContext();
                        myintent = new Intent(ctx, WDMyProjectsActivity.class);
                        DeepLinkItem deepLinkItem = DeepLinkController.sharedController().getCurrentItem();

                        String orderItem = "";

                        if (deepLinkItem != null) {
                            String url_parameter = deepLinkItem.url;
                            HashMap<String, String> map = urlGetParameters(url_parameter);
                            if (map.containsKey("jump")) {
                                String jumps = map.get("jump");
                                if (!TextUtils.isEmpty(jumps)) {
                                    String[] a = jumps.split("\\|");
                                    // The third "|" segment, with brackets removed, is the order
                                    // item. For example, "my_books|orders|[42]" gives "42".
                                    if (a.length >= 3) {
                                        orderItem = a[2].replace("[", "").replace("]", "");
                                    }
                                }
                            }
                        }

                        if (deepLinkItem != null && deepLinkItem.subjump != null && !deepLinkItem.subjump.isEmpty()) {
                            myintent.putExtra("subjump", deepLinkItem.subjump);
                            if (!TextUtils.isEmpty(orderItem)) {
                                myintent.putExtra("order_item", orderItem);
                            }
                        }
                        myintent.putExtra("show_premadebook_tab", PremadeBookManager.getInstance().hasBooks());
                    } else {
                        // There is deeplink and has not login yet
                        DeepLinkItem item = DeepLinkController.sharedController().getCurrentItem();
                        // Logged-out users with a subjump go to sign-in, with projects named as
                        // the page to forward to. Since subjump is not persisted, after an app
                        // restart this branch is skipped.
                        if (item != null && !TextUtils.isEmpty(item.subjump)) {
                            myintent = new Intent(AppContext.getCurrentContext(), SigninActivity.class);
                            myintent.putExtra("ForwardPage", "WDMyProjectsActivity");
                        } else {
                            myintent = new Intent(AppContext.getCurrentContext(), WDMyProjectsActivity.class);
                            myintent.putExtra("show_premadebook_tab", PremadeBookManager.getInstance().hasBooks());
                        }
                    }
                    // Both the logged-in and the logged-out branch assign myintent, so it is
                    // non-null here.
                    myintent.addCategory("android.intent.category.DEFAULT");

                    lastActivity.startActivity(myintent);
                    lastActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }, 500);
        } else if (getJumpType() == JUMP_SOCIAL_BOOK) {

            PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FBYActivity.getLastPossibleActivity() == null) {
                        return;
                    }
                    if (!(FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity)) {
                        // This is not start activity, no need to jump
                        return;
                    }

                    DeepLinkItem item = DeepLinkController.sharedController().getCurrentItem();
                    if (item != null && !TextUtils.isEmpty(item.subjump)) {
                        // Only "instagram", in any case, selects Instagram. Any other subjump, or
                        // none, selects Facebook.
                        if (item.subjump.equalsIgnoreCase("instagram")) {
                            HomeFragment.startSelectPhotoForSocialBook(FBYActivity.getLastPossibleActivity(), PhotoSource.Instagram);
                        } else {
                            HomeFragment.startSelectPhotoForSocialBook(FBYActivity.getLastPossibleActivity(), PhotoSource.Facebook);
                        }
                    } else {
                        HomeFragment.startSelectPhotoForSocialBook(FBYActivity.getLastPossibleActivity(), PhotoSource.Facebook);
                    }
                }
            }, 500);
        } else if (getJumpType() == JUMP_CONTACT_US) {
            // Opens the contact screen on the start activity itself rather than starting a new
            // activity.
            PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FBYActivity.getLastPossibleActivity() == null) {
                        return;
                    }
                    if (!(FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity)) {
                        // This is not start activity, no need to jump
                        return;
                    }
                    ((BaseStartActivity) FBYActivity.getLastPossibleActivity()).showContactUs();
                }
            }, 500);
        }
    }
}
