/*
 * Decides when a server-configured promo overlay may appear, shows it as a web dialog, and records
 * what happened. handlePromoResponse takes the server reply. applyPromoResponse stores the promo
 * in preferences and resets the shown/applied flags when the campaign changes, and
 * broadcastPromoSuccess announces the result, possibly after an experiment delay. When a screen
 * comes to the front, attach or showPromoOverlay runs handleActivityPromo: a deep-link overlay or
 * a pending promo code takes priority, and otherwise the promo dialog is shown once per campaign.
 * State is split between AppPreferences (promo JSON, timestamps, shown/applied flags) and static
 * fields shared by every caller, such as the current dialog and its listener.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.freeprints.shippingaddress.view.ShippingAddressActivity;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.AppStateManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.GCMIntentService;
import com.zalrolix.wrenda.gcm.NotificationDialogHelper;
import com.zalrolix.wrenda.gcm.PushMessage;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.helper.FPABTestFromPO;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.BaseHomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.PromoWebDialog;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.home.WDInstagramLoginActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrendafr.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoOverlayManager {

    /**
     * In-memory copy of the stored promo JSON. It is null when nothing is stored, when parsing
     * failed, or after the promo was cleared, and every getter below returns a default in that
     * case.
     */
    private JSONObject promoInfo;
    private static PromoOverlayManager instance = null;
    /**
     * Static, so dialogs built by the static showWebPromoDialog and by showPromoDialog share one
     * slot. Each show dismisses the current occupant first, and the dismiss and close callbacks
     * set the slot back to null.
     */
    private static PromoWebDialog promoDialog; // the web dialog for PO display
    /**
     * Receives the dialog's URL, login and close callbacks. showPromoOverlay clears it first, and
     * handleActivityPromo sets it again only after its deep-link checks pass, so a blocked call
     * leaves no listener tied to an earlier activity.
     */
    private static PromoOverlayListener listener;
    /**
     * Millisecond start of the promo request, assigned outside this class; trackPostDisplayed
     * reports the seconds between it and the display as time_from_request.
     */
    public static long requestStartTime;

    /**
     * Set through setBlockOverlay; while true, attach shows nothing, but direct calls to
     * showPromoOverlay or onStartScreen do not read it.
     */
    private boolean blockOverlay = false;

    // tracking po display time
    private static long poDisplayTime;

    // tracking po delay time
    private static long delayStartTime;
    /**
     * Both delay values are written only while still zero, so they keep the first delayed reply
     * for the life of the process. delayDuration stays zero unless the experiment delay path ran,
     * and trackPostDisplayed adds its delay fields only when it is positive.
     */
    private static long delayDuration;

    /**
     * Counts handlePromoResponse calls. It is incremented before any checks, so every success or
     * failure log names the attempt it belongs to, starting at 1.
     */
    private int requestCount = 0;

    /**
     * Context captured once, when the singleton is created; used for system services, local
     * broadcasts and analytics instead of the current activity.
     */
    private Context appContext = PurpleRainApp.getLastInstance();

    /**
     * Restores the promo saved by applyPromoResponse; if nothing is stored or parsing fails, the
     * exception is only printed and promoInfo stays null.
     */
    private PromoOverlayManager() {
        try {
            promoInfo = new JSONObject(AppPreferences.instance().getString("promo_overlay_info", null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lazily creates the single instance; synchronized so two threads calling at once cannot build
     * two copies with separate state.
     */
    public static synchronized PromoOverlayManager getInstance() {
        if (instance == null) {
            instance = new PromoOverlayManager();
        }
        return instance;
    }

    public JSONObject getPromoInfo() {
        return promoInfo;
    }

    /**
     * Only the value 1 counts as set; a missing key or no promo reads as false, and the same rule
     * holds for new_customer.
     */
    public boolean isFirstLaunch() {
        return promoInfo != null && promoInfo.optInt("first_launch", 0) == 1;
    }

    /**
     * Hours, as isEligibleForOverlay uses it; 0 when absent, which makes eligibility fall back to
     * isActiveForDisplay.
     */
    public int getValidWindow() {
        return promoInfo != null ? promoInfo.optInt("valid_window", 0) : 0;
    }

    public boolean isNewCustomer() {
        return promoInfo != null && promoInfo.optInt("new_customer", 0) == 1;
    }

    public String getPromo() {
        return promoInfo != null ? promoInfo.optString("promo", null) : null;
    }

    /**
     * The isNull check makes an explicit JSON null reset_code read as null, the same as a missing
     * key, so applyPromoResponse sees no reset.
     */
    public String getResetCode() {
        return promoInfo != null && !promoInfo.isNull("reset_code") ? promoInfo.optString("reset_code", null) : null;
    }

    /**
     * Stored apart from promoInfo, so clearPromo and an empty promo code leave it alone;
     * applyPromoResponse rewrites it from each accepted reply, defaulting to false.
     */
    public boolean isSquareBookEnabled() {
        return AppPreferences.instance().getBoolean("switch_square_book", false);
    }

    public void setSquareBookEnabled(boolean value) {
        AppPreferences.instance().putBoolean("switch_square_book", value);
    }

    /**
     * Returns null when there is no promo or no support_sizes key, and an empty list for an empty
     * array; if reading fails partway, whatever was collected so far is returned.
     */
    public List<String> getSupportSizes() {

        List<String> result = null;
        if (promoInfo != null && promoInfo.has("support_sizes")) {
            try {
                result = new ArrayList<String>();
                JSONArray array = promoInfo.getJSONArray("support_sizes");
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    public String getUrl() {
        return promoInfo != null ? promoInfo.optString("url", null) : null;
    }

    public String getUpgradeTo() {
        return promoInfo != null ? promoInfo.optString("upgrade_to", null) : null;
    }


    public String getPriceTableKey() {
        return promoInfo != null ? promoInfo.optString("price_table_key", null) : null;
    }

    public String getPriceTableExtraKey() {
        return promoInfo != null ? promoInfo.optString("price_table_extra_key", null) : null;
    }

    /**
     * Start and end come from strings in yyyy-MM-dd HH:mm:ss form; an unparsable string gives
     * null, which isWithinActiveWindow treats as inactive.
     */
    public Date getStartDate() {
        String dateString = promoInfo != null ? promoInfo.optString("start", null) : null;
        return dateString != null ? parseDate(dateString) : null;
    }

    public Date getEndDate() {
        String dateString = promoInfo != null ? promoInfo.optString("end", null) : null;
        return dateString != null ? parseDate(dateString) : null;
    }

    /**
     * Server time taken from the reply's ts field; it is written only when a new campaign arrives,
     * and reads -1 when never set or when the reply had no ts.
     */
    public long getRequestTimeStamp() {
        return AppPreferences.instance().getLong("request_time_stamp", -1L);
    }

    private String getToDeeplink() {
        return promoInfo != null ? promoInfo.optString("to_deeplink", null) : null;
    }

    /**
     * Moves the popup time onto the server clock: server stamp minus local request stamp is the
     * clock offset, which is added to the local popup second. For example, server 5000, local 4990
     * and popup 5100 give 5110. If a request stamp is missing, it falls back to the raw popup
     * second, or -1 when the overlay has not been shown. The value is only passed to the logger.
     */
    private long getElapsedSinceRequest() {
        long tsServer = getRequestTimeStamp();
        long tsRequest = AppPreferences.instance().getLong("request_time_stamp_local", -1L);
        long tsDisplayed = getPromoPopupTimestamp();
        if (tsServer <= 0 || tsRequest <= 0 || tsDisplayed <= 0) {
            if (tsDisplayed > 0) {
                return tsDisplayed;
            }
            return -1;
        } else {
            return tsServer - tsRequest + tsDisplayed;
        }
    }

    /**
     * A new formatter is built per call. It uses the device locale and default time zone, so the
     * same server string can map to different instants on devices in different zones. On failure
     * it prints the trace and returns null.
     */
    private Date parseDate(String dateString) {
        Date result = null;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            result = formatter.parse(dateString);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * A user with a non-empty last order number never sees a first-launch or new-customer promo.
     * Every other user sees it while now lies strictly between start and end, with no extra hours.
     */
    public boolean isActiveForDisplay() {
        if (AccountManager.getLastOrderNo() != null && !AccountManager.getLastOrderNo().isEmpty() && (isFirstLaunch() || isNewCustomer())) {
            return false;
        }else {
            return isWithinActiveWindow(0);
        }
    }

    /**
     * extraHours stretches only the end. For example, with valid_window 24, a promo ending at noon
     * still counts until noon the next day. Both comparisons are strict, so the exact start or end
     * instant is outside. A missing or empty code, or a start or end that did not parse, gives
     * false.
     */
    private boolean isWithinActiveWindow(long extraHours) {
        if (getPromo() == null || getPromo().isEmpty()) {
            return false;
        }

        Date now = new Date();
        Date start = getStartDate();
        Date end = getEndDate();

        if (start == null || end == null) {
            return false;
        }

        Date displayEnd = new Date(end.getTime() + extraHours * 3600 * 1000);

        return now.after(start) && now.before(displayEnd);
    }
    /**
     * Check if the user is eligible to see/get the PO, considering whether the user is a first launch customer.
     */
    public boolean isEligibleForOverlay() {
        if (AccountManager.getLastOrderNo() != null && !AccountManager.getLastOrderNo().isEmpty() && (isFirstLaunch() || isNewCustomer())) {
            return false;
        }
        // With no valid_window, eligibility is the plain date check.
        if (getValidWindow() == 0) {
            return isActiveForDisplay();
        }

        // Otherwise the promo must lie within end plus valid_window hours, must already have been
        // shown, and no more than valid_window hours may have passed since the popup. For example,
        // with valid_window 48, a popup 30 hours ago passes (30 ≤ 48) and one 50 hours ago fails.
        // The division is done in float, so fractions of an hour count.
        if (!isWithinActiveWindow(getValidWindow())) {
            return false;
        }

        long tsPopup = getPromoPopupTimestamp();
        // The window is measured from the popup, so a promo that was never shown is never eligible
        // in this mode.
        if (tsPopup == -1) {
            return false;
        }

        long tsNow = System.currentTimeMillis() / 1000;

        return ((tsNow - tsPopup) / 3600f) <= getValidWindow();
    }

    /**
     * Return true if the current time is beyond the PO's end date + valid_window.
     * @return true if the PO has expired
     */
    public boolean isWindowExpired() {
        // Uses the same extended end as isEligibleForOverlay; a missing or empty code, or
        // unparsable dates, also count as expired.
        return !isWithinActiveWindow(getValidWindow());
    }

    /**
     * Return true if the current time is beyond the PO's valid_window after displayed.
     * @return true if the PO has expired
     */
    public boolean isPastValidWindow() {
        // Returns false (not past) when the overlay was never shown; with valid_window 0, any
        // positive time since display already counts as past.
        long tsPopup = getPromoPopupTimestamp();
        if (tsPopup == -1) {
            return false;
        }

        long tsNow = System.currentTimeMillis() / 1000;

        return ((tsNow - tsPopup) / 3600f) > getValidWindow();
    }

    /**
     * getJSONObject throws when the reply has no promo_overlay_info object; the catch then runs
     * before anything is changed, including the square-book switch.
     */
    private void applyPromoResponse(JSONObject response) {
        try {
            JSONObject promoOverlayInfo = response.getJSONObject("promo_overlay_info");
            boolean isSquareBook = JsonHelper.optBoolean(response, "switch_square_book", false);
            setSquareBookEnabled(isSquareBook);
            // Parsed here only to start the image preloads; the returned config is discarded, and
            // getSelectBookConfig rebuilds it on demand.
            parseSelectBookConfig(promoOverlayInfo);

            String newPromoCode = promoOverlayInfo != null ? promoOverlayInfo.optString("promo") : null;

            // This guard reads the promo that is still stored, not the new one. While a
            // first-launch promo is eligible and not yet applied, an incoming new_customer promo
            // is ignored entirely: nothing is stored or reset.
            if (promoOverlayInfo != null && isFirstLaunch() && isEligibleForOverlay() &&
                    !hasAppliedPromoOverlay() &&
                    promoOverlayInfo.optInt("new_customer", 0) == 1) {
                return;
            }

            // ignore promo if promo code doesn't exist
            if (newPromoCode == null || newPromoCode.isEmpty()) {
                // optString without a fallback gives an empty string for a missing key, so both
                // cases land here. Both the stored copy and the in-memory copy are wiped, and
                // every getter then returns its default.
                AppPreferences.instance().remove("promo_overlay_info");
                promoInfo = null;
                return;
            }

            // The old code and reset code must be read before promoInfo is replaced below;
            // otherwise the comparison would see the new values.
            String oldPromoCode = getPromo();
            String oldResetCode = getResetCode();
            String newResetCode = promoOverlayInfo != null && !promoOverlayInfo.isNull("reset_code") ? promoOverlayInfo.optString("reset_code", null) : null;
            // The new promo is stored on every accepted reply, even for the same campaign, so URLs
            // and dates can change without the overlay showing again.
            promoInfo = promoOverlayInfo;

            AppPreferences.instance().putString("promo_overlay_info", promoOverlayInfo.toString());

            // A different code, or a non-empty reset_code that differs from the stored one, starts
            // a new campaign. For example, the same code with reset_code changing from "a" to "b"
            // re-arms the overlay, while a reset_code that disappears does not.
            if (oldPromoCode == null || !oldPromoCode.equals(newPromoCode) || (
                    !TextUtils.isEmpty(newResetCode) && !newResetCode.equals(oldResetCode))) {

                // getToDeeplink reads the promo just stored; its value goes to DeepLinkController
                // with the to_deeplink_ prefix.
                if (!TextUtils.isEmpty(getToDeeplink())) {
                    DeepLinkController.sharedController().applyPromo("to_deeplink_" + getToDeeplink());
                }

                // The server ts and the local second are saved together so getElapsedSinceRequest
                // can compute the clock offset later.
                AppPreferences.instance().putLong("request_time_stamp", response.optLong("ts", -1));
                AppPreferences.instance().putLong("request_time_stamp_local", System.currentTimeMillis() / 1000);
                // Clearing the shown flag also removes the popup timestamp, so popup-based window
                // checks start over once the overlay shows again. The persisted applied flag is
                // reset here, but appliedOnCurrentLaunch is not.
                setPromoShown(false);
                setPromoApplied(false);
                // ExperimentManager is cleared for each new campaign; the log call that follows
                // records the state after the reset, with no display place.
                PromoOverlayLogger.LaunchType launchType = getCustomerType();
                ExperimentManager.sharedInstance().clear();
                PromoOverlayLogger.getInstance().logPromoShown(false, getRequestTimeStamp(), getElapsedSinceRequest(), getValidWindow(), getPromo(), launchType, null, promoInfo, isActiveForDisplay(), hasShownPromoOverlay(), hasAppliedPromoOverlay(), isAppliedOnCurrentLaunch());
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns null when the promo has no select_book_bk object. optString without a fallback
     * yields an empty string for missing keys, so only URLs actually present are preloaded; the
     * color strings are copied but not preloaded.
     */
    private SelectBookConfig parseSelectBookConfig(JSONObject json) {
        JSONObject bkObj = json.optJSONObject("select_book_bk");
        SelectBookConfig config = new SelectBookConfig();
        if (bkObj != null) {
            config.vertical57Url = bkObj.optString("bk_57_v");
            config.horizontal57Url = bkObj.optString("bk_57_h");
            config.vertical68Url = bkObj.optString("bk_68_v");
            config.horizontal68Url = bkObj.optString("bk_68_h");
            config.vertical811Url = bkObj.optString("bk_811_v");
            config.horizontal811Url = bkObj.optString("bk_811_h");

            config.color57 = bkObj.optString("bk_57_color");
            config.color68 = bkObj.optString("bk_68_color");
            config.color811 = bkObj.optString("bk_811_color");

            config.burst57Url = bkObj.optString("bk_57_burst");
            config.burst68Url = bkObj.optString("bk_68_burst");
            config.burst811Url = bkObj.optString("bk_811_burst");
            if (!TextUtils.isEmpty(config.vertical57Url)) {
                ImageLoader.getInstance().preload(config.vertical57Url);
            }
            if (!TextUtils.isEmpty(config.horizontal57Url)) {
                ImageLoader.getInstance().preload(config.horizontal57Url);
            }
            if (!TextUtils.isEmpty(config.vertical68Url)) {
                ImageLoader.getInstance().preload(config.vertical68Url);
            }
            if (!TextUtils.isEmpty(config.horizontal68Url)) {
                ImageLoader.getInstance().preload(config.horizontal68Url);
            }
            if (!TextUtils.isEmpty(config.vertical811Url)) {
                ImageLoader.getInstance().preload(config.vertical811Url);
            }
            if (!TextUtils.isEmpty(config.horizontal811Url)) {
                ImageLoader.getInstance().preload(config.horizontal811Url);
            }

            if (!TextUtils.isEmpty(config.burst57Url)) {
                ImageLoader.getInstance().preload(config.burst57Url);
            }
            if (!TextUtils.isEmpty(config.burst68Url)) {
                ImageLoader.getInstance().preload(config.burst68Url);
            }
            if (!TextUtils.isEmpty(config.burst811Url)) {
                ImageLoader.getInstance().preload(config.burst811Url);
            }
        }else {
            config = null;
        }
        return config;
    }

    /**
     * Inner non-static class, so each instance belongs to a PromoOverlayManager. Its fields mirror
     * the bk_ keys: vertical and horizontal image URLs, a color string and a burst URL for each of
     * the 57, 68 and 811 keys.
     */
    public class SelectBookConfig {
        public String vertical57Url;
        public String horizontal57Url;

        public String vertical68Url;
        public String horizontal68Url;

        public String vertical811Url;
        public String horizontal811Url;

        public String color57;
        public String color68;
        public String color811;

        public String burst57Url;
        public String burst68Url;
        public String burst811Url;
    }

    /**
     * Parses again on every call, so each call also repeats the preload requests; null when there
     * is no promo or no select_book_bk object.
     */
    public SelectBookConfig getSelectBookConfig() {
        SelectBookConfig result = null;
        if (promoInfo != null) {
            result = parseSelectBookConfig(promoInfo);
        }
        return result;
    }

    /**
     * first_launch wins over new_customer, so a promo flagged with both is logged as FIRST_LAUNCH;
     * the initial value is always overwritten by one of the branches.
     */
    public PromoOverlayLogger.LaunchType getCustomerType() {
        PromoOverlayLogger.LaunchType launchType = PromoOverlayLogger.LaunchType.FIRST_LAUNCH;
        if (isFirstLaunch()) {
            launchType = PromoOverlayLogger.LaunchType.FIRST_LAUNCH;
        } else if (isNewCustomer()) {
            launchType = PromoOverlayLogger.LaunchType.NEW_CUSTOMER;
        } else {
            launchType = PromoOverlayLogger.LaunchType.RETURN_CUSTOMER;
        }
        return launchType;
    }


    /**
     * Sets the persisted applied flag and the per-process flag; either one alone is enough to stop
     * handleActivityPromo from showing this campaign again.
     */
    public void markPromoApplied() {
        setPromoApplied(true);
        setAppliedOnCurrentLaunch(true);
    }

    /**
     * Drops the promo and both applied flags but keeps the shown flag and popup timestamp;
     * applyPromoResponse resets those when a new campaign arrives.
     */
    public void clearPromo() {
        AppPreferences.instance().remove("promo_overlay_info");
        promoInfo = null;
        setPromoApplied(false);
        setAppliedOnCurrentLaunch(false);
    }

    /**
     * Persists across launches. It is reset to false only by clearPromo or when applyPromoResponse
     * sees a new campaign.
     */
    public boolean hasAppliedPromoOverlay() {
        boolean result = AppPreferences.instance().getBoolean("hasApplicaedPromoOverlay", false);
        return result;
    }

    public void setPromoApplied(boolean hasApplied) {
        AppPreferences.instance().putBoolean("hasApplicaedPromoOverlay", hasApplied);
    }

    /**
     * Set to true by handleActivityPromo right after a show attempt; a new campaign resets it.
     */
    public boolean hasShownPromoOverlay() {
        boolean result = AppPreferences.instance().getBoolean("hasShowPromoOverlay", false);

        return result;
    }

    /**
     * The shown flag and the popup time move together: true stamps the current time, and false
     * removes the key, so getPromoPopupTimestamp then returns -1.
     */
    public void setPromoShown(boolean hasShown) {
        AppPreferences.instance().putBoolean("hasShowPromoOverlay", hasShown);
        setPromoPopupTimestamp(hasShown ? new Date() : null);
    }

    public boolean isAppliedOnCurrentLaunch() {
        return appliedOnCurrentLaunch;
    }

    public void setAppliedOnCurrentLaunch(boolean hasAppliedOnCurrentLaunch) {
        this.appliedOnCurrentLaunch = hasAppliedOnCurrentLaunch;
    }

    /**
     * Static and not persisted, so it is shared by all callers and starts false each time the
     * process starts. Because applyPromoResponse leaves it untouched, a new campaign that arrives
     * in the same process after an apply stays hidden until clearPromo runs or the process
     * restarts.
     */
    private static boolean appliedOnCurrentLaunch;

    /**
     * Stored in milliseconds and returned in whole seconds, matching the seconds used by the
     * window checks; for example, a stored 7200500 becomes 7200. -1 means never shown.
     */
    public long getPromoPopupTimestamp() {
        long result = AppPreferences.instance().getLong("timestampOfPromoOverlayPopup", -1L);
        if (result == -1) return -1;

        return result / 1000;
    }

    /**
     * null removes the key instead of storing a sentinel, so the -1 default in
     * getPromoPopupTimestamp applies.
     */
    public void setPromoPopupTimestamp(Date date) {
        if (date != null) {
            AppPreferences.instance().putLong("timestampOfPromoOverlayPopup", date.getTime());
        }else {
            AppPreferences.instance().remove("timestampOfPromoOverlayPopup");
        }
    }

    public void setBlockOverlay(boolean block) {
        blockOverlay = block;
    }

    /** The overlay is enabled unless a screen has blocked it with setBlockOverlay. */
    public boolean isEnabled() {
        return !blockOverlay;
    }

    /**
     * A pending push promo stays pending until applied; false marks it applied (as after an
     * order), true makes it pending again.
     */
    public void setPromoPending(boolean pending) {
        // Writes through PromoCodeStore's shared instance and saves immediately, so the
        // isPromoPending checks in this class see the change.
        PromoCodeStore store = PromoCodeStore.sharedController();
        store.applied = !pending;
        store.persistPromo();
    }

    /** An activity came to the front: the overlay shows there when it is due. */
    public void attach(Activity activity) {
        if (isEnabled()) {
            showPromoOverlay(activity);
        }
    }

    /** An activity left the front: an overlay it owns is closed with it. */
    public void detach(Activity activity) {
        // Only a dialog owned by this activity is closed. A dismiss failure is printed, and the
        // slot is cleared either way, so the next show starts from an empty slot.
        if (promoDialog != null && activity != null && promoDialog.getOwnerActivity() == activity) {
            try {
                promoDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            promoDialog = null;
        }
    }

    /**
     * True only while a dialog exists, the promo is first-launch or new-customer, and the dialog's
     * owner is a StartActivity.
     */
    public boolean isDialogShownOnStart() {
        return promoDialog != null && (isFirstLaunch() || isNewCustomer()) && promoDialog.getOwnerActivity() != null && promoDialog.getOwnerActivity() instanceof StartActivity;
    }

    /**
     * With no URL, nothing is shown, but the display is still reported with an empty URL and null
     * is returned. handleActivityPromo then marks the promo shown anyway, so a URL-less campaign
     * counts as seen.
     */
    private PromoWebDialog showPromoDialog(final Activity activity) {
        if (TextUtils.isEmpty(getInstance().getUrl())) {
            trackPostDisplayed(getInstance().getPromo(), "");
            return null;
        }

        // Only one overlay at a time: any dialog in the static slot, including a deep-link
        // overlay, is dismissed first, and failures are ignored.
        if (promoDialog != null) {
            try {
                promoDialog.dismiss();
                promoDialog = null;
            } catch (Exception e) {
            }
        }

        // getPageUrl reads the singleton's URL when the dialog asks for it, so the page uses
        // whatever promo is stored at that moment, with tracking parameters added.
        promoDialog = new PromoWebDialog(activity, R.style.WebViewDialog) {
            @Override
            protected String getPageUrl() {
                return appendTrackingParams(PromoOverlayManager.getInstance().getUrl());
            }

            @Override
            protected void onUrlLoaded(String url) {
                // Callbacks go through the static listener, which each showPromoOverlay call
                // replaces, so they reach the activity of the latest call that passed the
                // deep-link checks.
                if (listener != null) {
                    listener.onUrlLoaded(url);
                }
            }

            @Override
            protected void onLoginClicked() {
                if (listener != null) {
                    listener.onLoginRequested();
                }
            }

            @Override
            protected void onCloseClicked() {
                // Closing first asks the listener to refresh any cart screen, then reports the
                // close by customer type, with first launch plus new customer taking precedence.
                if (listener != null) {
                    listener.onCheckoutRequested();
                }
                if (isFirstLaunch() && isNewCustomer()) {
                    AmplitudeTracker.firstLaunchOverlayXButtonTapped();
                }else if (isNewCustomer()) {
                    AmplitudeTracker.newUserOverlayXButtonTapped();
                }else {
                    AmplitudeTracker.returningUserOverlayXButtonTapped();
                }

                // track close
                PromoWebDialog.trackOverLayInfo("close", null);

                HashMap<String, Object> properties = new HashMap<>();
                boolean isFirstLaunch = PurpleRainApp.getLastInstance().isNewInstall;
                properties.put("first_launch", isFirstLaunch);

                // Both values are seconds as floats: time since app start, and reading time since
                // poDisplayTime, which is set right after show.
                float timeFromLaunch = (System.currentTimeMillis() - PurpleRainApp.appStartTime) / 1000f;
                properties.put("time_from_launch", timeFromLaunch);

                float timeReadingPO = (System.currentTimeMillis() - PromoOverlayManager.poDisplayTime) / 1000f;
                properties.put("reading_po_time", timeReadingPO);
                WrendaApiClient.getsInstance().trackMarketEvent("close_po", properties
                        , null);
                promoDialog = null;
            }

        };

        // Runs on every dismissal, including one from detach. On a StartActivity with a home
        // fragment, it tells the fragment and may offer the rate-me prompt; exceptions there are
        // printed so the tracking after it still runs.
        promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (PromoOverlayManager.getInstance().isFirstLaunch() && PromoOverlayManager.getInstance().isNewCustomer()) {
                    FreePrintsApi.getsInstance().sendMarketCollect("po_dialog_dismiss", "", null);
                }

                try {
                    // show rate me maybe dialog
                    if (activity instanceof StartActivity && ((StartActivity) activity).getHomeFragment() != null) {

                        ((StartActivity) activity).getHomeFragment().onOverlayDismissed();
                        showRateMeAfterLaunch((StartActivity) activity);

                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }

                if (PromoOverlayManager.getInstance().isFirstLaunch() && PromoOverlayManager.getInstance().isNewCustomer()) {
                    AmplitudeTracker.firstLaunchOverlayHidden();
                }else if (PromoOverlayManager.getInstance().isNewCustomer()) {
                    AmplitudeTracker.newUserOverlayHidden();
                }else {
                    AmplitudeTracker.returningUserOverlayHidden();

                }
                promoDialog = null;

            }
        });

        // The show event is sent only for a promo that is both first-launch and new-customer.
        promoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (isFirstLaunch() && isNewCustomer()) {
                    FreePrintsApi.getsInstance().sendMarketCollect("po_dialog_show", "", null);
                }
            }
        });

        // Not cancelable, so Back and outside touches leave it open.
        promoDialog.setCancelable(false);

        // The owner is recorded so detach and isDialogShownOnStart can match the dialog to its
        // screen.
        promoDialog.setOwnerActivity(activity);

        promoDialog.show();

        // Recorded after show, so the reading time reported on close starts at display.
        poDisplayTime = System.currentTimeMillis();
        Logger.d("===========", "======================po display:" +(poDisplayTime - PurpleRainApp.appStartTime));

        // The home fragment is told only when it is the visible page.
        if (activity instanceof FBYDrawerBaseActivity) {
            FBYDrawerBaseActivity baseActivity = (FBYDrawerBaseActivity)activity;
            if (baseActivity.getHomeFragment() != null) {
                BaseHomeFragment homeFragment = baseActivity.getHomeFragment();
                if (homeFragment.getUserVisibleHint()) {
                    homeFragment.onOverlayShown();
                }
            }
        }

        // track post displayed
        trackPostDisplayed(getInstance().getPromo(), getInstance().getUrl());

        // track display
        PromoWebDialog.trackOverLayInfo("display", null);

        // track display by customer type
        if (isFirstLaunch() && isNewCustomer()) {
            AmplitudeTracker.firstLaunchOverlayDisplayed();
        }else if (isNewCustomer()) {
            AmplitudeTracker.newUserOverlayDisplayed();
        }else {
            AmplitudeTracker.returningUserOverlayDisplayed();

        }

        return promoDialog;
    }

    /**
     * Appends the user agent, the install id and, when a session key exists, po_session_key. '?'
     * or '&' is chosen by whether the URL already has a query: for example, a URL without '?' gets
     * "?" + user agent + "&po_device=" + install id. null passes through unchanged.
     */
    private static String appendTrackingParams(String url) {
        if (url == null) {
            return url;
        }

        if (url.contains("?")) {
            url = url + "&" + ServerConfig.userAgent() + "&po_device=" + ServerConfig.getInstallID();
            String sessionkey = AccountManager.getSessionKey();
            if (!TextUtils.isEmpty(sessionkey)) {
                url += "&po_session_key=" + sessionkey;
            }
        }else {
            url = url + "?" + ServerConfig.userAgent() + "&po_device=" + ServerConfig.getInstallID();
            String sessionkey = AccountManager.getSessionKey();
            if (!TextUtils.isEmpty(sessionkey)) {
                url += "&po_session_key=" + sessionkey;
            }
        }
        return url;
    }

    /**
     * Shows the deep-link overlay URL from DeepLinkController instead of the promo URL. Unlike
     * showPromoDialog, it does not call setOwnerActivity or track by customer type. Its dismiss
     * listener is attached only when a visible home fragment was told the overlay is shown.
     */
    private static PromoWebDialog showWebPromoDialog(final Context context) {

        if (promoDialog != null) {
            try {
                promoDialog.dismiss();
                promoDialog = null;
            } catch (Exception e) {
            }
        }

        promoDialog = new PromoWebDialog(context, R.style.WebViewDialog) {
            @Override
            protected String getPageUrl() {
                return appendTrackingParams(DeepLinkController.sharedController().getOverlayUrl());
            }

            @Override
            protected void onUrlLoaded(String url) {
                if (listener != null) {
                    listener.onUrlLoaded(url);
                }
            }

            @Override
            protected void onLoginClicked() {
                if (listener != null) {
                    listener.onLoginRequested();
                }
            }

            // Close here only refreshes cart screens and frees the slot; there is no close
            // tracking.
            @Override
            protected void onCloseClicked() {
                if (listener != null) {
                    listener.onCheckoutRequested();
                }
                promoDialog = null;
            }
        };

        promoDialog.setCancelable(false);

        promoDialog.show();

        if (context instanceof FBYDrawerBaseActivity) {
            final FBYDrawerBaseActivity baseActivity = (FBYDrawerBaseActivity)context;
            if (baseActivity.getHomeFragment() != null) {
                final BaseHomeFragment homeFragment = baseActivity.getHomeFragment();
                if (homeFragment.getUserVisibleHint()) {
                    homeFragment.onOverlayShown();
                    promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (context instanceof StartActivity && ((StartActivity) context).getHomeFragment() != null) {
                                showRateMeAfterLaunch((StartActivity) context);
                            }
                            homeFragment.onOverlayDismissed();
                        }
                    });
                }
            }
        }

        // track display
        WrendaApiClient.getsInstance().trackDeeplinkUrlDisplayed(DeepLinkController.sharedController().getCurrentUrl(), DeepLinkController.sharedController().getOverlayUrl(), new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                Logger.d("trackDeeplinkUrlDisplayed", responseJson == null ? "" : responseJson.toString());
            }

            @Override
            public void onError(JSONObject errorJson) {
                Logger.d("trackDeeplinkUrlDisplayed", errorJson == null ? "" : errorJson.toString());
            }
        });

        return promoDialog;
    }

    /**
     * Reports the display twice: to the promo display endpoint, and as a normal_po_displayed
     * market event with timings. Code and URL are added only when non-empty. Timing fields are
     * float seconds, except the delay pair, which are raw milliseconds. For example, after a 5000
     * ms experiment delay, dst_delay_time is 5000 and time_from_delay is the milliseconds since
     * the delay started.
     */
    private static void trackPostDisplayed(String promoCode, String promoUrl) {
        WrendaApiClient.getsInstance().promoOverlayDisplayed(promoCode, promoUrl, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                Logger.d("postDisplayed", "SUCCESS");

            }

            @Override
            public void onError(JSONObject errorJson) {
                Logger.d("postDisplayed", "FAILED");

            }
        });

        HashMap<String, Object> properties = new HashMap<>();
        if (!TextUtils.isEmpty(promoCode)) {
            properties.put("po_code", promoCode);
        }

        if (!TextUtils.isEmpty(promoUrl)) {
            properties.put("po_url", promoUrl);
        }

        // track post po time
        long now = System.currentTimeMillis();
        boolean isFirstLaunch = PurpleRainApp.getLastInstance().isNewInstall;
        properties.put("first_launch", isFirstLaunch);

        float timeFromFPLaunch = (now - PurpleRainApp.appStartTime) / 1000f;
        properties.put("time_from_launch", timeFromFPLaunch);

        float timeFromBaseHome = (now - BaseStartActivity.launchTimeMillis) / 1000f;
        properties.put("time_from_home", timeFromBaseHome);

        float timeFromRequest = (now - requestStartTime) / 1000f;
        properties.put("time_from_request", timeFromRequest);

        if (delayDuration > 0) {
            properties.put("time_from_delay", now - delayStartTime);
            properties.put("dst_delay_time", delayDuration);
        }

        WrendaApiClient.getsInstance().trackMarketEvent("normal_po_displayed", properties
                , null);
    }

    /**
     * Runs only once StartActivity's ready flag is set, and not while a BaseStartActivity is
     * paused. Order matters: a deep-link overlay is shown first (at most once per URL); an
     * unexpired deep-link overlay, or a pending code from a deep link or push, then blocks the
     * promo overlay; only after that may the promo dialog appear.
     */
    private void handleActivityPromo(final Activity activity, PromoOverlayListener listener) {
        // don't block the appsflyer popup
        if (StartActivity.isAppsflyerReady && (!(activity instanceof BaseStartActivity) || !BaseStartActivity.activityPaused)) {
            // check deeplink
            boolean shouldOverride = DeepLinkController.sharedController().canShowOverlay();
            PromoOverlayLogger.getInstance().put("shouldOverride", String.valueOf(shouldOverride));
            if (shouldOverride) {
                boolean hasOverlayUrl = DeepLinkController.sharedController().shouldShowOverlay();
                boolean isOverlayUrlExisted = DeepLinkController.sharedController().isLaunchedOverlayExisted(DeepLinkController.sharedController().getOverlayUrl());
                // The deep-link overlay appears only if this URL has not been launched before; it
                // is saved right after showing, so later screens skip it.
                if (hasOverlayUrl && !isOverlayUrlExisted) {
                    try {
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat",
                                "Android-Deeplink display!",
                                "url="+DeepLinkController.sharedController().getOverlayUrl() + ", " + ServerConfig.getInstallID(),
                                1L);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    showWebPromoDialog(activity);
                    DeepLinkController.sharedController().saveLaunchedOverlayUrl(DeepLinkController.sharedController().getOverlayUrl());
                }
                PromoOverlayLogger.getInstance().put("isOverlayUrlExpired", String.valueOf(DeepLinkController.sharedController().isOverlayExpired()));
                PromoOverlayLogger.getInstance().put("hasOverlayUrlFromDeeplink", String.valueOf(hasOverlayUrl));
                // An unexpired overlay URL blocks the promo overlay even when it was not shown
                // again here because it had already been launched.
                if (!DeepLinkController.sharedController().isOverlayExpired() &&
                        hasOverlayUrl) {
                    trackBlockedByDeeplink();
                    return;
                }
            }

            PromoOverlayLogger.getInstance().put("hasActiveDeepLinkPromoCode", String.valueOf(DeepLinkController.sharedController().hasActivePromo()));
            PromoOverlayLogger.getInstance().put("hasActiveNotificationPromoCode", String.valueOf(PromoCodeStore.sharedController().isPromoPending()));
            PromoOverlayLogger.getInstance().put("isPromoCodeFromPushPO", String.valueOf(DeepLinkController.sharedController().isToDeeplink()));
            if ((DeepLinkController.sharedController().hasActivePromo() || PromoCodeStore.sharedController().isPromoPending()) && !DeepLinkController.sharedController().isToDeeplink()) {
                // PO should not display when deeplink with a promo code exist
                trackBlockedByDeeplink();
                return;
            }

            // Stored only after the blocking checks, so blocked calls leave the listener slot
            // null.
            PromoOverlayManager.listener = listener;

            // check apply promo code
            Logger.d("PromoOverlay", "isActiveForDisplay: " + (isActiveForDisplay() ? "true" : "false") +
                    " hasShownCurrentPromoOverlay: " + (hasShownPromoOverlay() ? "true" : "false") +
                    " hasAppliedCurrentPromoOverlay: " + (hasAppliedPromoOverlay() ? "true" : "false") +
                    " hasAppliedPromoOverlayOnCurrentLaunch: " + (isAppliedOnCurrentLaunch() ? "true" : "false"));

            // Shows once per campaign: dates active, not yet shown, not applied persistently, and
            // not applied in this process.
            if (isActiveForDisplay()
                    && !hasShownPromoOverlay()
                    && !hasAppliedPromoOverlay()
                    && !isAppliedOnCurrentLaunch()) {
                try {
                    promoDialog = showPromoDialog(activity);
                    // Marked shown even when showPromoDialog returned null for a missing URL.
                    setPromoShown(true);
                    PromoOverlayLogger.LaunchType launchType = PromoOverlayLogger.LaunchType.FIRST_LAUNCH;
                    if (PromoOverlayManager.getInstance().isFirstLaunch()) {
                        launchType = PromoOverlayLogger.LaunchType.FIRST_LAUNCH;
                    }else if (PromoOverlayManager.getInstance().isNewCustomer()) {
                        launchType = PromoOverlayLogger.LaunchType.NEW_CUSTOMER;
                    }else {
                        launchType = PromoOverlayLogger.LaunchType.RETURN_CUSTOMER;
                    }
                    // Screens not listed keep the default HOME.
                    PromoOverlayLogger.ShownPlace shoppingPlace = PromoOverlayLogger.ShownPlace.HOME;
                    if (activity instanceof BaseStartActivity) {
                        shoppingPlace = PromoOverlayLogger.ShownPlace.HOME;
                    }else if (activity instanceof SelectPhotoActivity) {
                        shoppingPlace = PromoOverlayLogger.ShownPlace.SELECT_PHOTO;
                    }else if (activity instanceof ShippingAddressActivity) {
                        shoppingPlace = PromoOverlayLogger.ShownPlace.EDIT_ADDRESS;
                    }else if (activity instanceof ShoppingCartActivity) {
                        shoppingPlace = PromoOverlayLogger.ShownPlace.SHOPPING_CART;
                    }else if (activity instanceof WDShoppingBasketActivity) {
                        shoppingPlace = PromoOverlayLogger.ShownPlace.SHOPPING_BASKET;
                    }
                    PromoOverlayLogger.getInstance().logPromoShown(true, getRequestTimeStamp(), getElapsedSinceRequest(), getValidWindow(), getPromo(), launchType, shoppingPlace, promoInfo, null, null, null, null);


                }catch (Exception ex) {
                    // Only the message is logged. If showPromoDialog threw, setPromoShown did not
                    // run, so the next screen tries again.
                    PromoOverlayLogger.getInstance().put("exception_show_po", ex.getMessage());
                }
            }

        } else {
            // Skipped calls are only logged, and only for a paused BaseStartActivity; nothing here
            // retries them.
            if (activity instanceof BaseStartActivity && BaseStartActivity.activityPaused) {
                Logger.d("===========", "======================showPromoOverlayDialog returned: " + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
            }

        }
    }

    /**
     * Reports a block only when the promo overlay would otherwise have appeared, so campaigns
     * already shown or applied are not counted.
     */
    private void trackBlockedByDeeplink() { // send API to server
        if (isActiveForDisplay()
                && !hasShownPromoOverlay()
                && !hasAppliedPromoOverlay()
                && !isAppliedOnCurrentLaunch()) {
            WrendaApiClient.getsInstance().trackPoBlockedByDeeplink(DeepLinkController.sharedController().getCurrentUrl(), getUrl(), new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject responseJson) {
                    Logger.d("POBlockedByDeeplink", responseJson == null ? "" : responseJson.toString());
                }

                @Override
                public void onError(JSONObject errorJson) {
                    Logger.d("POBlockedByDeeplink", errorJson == null ? "" : errorJson.toString());
                }
            });
        }
    }

    /**
     * Clears the static listener, then builds a new one bound to this activity;
     * handleActivityPromo stores it only if its deep-link checks pass.
     */
    public void showPromoOverlay(final Activity activity) {
        if (this.listener != null) {
            this.listener = null;
        }
        this.showPromoOverlayOnMainThread(activity, this.createListener(activity));
    }
    /**
     * No thread switch happens here: handleActivityPromo runs on the caller's thread, which must
     * be the main thread because it shows dialogs.
     */
    private void showPromoOverlayOnMainThread(final Activity activity, final PromoOverlayListener listener) {
        Logger.d("===========", "======================showPromoOverlayDialogOnMainThread: " + (System.currentTimeMillis() - PurpleRainApp.appStartTime));

        handleActivityPromo(activity, listener);
    }

    /**
     * Each listener captures one activity. onUrlLoaded routes page URLs into the deep-link handler
     * and, for a JUMP_MY_BOOKS jump, opens My Projects after a delay.
     */
    private PromoOverlayListener createListener(final Activity activity) {
        return new PromoOverlayListener() {
            @Override
            public void onUrlLoaded(String url) {
                DeepLinkController sharedController = DeepLinkController.sharedController();
                sharedController.handleUrl(url, DeepLinkController.AttributionSource.OTHERS);
                if (sharedController.matchesDeepLinkUrl(url)) {
                    PromoOverlayManager.this.openMyProjectsAfterDeeplink(activity, sharedController);
                }
            }

            @Override
            public void onLoginRequested() {
                try {
                    Intent intent = new Intent(activity, WDInstagramLoginActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCheckoutRequested() {
                try {
                    // Only the two cart screens react; on other screens nothing happens.
                    if (activity instanceof ShoppingCartActivity) {
                        ((ShoppingCartActivity) activity).reloadCartFragment();
                    }else if (activity instanceof WDShoppingBasketActivity) {
                        ((WDShoppingBasketActivity) activity).refreshCart();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends only the register API through RequestMerger, with both flags false; both callbacks are
     * empty, so this method does nothing with the outcome.
     */
    public void requestRegisterPromo() {

        List<String> listApis = new ArrayList<>();
        listApis.add("register");

        RequestMerger.getInstance().merge(false, false, listApis, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onError(JSONObject json) {
            }
        });
    }

    /**
     * Returns true when the reply exists and its result field is true, even if applying it later
     * fails inside the inner catch blocks. Returns false for a null reply, a false result, or a
     * missing result field. Every outcome is logged against the attempt number.
     */
    public boolean handlePromoResponse(final JSONObject responseJson) {
        PromoOverlayLogger.getInstance().setRequestedTimes(++this.requestCount);

        boolean result = false;
        try {
            // App state is refreshed first, whatever the reply holds.
            AppStateManager.sharedManager().update(appContext);
            if (responseJson != null) {
                try {
                    Logger.d("===========", "======================po response:" + (System.currentTimeMillis() - PurpleRainApp.appStartTime));

                    // response error
                    if (!responseJson.getBoolean("result")) {
                        // The session-expired broadcast is local and carries the email when the
                        // reply has one; the failure is logged either way.
                        if (responseJson.optInt("error") == 3) {
                            // Session Key Expired
                            Intent intent = new Intent(HttpHelper.ACTION_SESSION_KEY_EXPIRED);
                            if (!responseJson.isNull("email")) {
                                intent.putExtra("email", responseJson.optString("email"));
                            }
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                        }
                        PromoOverlayLogger.getInstance().logFailedReason(this.requestCount, "server_return_false");

                        AnalyticsTracker.sendEvent(appContext, "Promo Overlay Logging",
                                "request promo overlay failed!",
                                responseJson.toString(),
                                1L);
                        // result is still false here.
                        return result;
                    }

                    try {
                        // Applying comes first, so the stored promo is up to date before any
                        // success broadcast below.
                        applyPromoResponse(responseJson);

                        PromoOverlayLogger.getInstance().logFailedReason(this.requestCount, "success");
                        PromoOverlayLogger.getInstance().setLastServerResponse(responseJson);

                        // A last_push object replays the latest push through GCMIntentService,
                        // after cancelling the notification with id 999.
                        if (responseJson.opt("last_push") != null) {
                            JSONObject lastPush = responseJson.optJSONObject("last_push");
                            if (lastPush != null) {
                                // clear the shown push notification
                                NotificationManager manager = ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE));
                                if (manager != null) {
                                    manager.cancel(999);
                                }

                                // dialog based notifications are only processed on the start screen
                                PushMessage lastPushMessage = PushMessage.fromJsonString(lastPush.toString());
                                boolean canDisplay = false;
                                if (FBYActivity.getLastPossibleActivity() != null && FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity) {
                                    canDisplay = true;
                                }

                                // Dialog pushes (non-empty dialogText) run only when the last
                                // activity is a BaseStartActivity, while other pushes run
                                // anywhere. A push that NotificationDialogHelper has already
                                // processed is skipped, and the application object is the context
                                // when no activity is known.
                                boolean isDialog = lastPushMessage != null && !TextUtils.isEmpty(lastPushMessage.dialogText);
                                if (lastPushMessage != null && ((canDisplay && isDialog) || !isDialog) &&
                                        !NotificationDialogHelper.sharedController().hasProcessed(lastPushMessage)) {
                                    GCMIntentService.processLastPushinPO(FBYActivity.getLastPossibleActivity() != null ? FBYActivity.getLastPossibleActivity() : PurpleRainApp.getLastInstance(), lastPush, lastPushMessage.messageType);
                                }
                            }
                        }
                        if (responseJson.opt("ab_test") != null) {

                            try {
                                FPABTestFromPO.setABTestJsonObject(responseJson.getJSONObject("ab_test"));
                                // For a non-baseline variation of first_launch_po_time_exp_and,
                                // the success broadcast waits until delay_time seconds after
                                // launch, or 5000 ms when unset. For example, delay_time 8 with
                                // 3000 ms elapsed posts the broadcast 5000 ms later; with 9000 ms
                                // elapsed it goes out at once.
                                if (!FPABTestFromPO.isVariationBaseline("first_launch_po_time_exp_and")) {
                                    FPABTestFromPO.ABTestModel model = FPABTestFromPO.getABTestModel("first_launch_po_time_exp_and");
                                    if (model != null) {
                                        long delayTime = model.getDelay_time() > 0 ? model.getDelay_time() * 1000L : 5000L;
                                        long elapsed = System.currentTimeMillis() - BaseStartActivity.launchTimeMillis;
                                        if (elapsed < delayTime) {
                                        // delay result
                                            if (delayStartTime == 0) {
                                                delayStartTime = System.currentTimeMillis();
                                            }

                                            if (delayDuration == 0) {
                                                delayDuration = delayTime - elapsed;
                                            }

                                            long delay = delayTime - elapsed;
                                            try {
                                                if (delay > 0) {
                                                    PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            broadcastPromoSuccess();
                                                        }
                                                    }, delay);
                                                }else {
                                                    broadcastPromoSuccess();
                                                }

                                            }catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }else {
                                            broadcastPromoSuccess();
                                        }
                                    }else {
                                        broadcastPromoSuccess();
                                    }
                                }else {
                                    broadcastPromoSuccess();
                                }

                            }catch (Exception e) {
                                // If the experiment handling throws, no success broadcast is sent
                                // for this reply.
                                e.printStackTrace();
                            }
                        } else {
                            broadcastPromoSuccess();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // Non-JSON failures while applying are logged as unknown_error_3, and
                        // result still becomes true below.
                        try {
                            PromoOverlayLogger.getInstance().logFailedReason(this.requestCount, "unknown_error_3");
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    result = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A null reply is classified by connectivity; the _1 reasons are used only if that
                // first classification itself threw.
                try {
                    if (!DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                        PromoOverlayLogger.getInstance().logFailedReason(this.requestCount, "no_connection_2");
                    }else {
                        PromoOverlayLogger.getInstance().logFailedReason(this.requestCount, "unknown_error_2");

                    }
                } catch (Exception ex) {
                    try {
                        if (!DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                            PromoOverlayLogger.getInstance().logFailedReason(this.requestCount, "no_connection_1");
                        }else {
                            PromoOverlayLogger.getInstance().logFailedReason(this.requestCount, "unknown_error_1");
                            AnalyticsTracker.sendEvent(appContext, "Promo Overlay Logging",
                                    "request promo overlay failed!",
                                    ex.toString(),
                                    1L);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Anything that escapes the blocks above, such as an error from AppStateManager, is
            // logged, and the result so far is returned.
            try {
                PromoOverlayLogger.getInstance().logFailedReason(this.requestCount, "unknown_error_3");
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Local broadcast with action action.get.promooverlay.success and no extras, sent through the
     * captured context, so it reaches receivers in this process.
     */
    public void broadcastPromoSuccess() {
        // notify that the promo overlay request succeeded
        Intent intent = new Intent();
        intent.setAction("action.get.promooverlay.success");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Rate-me is checked before the overlay. At that point the overlay still counts as due, so
     * showRateMeDialog stays quiet; in the opposite order, the shown flag would already be set and
     * both could appear.
     */
    public void onStartScreen(Activity activity) {
        showRateMeDialog(activity);
        PromoOverlayManager.getInstance().showPromoOverlay(activity);

        if (activity instanceof ShoppingCartActivity) {
            ((ShoppingCartActivity) activity).reloadCartFragment();
        }

    }

    /**
     * Offers rate-me on a BaseStartActivity only after the app is initialized and StartActivity's
     * ready flag is set. The deep-link and pending-code checks mirror handleActivityPromo, so
     * rate-me does not compete with a deep-link overlay or a pending code.
     */
    public static void showRateMeDialog(Activity activity) {
        if (!(activity instanceof BaseStartActivity)) {
            return;
        }

        if (!PurpleRainApp.appInitialized) {
            return;
        }

        if (!StartActivity.isAppsflyerReady) {
            return;
        }
        if (DeepLinkController.sharedController().canShowOverlay()) {
            boolean hasOverlayUrl = DeepLinkController.sharedController().shouldShowOverlay();
            boolean isOverlayUrlExisted = DeepLinkController.sharedController().isLaunchedOverlayExisted(DeepLinkController.sharedController().getOverlayUrl());
            if (hasOverlayUrl && !DeepLinkController.sharedController().isDeepLinkFlagSet() && !isOverlayUrlExisted) {
                return;
            }
            if (!DeepLinkController.sharedController().isOverlayExpired() &&
                    hasOverlayUrl) {
                return;
            }
        }

        if ((DeepLinkController.sharedController().hasActivePromo() || PromoCodeStore.sharedController().isPromoPending()) && !DeepLinkController.sharedController().isToDeeplink()) {
            // PO should not display when a promo code exist
            return;
        }

        // show rate me dialog: 1. no deeplink 2. no promo code 3. no po
        boolean hasDeepLink = (DeepLinkController.sharedController().hasActivePromo() || PromoCodeStore.sharedController().isPromoPending()) && !DeepLinkController.sharedController().isToDeeplink();
        // hasPO repeats the four-part check from handleActivityPromo, so rate-me is skipped
        // exactly when the promo overlay is about to be shown.
        boolean hasPO = getInstance().isActiveForDisplay()
                && !getInstance().hasShownPromoOverlay()
                && !getInstance().hasAppliedPromoOverlay()
                && !getInstance().isAppliedOnCurrentLaunch();
        boolean passed = !hasDeepLink && !hasPO;
        if (PurpleRainApp.appInitialized && passed) new com.obrilin.ratememaybe.RateMeMaybe((BaseStartActivity)activity, false).run();
    }

    /**
     * Runs after an overlay is dismissed on a StartActivity. It skips the promo and deep-link
     * checks because the overlay is already gone, but still requires initialization, the ready
     * flag and skipRateMe being false.
     */
    private static void showRateMeAfterLaunch(Activity activity) {
        if (!(activity instanceof StartActivity)) {
            return;
        }

        if (!PurpleRainApp.appInitialized) {
            return;
        }

        PromoOverlayLogger.getInstance().put("isAppsflyerReady", String.valueOf(StartActivity.isAppsflyerReady));
        if (StartActivity.isAppsflyerReady && !StartActivity.skipRateMe){
            new com.obrilin.ratememaybe.RateMeMaybe((StartActivity)activity, false).run();
        }
    }

    /**
     * Acts only when the singleton exists and its dialog is showing; failures are logged and
     * reported, not thrown to the caller.
     */
    public static void adjustResizeDialog(Activity activity) {
        if (PromoOverlayManager.instance != null && PromoOverlayManager.promoDialog != null && PromoOverlayManager.promoDialog.isShowing()) {
            try {
                PromoOverlayManager.promoDialog.adjustResize();
            }catch (Exception ex) {
                Logger.e("PromoOverlay", "adjustResizeDialog: " + ex.getMessage());
                ex.printStackTrace();
                PhotobookLogger.sendExceptionToGA(ex);
            }
        }
    }

    /**
     * Only JUMP_MY_BOOKS jumps navigate, after 500 ms on a Handler bound to the calling thread's
     * looper. A logged-in user goes to My Projects with the deep link's subjump and whether
     * premade books exist; otherwise the user goes to sign-in with ForwardPage naming
     * WDMyProjectsActivity.
     */
    private void openMyProjectsAfterDeeplink(final Activity activity, DeepLinkController deepLinkController) {
        if (deepLinkController.getJumpType() == DeepLinkController.JUMP_MY_BOOKS) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent;

                    if (AccountManager.hasLogin()) {
                        intent = new Intent(activity, WDMyProjectsActivity.class);
                        DeepLinkController.DeepLinkItem currentItem = DeepLinkController.sharedController().getCurrentItem();
                        if (currentItem != null && currentItem.subjump != null && !currentItem.subjump.isEmpty()){
                            intent.putExtra("subjump",currentItem.subjump);
                        }
                        intent.putExtra("show_premadebook_tab", PremadeBookManager.getInstance().hasBooks());
                    } else {
                        intent = new Intent(activity, SigninActivity.class);
                        intent.putExtra("ForwardPage", "WDMyProjectsActivity");
                    }
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }, 500);
        }
    }

    /**
     * True when nothing from deep links stands in the way and the promo is eligible under the
     * valid_window rules and not applied. It does not read hasShownPromoOverlay, so a promo
     * already shown can still count as eligible within its window.
     */
    public boolean isEligibleWithoutDeeplink() {
        if (DeepLinkController.sharedController().canShowOverlay()) {
            boolean hasOverlayUrl = DeepLinkController.sharedController().shouldShowOverlay();
            if (!DeepLinkController.sharedController().isOverlayExpired() &&
                    hasOverlayUrl) {
                return false;
            }
        }

        if ((DeepLinkController.sharedController().hasActivePromo() || PromoCodeStore.sharedController().isPromoPending()) && !DeepLinkController.sharedController().isToDeeplink()) {
            // PO should not display when deeplink with a promo code exist
            return false;
        }

        return PromoOverlayManager.getInstance().isEligibleForOverlay()
                && !PromoOverlayManager.getInstance().hasAppliedPromoOverlay()
                && !PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch();

    }

    /**
     * True when an unexpired deep-link overlay or a pending deep-link or push code exists that is
     * not to-deeplink. Like handleActivityPromo, it ignores whether the overlay URL was already
     * launched.
     */
    public boolean hasPendingDeeplink() {
        if (DeepLinkController.sharedController().canShowOverlay()) {
            boolean hasOverlayUrl = DeepLinkController.sharedController().shouldShowOverlay();
            if (!DeepLinkController.sharedController().isOverlayExpired() &&
                    hasOverlayUrl) {
                return true;
            }
        }

        if ((DeepLinkController.sharedController().hasActivePromo() || PromoCodeStore.sharedController().isPromoPending()) && !DeepLinkController.sharedController().isToDeeplink()) {
            // PO should not display when deeplink with a promo code exist
            return true;
        }else {
            return false;
        }

    }

    /**
     * Implemented per activity by createListener; both dialog kinds call it through the static
     * listener field.
     */
    public interface PromoOverlayListener {
        void onUrlLoaded(String url);

        void onLoginRequested();

        void onCheckoutRequested();
    }
}
