/*
 * Keeps the signed-in customer's account as one JSON object. The object lives in a static field
 * and is mirrored into the AccountInfo shared preferences, and many static readers are built over
 * its keys. Every sign-in path (new account, password, auto sign-in, Google or Facebook token)
 * follows one pattern: on success it assigns the response to the field, persists it through
 * saveAccountInfo, resyncs the shipping address manager and then notifies the caller; on error it
 * drops only the in-memory copy. A separate pref_autologin file holds the session key, install id,
 * country, language and an RSA-encrypted email used for automatic sign-in. Logout tears all of
 * this down in a fixed order, and requestUpdate with updateAccountInfo refreshes the object from
 * the server and reports the outcome through a local broadcast.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.client.util.Base64;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.MyDealsManager;
import com.zalrolix.devicedata.BraintreeDeviceData;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeController;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.RsaUtils;
import com.zalrolix.wrenda.tools.SourceLoginManager;
import com.zalrolix.wrenda.utilities.networking.RequestMerger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.account.GoogleLoginHelper;
import com.zalrolix.wrendafr.R;
import com.freeprints.shippingaddress.ShippingAddressManager;
import com.freeprints.shippingaddress.ShippingAddressUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static and reads or writes the shared accountInfo
 * field, so one call's update is immediately seen by all others.
 */
public class AccountManager {

    /**
     * Captured once when the class is first loaded. If the application instance was not available
     * at that moment, saveAccountInfo and loadAccountInfo return without touching preferences for
     * the rest of the process.
     */
    private static Context appContext = PurpleRainApp.getLastInstance();
    /**
     * JSON key of the success flag that updateAccountInfo requires to be true before it accepts a
     * server response.
     */
    private static String resultKey = "result";
    private static String messageKey = "message";
    /**
     * Key of the nested object that holds the default shipping values; getShippingAccountRef and
     * getAccountPhoneNumber read defaultReferId and defaultPhone from inside it.
     */
    public static String defaultValuesKey = "defaultValues";
    public static String emailKey = "email";
    public static String freeNumKey = "freeNum";
    public static String bonusFreeNumKey = "bonusFreeNum";
    public static String defaultPhoneKey = "defaultPhone";
    public static String defaultReferIdKey = "defaultReferId";
    public static String lastOrderNoKey = "last_order_no";
    public static String lastCartIdsKey = "last_cart_ids";
    /**
     * Set from the ospo field whenever saveAccountInfo receives an account with a non-empty value,
     * and reset together with accountOspo when the account is saved as null.
     */
    public static String ospoCode;
    public static String accountOspo;
    /**
     * True from the moment requestUpdate starts a refresh until broadcastResultOfUpdateAccountInfo
     * runs.
     */
    public static boolean accountUpdating;
    /**
     * Current account response. Null means signed out or not yet read from preferences; hasLogin
     * and the isNewTo/isUserBuyOn readers reload it lazily, while most other getters read it as it
     * is and fall back to a default when it is null.
     */
    private static JSONObject accountInfo;
    /**
     * Kept only in memory through setIsELVChargeback and getIsELVChargeback; it is never persisted
     * and is not reset by logout.
     */
    private static boolean elvChargebackFlag;
    /**
     * Makes checkDuplicatedCartID run its check at most once per process.
     */
    private static boolean duplicatedCartChecked = false;
    private static ShippingAddressFlow addressBook;
    /**
     * RSA key loaded from the raw resource on the first successful encryptEmail call and then
     * reused.
     */
    private static PublicKey publicKey;
    private static final int prefsMode = Context.MODE_PRIVATE;

    /**
     * Listener for the try* methods: onSuccess receives the server response after it has been
     * stored, and onFailure receives the server's error object unchanged.
     */
    public interface AccountCallback {
        void onSuccess(JSONObject object);
        void onFailure(JSONObject error);
    }

    /**
     * syncShippingAddress reads the email and reference id from accountInfo, so the field must
     * already hold the new account when this runs.
     */
    private static void refreshAddressState() {
        syncShippingAddress();
    }

    /**
     * Registers a new account and, on success, signs it in straight away with the same bookkeeping
     * as a password sign-in, minus the premade book reload.
     */
    public static void tryCreateAccount(
            String email,
            String password,
            String firstName,
            String lastName,
            String phone,
            String language,
            String invite,
            final AccountCallback callback) {
        WrendaApiClient.JsonCallback innerCallback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                // The field is assigned before anything else because saveAccountInfo, the address
                // sync and getSessionKey all read the static field rather than their arguments.
                accountInfo = response;
                // A new account starts with no remembered payment method; -1 is the same empty
                // value clearLocalInstanceInfo writes.
                AppPreferences.instance().putInt("payment_remeber_pay_method", -1);
                refreshAddressState();
                saveAccountInfo(response);
                ExperimentManager.sharedInstance().clear();
                // Stores the new session key for the next launch; setAutoLoginSessionKey writes
                // nothing when the response carries no sessionKey.
                setAutoLoginSessionKey(getSessionKey());
                notifyLoginSuccess(response, callback);
            }

            @Override
            public void onError(final JSONObject error) {
                // The caller still receives the untouched error object after the in-memory account
                // is dropped.
                clearAccountInfo(error);
                if (callback != null) callback.onFailure(error);
            }
        };
        WrendaApiClient.getsInstance().createAccount(firstName, lastName, email, password, phone, language, invite, innerCallback);
    }

    /**
     * The caller is notified first and the DeveloperPreference update is started afterwards with a
     * no-op completion, so nothing here depends on that update finishing.
     */
    private static void notifyLoginSuccess(JSONObject response, AccountCallback callback){
        if (callback != null) callback.onSuccess(response);
        DeveloperPreference.update(new DoneCallback() {
            @Override
            public void onDone() {}
        });
    }

    /**
     * Drops only the in-memory copy. The saved JSON stays in preferences, so the next hasLogin or
     * other lazy reader reloads whatever was last persisted.
     */
    private static void clearAccountInfo(JSONObject error) {
        AccountManager.accountInfo = null;
    }

    /**
     * Signs in with email and password. On success it also empties and reloads the premade books
     * so that books loaded for any earlier account do not carry over.
     */
    public static void tryLogin(String email, String password, final AccountCallback callback) {
        WrendaApiClient.JsonCallback innerCallback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                accountInfo = response;
                saveAccountInfo(response);
                refreshAddressState();
                setAutoLoginSessionKey(getSessionKey());
                PremadeBookManager.getInstance().clearBooks();
                PremadeBookManager.getInstance().loadBooks(null, true);
                notifyLoginSuccess(response, callback);
                // Here the experiment cache is cleared after the caller is notified, so code
                // running inside onSuccess may still see the previous experiment state.
                ExperimentManager.sharedInstance().clear();
            }

            @Override
            public void onError(final JSONObject error) {
                clearAccountInfo(error);
                if (callback != null) callback.onFailure(error);
            }
        };
        WrendaApiClient.getsInstance().login(email, password, innerCallback);
    }

    /**
     * Restores a session from a stored client id and session key. On success it neither calls
     * setAutoLoginSessionKey nor reloads premade books, so the pref_autologin values stay as they
     * were.
     */
    public static void tryAutoLogin(String clientID, String sessionKey, final AccountCallback callback) {
        WrendaApiClient.JsonCallback innerCallback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                accountInfo = response;
                saveAccountInfo(response);
                refreshAddressState();
                notifyLoginSuccess(response, callback);
                ExperimentManager.sharedInstance().clear();
            }

            @Override
            public void onError(final JSONObject error) {
                clearAccountInfo(error);
                if (callback != null) callback.onFailure(error);
            }
        };
        WrendaApiClient.getsInstance().autoLogin(clientID, sessionKey, innerCallback);
    }

    /**
     * Same success and error handling as tryAutoLogin, but the request goes through a different
     * API client and passes its two identifiers through unchanged.
     */
    public static void tryAutoLoginWithFcInfo(String FCUK_OSPS, String FCUK_CUSTOMER_ID, final AccountCallback callback) {
        FreePrintsApi.JsonCallback innerCallback = new FreePrintsApi.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                accountInfo = response;
                saveAccountInfo(response);
                refreshAddressState();
                notifyLoginSuccess(response, callback);
                ExperimentManager.sharedInstance().clear();
            }

            @Override
            public void onError(final JSONObject error) {
                clearAccountInfo(error);
                if (callback != null) callback.onFailure(error);
            }
        };
        FreePrintsApi.getsInstance().autoLoginWithFcInfo(FCUK_OSPS, FCUK_CUSTOMER_ID, innerCallback);
    }

    /**
     * Signs in with a Google token. The bookkeeping matches tryLogin, except that experiments are
     * cleared before the caller is notified.
     */
    public static void tryLoginUsingGoogleSignToken(
            String google_token,
            String email,
            String name,
            String language,
            String phone,
            String invite,
            String ref,
            final AccountCallback callback) {
        WrendaApiClient.JsonCallback innerCallback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                accountInfo = response;
                saveAccountInfo(response);
                refreshAddressState();
                setAutoLoginSessionKey(getSessionKey());
                PremadeBookManager.getInstance().clearBooks();
                PremadeBookManager.getInstance().loadBooks(null, true);
                ExperimentManager.sharedInstance().clear();
                notifyLoginSuccess(response, callback);
            }

            @Override
            public void onError(final JSONObject error) {
                clearAccountInfo(error);
                if (callback != null) callback.onFailure(error);
            }
        };
        // The client call takes the arguments in a different order from this method's parameters:
        // email and name come first, then the token.
        WrendaApiClient.getsInstance().loginWithGoogle(email, name, google_token, language, phone, invite, ref, innerCallback);
    }

    /**
     * Signs in with a Facebook token and id; success handling is the same as in
     * tryLoginUsingGoogleSignToken.
     */
    public static void tryLoginUsingFacebookToken(
            String facebook_token,
            String facebook_id,
            String email,
            String name,
            String language,
            String phone,
            String invite,
            final AccountCallback callback) {
        WrendaApiClient.JsonCallback innerCallback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                accountInfo = response;
                saveAccountInfo(response);
                refreshAddressState();
                setAutoLoginSessionKey(getSessionKey());
                PremadeBookManager.getInstance().clearBooks();
                PremadeBookManager.getInstance().loadBooks(null, true);
                ExperimentManager.sharedInstance().clear();
                notifyLoginSuccess(response, callback);
            }

            @Override
            public void onError(final JSONObject error) {
                clearAccountInfo(error);
                if (callback != null) callback.onFailure(error);
            }
        };
        // The client call takes email and name first, then the id and token, not the order of the
        // parameters here.
        WrendaApiClient.getsInstance().loginWithFacebook(email, name, facebook_id, facebook_token, language, phone, invite, innerCallback);
    }

    /**
     * Sends an invite code for the given email and stores the returned account, without the
     * address sync, auto-login or experiment steps of a sign-in.
     */
    public static void inviteAndEarnWithEmail(String email, String invite, final AccountCallback callback) {
        WrendaApiClient.JsonCallback innerCallback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                try{
                    String sessionKey = response != null ? response.optString("sessionKey"): null;
                    // Keeps the current session key when the response lacks one. Without this,
                    // saveAccountInfo would pass an empty key to AppContext and the next
                    // getSessionKey would return nothing.
                    if(TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())){
                        response.put("sessionKey", getSessionKey());
                    }
                    accountInfo = response;
                    saveAccountInfo(response);
                    if (callback != null) callback.onSuccess(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(final JSONObject error) {
                clearAccountInfo(error);
                if (callback != null) callback.onFailure(error);
            }
        };
        WrendaApiClient.getsInstance().inviteAndEarn(email, invite, innerCallback);
    }

    /**
     * Logs out after the server rejects the session. The outgoing key is kept under
     * expired_sessionkey before logout wipes it, and the cart change is recorded with the
     * session-expired reason.
     */
    public static void logoutBySessionExpired() {
        if(!TextUtils.isEmpty(getSessionKey())){
            AppPreferences.instance().putString("expired_sessionkey", getSessionKey());
        }
        AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(), AnalyticsTracker.CartChangeReason.REASON_SESSIONEXPIRED);
        performLogout();
    }

    /**
     * Same steps as logoutBySessionExpired; only the cart change reason differs.
     */
    public static void logoutByUser() {
        if(!TextUtils.isEmpty(getSessionKey())){
            AppPreferences.instance().putString("expired_sessionkey", getSessionKey());
        }
        AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(), AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT);
        performLogout();
    }

    /**
     * Unlike the other two logout entry points, this one does not keep the expired key and records
     * the cart change even when nobody is signed in. The logout itself runs only if hasLogin,
     * which may first reload the saved account.
     */
    public static void logoutByUserByLocale() {
        AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(), AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT_LOCALE);
        if (hasLogin()) { // if user has login, do logout
            performLogout();
        }
    }

    private static void performLogout(){
        // This must run while accountInfo still holds the session key: sendLogoutToServer reads it
        // through getSessionKey and returns early once the field is null.
        sendLogoutToServer();
        accountInfo = null;
        // Saving null removes the persisted JSON, clears the ospo values, marks the library
        // account as signed out and sets the AppContext session key to null.
        saveAccountInfo(null);
        clearLocalInstanceInfo();
        // Only the auto-login session key is removed; client_id, country, language and the
        // encrypted email stay in pref_autologin.
        removeAutoLoginSessionKey();
        // The sweepstakes drawer loses its account JSON and is switched back on for the signed-out
        // state.
        SweepstakesDrawerHelper.instance.updateJson(null);
        SweepstakesDrawerHelper.instance.setDrawerEnabled(true);
        BraintreeDeviceData.clearBrainTreeCorrelationId();
        if (!GoogleSignInHelper.getSignStatus()) {
            GoogleLoginHelper.logoutByUser(FBYActivity.getLastPossibleActivity());
        }
        // The sign-out is wrapped so that a failure there does not stop the cleanup steps that
        // follow.
        try {
            SourceLoginManager.getInstance().signOutAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PremadeBookManager.getInstance().clearBooks();
        PBCart.getInstance().clearLastShippingAddress();
        PBCart.getInstance().resetScreenIndex();

        // Sent last, once all local state is cleared, so receivers of this local action see the
        // signed-out state.
        Intent intent = new Intent("action.refresh_8x11_sale");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }

    /**
     * Blanks the saved shipping and payment fields rather than removing them;
     * shippingaddress_reference and payment_remeber_pay_method use -1 as their empty value.
     */
    public static void clearLocalInstanceInfo(){
        AppPreferences.instance().putString("shippingaddress_first_name", "");
        AppPreferences.instance().putString("shippingaddress_last_name", "");
        AppPreferences.instance().putString("shippingaddress_address_line1", "");
        AppPreferences.instance().putString("shippingaddress_address_via", "");
        AppPreferences.instance().putString("shippingaddress_address_numerocivico", "");
        AppPreferences.instance().putString("shippingaddress_address_line2", "");
        AppPreferences.instance().putString("shippingaddress_address_line3", "");
        AppPreferences.instance().putString("shippingaddress_address_line4", "");
        AppPreferences.instance().putString("shippingaddress_city", "");
        AppPreferences.instance().putString("shippingaddress_county", "");
        AppPreferences.instance().putString("shippingaddress_state", "");
        AppPreferences.instance().putInt("shippingaddress_reference", -1);
        AppPreferences.instance().putString("shippingaddress_zipcode", "");
        AppPreferences.instance().putString("shippingaddress_phone", "");
        AppPreferences.instance().putInt("payment_remeber_pay_method", -1);
        AppPreferences.instance().putString("payment_credit_number", "");
        AppPreferences.instance().putString("payment_credit_expiration_date", "");
        AppPreferences.instance().putString("referralOther", "");

        // IE and AT: also clear the saved language
        if (AppStrings.isIE() || AppStrings.isAT())
            AppPreferences.instance().remove("shippingaddress_language_id");

        // remove the saved crafty original selection of this account
        AppPreferences.instance().remove(getEmail() + "crafty_original_select_data");

        // always clear cached banners
        AppPreferences.instance().remove("banners_on_order_page");
        AppPreferences.instance().remove("banners_on_contact_page");
    }

    /**
     * The parameter hides the static field. Every getter called in this method (getBaseId,
     * getSessionKey, getEmail, isReturningUser and so on) reads the field, so callers must assign
     * the field first, as all callers here do.
     */
    public static void saveAccountInfo(JSONObject accountInfo) {
        // With no context nothing happens, not even the library's signed-in flag update.
        if (appContext == null)
            return;

        com.zalrolix.fplib.AccountManager.setHasLogin(accountInfo != null);
        if(accountInfo != null && !TextUtils.isEmpty(accountInfo.optString("ospo"))){
            ospoCode = accountInfo.optString("ospo");
        }

        // A non-null account is written as its JSON text under json; null removes that entry so
        // that loadAccountInfo then yields null.
        SharedPreferences prefs = appContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (accountInfo == null) {
            editor.remove("json");
            accountOspo = null;
            ospoCode = null;
        } else {
            editor.putString("json", accountInfo.toString());
        }
        // commit writes synchronously, so a loadAccountInfo that follows on any thread reads the
        // new value.
        editor.commit();
        // The analytics user id is updated only when customer_base_id is present.
        if (getBaseId() != null) {
            com.alnoro.wrenda.commonlibrary.tools.AnalyticsTracker.setUserId(getBaseId());
        }

        // update session key
        AppContext.setSessionKey(getSessionKey());

        // Any partly typed sign-in name and password kept for the sign-in page are discarded on
        // every save.
        AppPreferences.instance().remove("Sign_page_name");
        AppPreferences.instance().remove("Sign_page_password");

        AppPreferences.instance().remove("pament_upgrade_shipping");
        // Accounts with a non-empty last_order_no skip the first-launch photo selection state.
        if(isReturningUser()){
            AppPreferences.instance().putBoolean("select_photo_first_launch", false);
        }
        // The encrypted email is written only when pref_autologin has none yet. Later saves keep
        // the first stored value, and only setAutoLoginSessionKey overwrites it.
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);
        if(!pref.contains("email")) {
            SharedPreferences.Editor autoLoginEditor = pref.edit();
            if(!TextUtils.isEmpty(getEmail())){
                String usrMail = encryptEmail(getEmail());
                if(!TextUtils.isEmpty(usrMail)) {
                    autoLoginEditor.putString("email", usrMail);
                }
            }
            autoLoginEditor.commit();
        }

        // After a logout every value passed here is null, because the field has already been
        // cleared.
        MyDealsManager.getInstance().updateUserInfo(getSessionKey(), null, getAccountFirstName(), getEmail(), getAccountLastName());
        if (accountInfo != null) {
            // Device data is requested 5000 ms after a successful save rather than inline.
            PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BraintreeDeviceData.requestDeviceDataAtLaunch(null);
                }
            }, 5000L);
            // Each ab_test entry becomes an analytics user property named ABTest plus its id. For
            // example, "checkout":"B" gives ABTest.checkout = B, and "checkout":{"ab_result":"A"}
            // gives ABTest.checkout = A; values of any other type are skipped.
            JSONObject abTestInfo = accountInfo.optJSONObject("ab_test");
            if (abTestInfo != null) {
                Iterator<?> ids = abTestInfo.keys();
                while (ids.hasNext()) {
                    String id = (String)ids.next();
                    Object ab_result = abTestInfo.opt(id);
                    if (ab_result instanceof String) {
                        AmplitudeTracker.setUserProperty("ABTest." + id, (String) ab_result);
                    }else if (ab_result instanceof JSONObject) {
                        AmplitudeTracker.setUserProperty("ABTest." + id, ((JSONObject)ab_result).optString("ab_result"));
                    }
                }
            }
        }
    }

    /**
     * Returns a freshly parsed object on every call. When nothing is saved, the default "" fails
     * to parse, the exception is reported and null is returned, which is how hasLogin stays false
     * after logout.
     */
    public static JSONObject loadAccountInfo() {
        if (appContext == null)
            return null;

        SharedPreferences prefs = appContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        JSONObject accountInfo = null;
        try {
            accountInfo = new JSONObject(prefs.getString("json", ""));
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        return accountInfo;
    }

    /**
     * Null when there is no account or customer_base_id is absent or JSON null.
     */
    public static String getBaseId() {
        if (accountInfo != null && !accountInfo.isNull("customer_base_id")) {
            try {
                return accountInfo.getString("customer_base_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * optString turns a non-string value into its text form instead of failing.
     */
    public static String getExtBaseId() {
        if (accountInfo != null && !accountInfo.isNull("ext_base_id")) {
            return accountInfo.optString("ext_base_id");
        }
        return null;
    }

    /**
     * Changes only the in-memory object; it reaches preferences only on the next saveAccountInfo.
     * hasLogin may reload the saved account first if the field was null.
     */
    public static void updateShippingAddress(JSONObject address) {
        if (hasLogin()) {
            try {
                accountInfo.put(defaultValuesKey, address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In-memory only, like updateShippingAddress; nothing happens when no account is loaded.
     */
    public static void updateFreeCount(int freeCount) {
        if (accountInfo == null) {
            return;
        }
        try {
            accountInfo.put(freeNumKey, freeCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily restores the account from preferences, so the first call after a cold start can
     * return true without any network request.
     */
    public static boolean hasLogin() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        return accountInfo != null;
    }

    /**
     * Starts from the size controller's free price and replaces it with freeNum when present. For
     * example, if the free price is 10 and the account has freeNum 3, the result is 3; if the key
     * is missing, getInt throws and 10 is kept.
     */
    public static int getFreeCount() {
        int freeNum = SizeController.sharedController().getFreePrice();
        if (accountInfo != null) {
            try {
                freeNum = accountInfo.getInt(freeNumKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return freeNum;
    }

    public static boolean isMyDealsFromDrawerEnabled() {
        if (accountInfo != null) {
            return PageViewUtils.optBoolean(accountInfo, "mydeals_drawer_enable", false);
        }

        return false;
    }

    /**
     * Follows social_usage, then the photo source name in lower case, then the period. Each
     * year-month key is mapped to the epoch milliseconds of the first day of that month in the
     * default time zone, with its value kept as a string. Keys that do not parse are skipped, and
     * any missing level yields an empty map.
     */
    public static Map<Long, String> getPrintedMonthsData(PhotoSource photoSource, String period) {
        Map<Long, String> values = new HashMap<Long, String>();
        if (accountInfo != null) {
            JSONObject socialUsage = accountInfo.optJSONObject("social_usage");
            if (socialUsage != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
                JSONObject usage = socialUsage.optJSONObject(photoSource.getName().toLowerCase());
                if (usage != null) {
                    usage = usage.optJSONObject(period);
                    if (usage != null) {
                        Iterator<?> keys = usage.keys();
                        while (keys.hasNext()) {
                            String key = (String)keys.next();
                            String value = usage.optString(key);

                            try {
                                Date date = format.parse(key);
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                // Pins every entry to day 1, so all keys for the same month map to
                                // the same timestamp.
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                values.put(calendar.getTime().getTime(), value);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return values;
    }

    /**
     * Zero when there is no account or share_earn_num is missing.
     */
    public static int getEarnedFreedCount() {
        int freeNum = 0;
        if (accountInfo != null) {
            try {
                freeNum = accountInfo.getInt("share_earn_num");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return freeNum;
    }

    /**
     * Returns true when the size of the last entry in last_order_info.products equals the given
     * sizeType, for any type. A missing object or array makes getJSONObject or getJSONArray throw,
     * leaving the result false.
     */
    public static boolean isLastOrderSmallHard(PhotoBook.PrintType sizeType) {
        boolean smallHard = false;
        if (accountInfo != null) {
            try {
                JSONObject last_order_info = accountInfo.getJSONObject("last_order_info");
                if (last_order_info != null) {
                    JSONArray products = last_order_info.getJSONArray("products");
                    if (products != null && products.length() > 0) {
                        String lastProduct = products.getString(products.length() - 1);
                        smallHard = productSizeOf(lastProduct) == sizeType;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return smallHard;
    }

    /**
     * Order matters because matching is by substring: "5x7soft" also contains "5x7", so it must be
     * tested first. For example, a code containing 5x7soft gives SmallSoft and one containing only
     * 5x7 gives SmallHard; unmatched codes fall back to SmallSoft.
     */
    private static PhotoBook.PrintType productSizeOf(String productCode) {
        if (productCode.contains("5x7soft")) {
            return PhotoBook.PrintType.SmallSoft;
        }
        if (productCode.contains("5x7")) {
            return PhotoBook.PrintType.SmallHard;
        }
        if (productCode.contains("8x11")) {
            return PhotoBook.PrintType.LargeHard;
        }
        if (productCode.contains("6x6")) {
            return PhotoBook.PrintType.SquareSmallSoft;
        }
        if (productCode.contains("8x8")) {
            return PhotoBook.PrintType.SquareSmallHard;
        }
        if (productCode.contains("12x12")) {
            return PhotoBook.PrintType.SquareLargeHard;
        }
        return PhotoBook.PrintType.SmallSoft; // default
    }

    /**
     * Null when there is no account or the email is absent or JSON null.
     */
    public static String getEmail() {
        String email = null;
        if (accountInfo != null && !accountInfo.isNull(emailKey)) {
            try {
                email = accountInfo.getString(emailKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return email;
    }

    /**
     * Blanks last_order_no to an empty string, and only when it is present and not null. After
     * that, isReturningUser returns false until the next account refresh.
     */
    public static void setLastOrderNo() {
        if (accountInfo != null && !accountInfo.isNull(lastOrderNoKey)) {
            try {
                accountInfo.put(lastOrderNoKey, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getLastOrderNo() {
        String lastOrderNo = null;
        if (accountInfo != null && !accountInfo.isNull(lastOrderNoKey)) {
            try {
                lastOrderNo = accountInfo.getString(lastOrderNoKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lastOrderNo;
    }

    /**
     * Always returns a list, empty when there is no account or no last_cart_ids entry.
     */
    public static ArrayList<String> getLastCartIDs() {
        ArrayList<String> ret = new ArrayList<>();
        if (accountInfo != null && !accountInfo.isNull(lastCartIdsKey)) {
            try {
                JSONArray lastCartIDJsonArray = accountInfo.optJSONArray(lastCartIdsKey);
                for (int i = 0; i < lastCartIDJsonArray.length(); i++) {
                    ret.add(lastCartIDJsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Compares the CartOrderManager cart code with each stored id, ignoring case.
     */
    public static boolean isDuplicatedCartID() {
        ArrayList<String> duplicatedCartIDs = getLastCartIDs();
        if (duplicatedCartIDs != null &&
                duplicatedCartIDs.size() > 0) {
            String lastCartID = CartOrderManager.getInstance().getCartCode();
            for (String duplicatedCartID : duplicatedCartIDs) {
                if (lastCartID.equalsIgnoreCase(duplicatedCartID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the checkout state when the current cart code matches one of the account's last cart
     * ids.
     */
    public static void checkDuplicatedCartID() {
        if (duplicatedCartChecked) return;
        // The flag is set before the login check, so a call made while signed out still uses up
        // the single check.
        duplicatedCartChecked = true;

        if (!AccountManager.hasLogin()) return;
        if (!isDuplicatedCartID()) {
            return;
        }
        try {
            AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(), AnalyticsTracker.CartChangeReason.REASON_DUPLICATED);
            // A match is recorded with the duplicated reason and the cart returns to the default
            // checkout state. The finally block clears the checkout-clicked flag whenever a match
            // was found, even if the reset threw.
            PBCart.getInstance().handleCheckoutState(PBCart.CheckoutState.Default);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PBCart.setCheckoutClicked(false);
        }
    }

    /**
     * True only for a non-empty last_order_no.
     */
    public static boolean isReturningUser() {
        String lastOrderNo = getLastOrderNo();
        return !TextUtils.isEmpty(lastOrderNo);
    }

    /**
     * Missing, JSON null or 0 counts as new, and any other integer as an existing customer. A
     * value that is not an integer is reported and also treated as new.
     */
    public static boolean isNewToFP() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        int isCustomerFP = 0;
        if (accountInfo != null && !accountInfo.isNull("is_customer_fp")) {
            try {
                isCustomerFP = accountInfo.getInt("is_customer_fp");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return isCustomerFP == 0;
    }

    public static boolean isNewToPT() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        int isCustomerPT = 0;
        if (accountInfo != null && !accountInfo.isNull("is_customer_pt")) {
            try {
                isCustomerPT = accountInfo.getInt("is_customer_pt");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return isCustomerPT == 0;
    }

    /**
     * Boolean flags are read with a default of false, so an account without is_customer_fc counts
     * as new.
     */
    public static boolean isNewToFC() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        return !PageViewUtils.optBoolean(accountInfo, "is_customer_fc", false);
    }

    public static boolean isNewToGift() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        return !PageViewUtils.optBoolean(accountInfo, "is_customer_fg", false);
    }

    public static boolean isNewToInk() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        return !PageViewUtils.optBoolean(accountInfo, "is_customer_ink", false);
    }

    /**
     * Reads is_real_customer_ink, a different flag from the one isNewToInk uses.
     */
    public static boolean isNewToInkMyOrders() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        return !PageViewUtils.optBoolean(accountInfo, "is_real_customer_ink", false);
    }

    /**
     * True only for a positive pt_purchase_count. A missing key gives 0, and a non-integer value
     * is reported and also gives 0; the four isUserBuyOn methods that follow use the same rule for
     * their own counts.
     */
    public static boolean isUserBuyOnPT() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        int ptPurchaseCount = 0;
        if (accountInfo != null && !accountInfo.isNull("pt_purchase_count")) {
            try {
                ptPurchaseCount = accountInfo.getInt("pt_purchase_count");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return ptPurchaseCount > 0;
    }

    public static boolean isUserBuyOnFP() {
        if (accountInfo == null)
            accountInfo = loadAccountInfo();

        int fpPurchaseCount = 0;
        if (accountInfo != null && !accountInfo.isNull("fp_purchase_count")) {
            try {
                fpPurchaseCount = accountInfo.getInt("fp_purchase_count");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return fpPurchaseCount > 0;
    }

    public static boolean isUserBuyOnInk() {
        if (accountInfo == null) {
            accountInfo = loadAccountInfo();
        }

        int inkPurchaseCount = 0;
        if (accountInfo != null && !accountInfo.isNull("ink_purchase_count")) {
            try {
                inkPurchaseCount = accountInfo.getInt("ink_purchase_count");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return inkPurchaseCount > 0;
    }

    public static boolean isUserBuyOnFcuk() {
        if (accountInfo == null) {
            accountInfo = loadAccountInfo();
        }

        int purchaseCount = 0;
        if (accountInfo != null && !accountInfo.isNull("fc_purchase_count")) {
            try {
                purchaseCount = accountInfo.getInt("fc_purchase_count");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return purchaseCount > 0;
    }

    public static boolean isUserBuyOnGift() {
        if (accountInfo == null) {
            accountInfo = loadAccountInfo();
        }

        int purchaseCount = 0;
        if (accountInfo != null && !accountInfo.isNull("gift_purchase_count")) {
            try {
                purchaseCount = accountInfo.getInt("gift_purchase_count");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return purchaseCount > 0;
    }

    /**
     * Null when there is no account or cc_num is missing.
     */
    public static String getCCNumber() {
        String ccNo = null;
        if (accountInfo != null) {
            try {
                ccNo = accountInfo.getString("cc_num");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ccNo;
    }

    /**
     * True only when both recharge_agreement_id and cc_num are present and non-empty; a missing
     * key throws, is reported and leaves false.
     */
    public static boolean getRememberForUser() {
        boolean remember = false;
        if (accountInfo != null) {
            try {
                String agreementId = accountInfo.getString("recharge_agreement_id");
                String ccNo = accountInfo.getString("cc_num");
                remember = !agreementId.isEmpty() && !ccNo.isEmpty();
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return remember;
    }

    /**
     * Reads the server's remembered_for_user flag directly, unlike getRememberForUser, which
     * derives its answer from the stored agreement and card.
     */
    public static boolean getRememberSwitchValue() {
        if (accountInfo != null) {
            return PageViewUtils.optBoolean(accountInfo, "remembered_for_user", false);
        }

        return false;
    }

    /**
     * Defaults to an empty string rather than null, unlike getCCNumber.
     */
    public static String getRechargeAgreementId() {
        String agreementId = "";
        if (accountInfo != null && !accountInfo.isNull("recharge_agreement_id")) {
            try {
                agreementId = accountInfo.getString("recharge_agreement_id");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return agreementId;
    }

    /**
     * Reads defaultReferId from the defaultValues object. If either is missing, the exception is
     * reported and null is returned.
     */
    public static String getShippingAccountRef() {
        if (accountInfo != null && !accountInfo.isNull(defaultValuesKey)) {
            try {
                return accountInfo.getJSONObject(defaultValuesKey).getString(defaultReferIdKey);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return null;
    }

    public static String getAccountLastName() {
        if (accountInfo != null && !accountInfo.isNull("last_name")) {
            try {
                return accountInfo.getString("last_name");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return null;
    }

    public static String getAccountFirstName() {
        if (accountInfo != null && !accountInfo.isNull("first_name")) {
            try {
                return accountInfo.getString("first_name");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return null;
    }

    /**
     * Same lookup and fallback as getShippingAccountRef, for defaultPhone.
     */
    public static String getAccountPhoneNumber() {
        if (accountInfo != null && !accountInfo.isNull(defaultValuesKey)) {
            try {
                return accountInfo.getJSONObject(defaultValuesKey).getString(defaultPhoneKey);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return null;
    }

    /**
     * Null when there is no account or invite_code is missing.
     */
    public static String getInviteCode() {
        String invite = null;
        if (accountInfo != null) {
            try {
                invite = accountInfo.getString("invite_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return invite;
    }

    /**
     * Maps email_verify_needed to 1 and email_verify_sent to 2; any other, empty or missing status
     * gives 0.
     */
    public static int getEmailStatus() {
        if (accountInfo != null && !accountInfo.isNull("email_verify_status")) {
            String email_verify_status = accountInfo.optString("email_verify_status");
            if(!TextUtils.isEmpty(email_verify_status)) {
                if ("email_verify_needed".equals(email_verify_status)) {
                    return 1;
                } else if ("email_verify_sent".equals(email_verify_status)) {
                    return 2;
                }
            }
        }
        return 0;
    }

    public static void requestUpdate() {
        requestUpdate(null);
    }

    /**
     * Without an account, the callback gets onError with null and no request is made. Otherwise
     * accountUpdating is set and a merged request asking only for the customer data is handed the
     * caller's callback.
     */
    public static void requestUpdate(WrendaApiClient.JsonCallback callback) {
        if (accountInfo == null) {
            if(callback != null) {
                callback.onError(null);
            }
            return;
        }

        try {
            Logger.d("remaincount",
                    "Account.update()");
            accountUpdating = true;
            List<String> requiredApis = new ArrayList<String>();
            requiredApis.add("customer");
            RequestMerger.getInstance().merge(false, false, requiredApis, callback);
        } catch (Exception e) {
            // If starting the request throws, listeners get a failure broadcast, which also clears
            // accountUpdating, while the callback still gets onSuccess with the unchanged current
            // account.
            broadcastResultOfUpdateAccountInfo(false);
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
            if(callback != null) {
                callback.onSuccess(accountInfo);
            }
        }
    }

    public static void onUpdateSuccess(JSONObject result){
        updateAccountInfo(result);
    }

    public static void onUpdateFailed(JSONObject result){
        // Shows the server's message as a short toast; the stored account is not changed.
        ToastHelper.makeText(appContext, result.optString(HttpHelper.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the account only when the new object's email matches the current one, ignoring
     * case. For example, a stored Foo@x with an incoming foo@x is accepted. A missing email on
     * either side throws inside the try, is logged, and leaves the account unchanged. Unlike
     * updateAccountInfo, it neither resyncs addresses nor broadcasts.
     */
    public static void updateDirectly(JSONObject newAccountInfo) {
        try {
            if (accountInfo != null && newAccountInfo != null
                    && getEmail().equalsIgnoreCase(newAccountInfo.getString(emailKey))) {
                String sessionKey = newAccountInfo.optString("sessionKey");
                // Keeps the current session key when the incoming object has none, for the same
                // reason as in inviteAndEarnWithEmail.
                if(TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())){
                    newAccountInfo.put("sessionKey", getSessionKey());
                }
                accountInfo = newAccountInfo;
                saveAccountInfo(accountInfo);
                Logger.e("Account", "account info updated");
                ExperimentManager.sharedInstance().clear();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Sends a reset request and passes both results through. A failure also drops the in-memory
     * account, so the next lazy read reloads it from preferences.
     */
    public static void tryResetPassword(String email, final AccountCallback callback) {
        WrendaApiClient.JsonCallback innerCallback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                if (callback != null) callback.onSuccess(response);
            }

            @Override
            public void onError(final JSONObject error) {
                clearAccountInfo(error);
                if (callback != null) callback.onFailure(error);
            }
        };
        WrendaApiClient.getsInstance().resetPassword(email, innerCallback);
    }

    /**
     * Makes sure the address manager knows the current user, then initialises it with the
     * account's reference id and the deep-link referral and loads the addresses for the account
     * email.
     */
    private static void syncShippingAddress () {
        setAddressUserInfo();
        String referral = DeepLinkController.sharedController().getReferral();
        String refId = getShippingAccountRef();
        ShippingAddressManager.getInstance().init(refId, referral).loadAddresses(getEmail());
    }

    /**
     * Rebuilds the address user info when none is set or when the account email differs from the
     * one the address utilities hold. With no account email and existing info, nothing changes.
     */
    public static void setAddressUserInfo () {
        if (ShippingAddressManager.getInstance().getUserInfo() == null || (getEmail() != null && !getEmail().equals(ShippingAddressUtils.getUserEmail()))) {
            ShippingAddressUtils.ShippingAddressBuilder builder = new ShippingAddressUtils.ShippingAddressBuilder();
            builder.setUser(getAccountFirstName(), getAccountLastName(), getEmail());
            builder.setLoggedIn(true);
            ShippingAddressManager.getInstance().setUserInfo(builder.build());
        }
    }

    /**
     * Created on first call and reused for the whole process; logout does not reset it.
     */
    public static ShippingAddressFlow getAddressBook() {
        if (addressBook == null) {
            addressBook = new ShippingAddressFlow();
        }
        return addressBook;
    }

    public static boolean hasAddress() {
        return  ShippingAddressManager.getInstance().hasAddress(getEmail());
    }

    /**
     * Copies every elv entry as a string. Returns null when there is no elv object, and also when
     * there is no account, because the resulting exception is caught.
     */
    public static HashMap<String, String> getELVInforamtions(){
        try {
            if(accountInfo.has("elv")) {
                JSONObject elv = accountInfo.getJSONObject("elv");
                HashMap<String, String> map = new HashMap<String, String>();
                JSONArray jArray = elv.names();
                for (int i = 0; i < jArray.length(); i++) {
                    String key = (String) jArray.get(i);
                    String value = elv.getString(key);
                    map.put(key, value);
                }
                return map;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static boolean getIsELVChargeback(){
        return elvChargebackFlag;
    }

    public static void setIsELVChargeback(boolean isChargeBack){
        elvChargebackFlag = isChargeBack;
    }

    /**
     * Null when no account is loaded or sessionKey is missing.
     */
    public static String getSessionKey(){
        try {
            if (accountInfo != null && accountInfo.has("sessionKey")) {
                return accountInfo.getString("sessionKey");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fire-and-forget: nothing waits for the reply, success is only logged, and a server error is
     * shown as a toast. Without a session key nothing is sent.
     */
    public static void sendLogoutToServer() {
        if (TextUtils.isEmpty(getSessionKey())) {
            return;
        }
        try {
            WrendaApiClient.getsInstance().logout(new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject o) {
                    Logger.d("Logout", o.toString());
                }

                @Override
                public void onError(JSONObject o) {
                    ToastHelper.makeText(appContext, o.optString(HttpHelper.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Accepts a server refresh only when result is true. On acceptance it keeps the current
     * session key if the response has none, updates the sweepstakes drawer, saves, resyncs
     * addresses and broadcasts success.
     */
    public static void updateAccountInfo(JSONObject response) {
        try {
            // A response without a result key makes getBoolean throw, which ends in the failure
            // broadcast below.
            if (response != null && response.getBoolean(resultKey)) {
                String sessionKey = response.optString("sessionKey");
                if(TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())){
                    response.put("sessionKey", getSessionKey());
                }
                accountInfo = response;
                SweepstakesDrawerHelper.instance.updateJson(accountInfo);
                saveAccountInfo(accountInfo);
                syncShippingAddress();
                Logger.e("Account", "account info updated");
                broadcastResultOfUpdateAccountInfo(true);
                ExperimentManager.sharedInstance().clear();
            } else {
                if (response != null && !response.getBoolean(resultKey)) {
                    // Error code 3 only shows the server message and sends no broadcast. Any other
                    // error code, or a null response, is turned into an exception so that
                    // listeners receive a failure broadcast.
                    if (response.optInt("error") != 3) {
                        throw new Exception("Exception-getAccountInfo");
                    }
                    if (response.optString(messageKey) != null) {
                        ToastHelper.makeText(appContext, response.optString(messageKey), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    throw new Exception("Exception-getAccountInfo");
                }
            }
        } catch (Exception e) {
            broadcastResultOfUpdateAccountInfo(false);
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Clears accountUpdating and sends refresh_remain_count, with isGetAccountInfoSuccessfully
     * carrying the outcome.
     */
    public static void broadcastResultOfUpdateAccountInfo(boolean isSuccess){
        accountUpdating = false;
        Intent intent = new Intent();
        intent.setAction("refresh_remain_count");
        intent.putExtra("isGetAccountInfoSuccessfully", isSuccess);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Missing account, missing ab_test or a missing experiment all count as baseline. Otherwise
     * the stored value must equal "A" exactly, matching case.
     */
    public static boolean isVariationBaseline(String experimentName){
        if(accountInfo != null){
            JSONObject ab_tests = accountInfo.optJSONObject("ab_test");
            if(ab_tests != null){
                String experimentResult = ab_tests.optString(experimentName, "A");
                return experimentResult.equals("A");
            }
        }
        return true;
    }

    /**
     * Returns false only when the experiment object's ab_result is "B" (any case) and its
     * is_active flag is true; every other case counts as baseline.
     */
    public static boolean isActiveVariationBaseline(String experimentName){
        if(accountInfo != null){
            JSONObject ab_tests = accountInfo.optJSONObject("ab_test");
            if(ab_tests != null){
                JSONObject test = ab_tests.optJSONObject(experimentName);
                if(test != null && "B".equalsIgnoreCase(test.optString("ab_result"))){
                    if(PageViewUtils.optBoolean(test, "is_active", false)){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes client_id only when it differs from the stored value, avoiding a commit on every
     * launch.
     */
    public static void setAutoLoginInstallId(String installId){
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);
        if(!installId.equals(pref.getString("client_id",""))){
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putString("client_id", installId);
            prefEditor.commit();
        }
    }

    /**
     * Nothing is written for an empty key. Otherwise the key, install id, country, language and,
     * when it can be encrypted, the email are committed together, overwriting any earlier email.
     */
    public static void setAutoLoginSessionKey(String sessionKey){
        if(!TextUtils.isEmpty(sessionKey)) {
            SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);
            SharedPreferences.Editor autoLoginEditor = pref.edit();
            autoLoginEditor.putString("autologin_sessionkey", sessionKey);
            autoLoginEditor.putString("client_id", ServerConfig.getInstallID());
            autoLoginEditor.putString("country", AppStrings.getCountry());
            if(!TextUtils.isEmpty(CountryManager.sharedManager().getLanguage())) {
                autoLoginEditor.putString("launguage", CountryManager.sharedManager().getLanguage());
            }
            if(!TextUtils.isEmpty(getEmail())){
                String usrMail = encryptEmail(getEmail());
                if(!TextUtils.isEmpty(usrMail)) {
                    autoLoginEditor.putString("email", usrMail);
                }
            }
            autoLoginEditor.commit();
            // Mirrors ext_base_id into AppContext as the auto-login customer id; it may be null.
            AppContext.setAutoLoginCustomerId(getExtBaseId());
        }
    }

    // encrypts the email with the bundled public key and returns it Base64 encoded, or null on failure
    private static String encryptEmail(String email){
        // When loading the key fails, publicKey stays null, so the next call tries again and this
        // call returns null.
        if(publicKey == null) {
            InputStream secKey = PurpleRainApp.getLastInstance().
                    getResources().openRawResource(R.raw.sec_key);
            try {
                publicKey = RsaUtils.loadPublicKey(secKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(publicKey != null){
            try {
                // The email bytes use the platform default charset, are RSA-encrypted and then
                // encoded as a Base64 string for storage.
                return Base64.encodeBase64String(RsaUtils.encryptData(email.getBytes(), publicKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Country and language are compared and committed separately; a null or empty language leaves
     * the stored one unchanged.
     */
    public static void setAutoLoginCountry(String country, String launguage){
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);
        if(!country.equals(pref.getString("country",""))){
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putString("country", country);
            prefEditor.commit();
        }
        if(!TextUtils.isEmpty(launguage)) {
            if(!launguage.equals(pref.getString("launguage",""))){
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putString("launguage", launguage);
                prefEditor.commit();
            }
        }
    }

    /**
     * Removes only the session key and the AppContext customer id, so a later sign-in can reuse
     * the stored client id, country and email.
     */
    public static void removeAutoLoginSessionKey(){
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", prefsMode);
        SharedPreferences.Editor autoLoginEditor = pref.edit();
        autoLoginEditor.remove("autologin_sessionkey");
        autoLoginEditor.commit();
        AppContext.removeAutoLoginCustomerId();
    }

    /**
     * Reads the per-app count from free_num_multy. A missing entry gives 0 through optInt, and a
     * missing object throws, is caught and also gives 0.
     */
    public static int getAppFreeCount(String appName) {
        if (accountInfo != null) {
            try {
                JSONObject freeCount = accountInfo.optJSONObject("free_num_multy");
                return freeCount.optInt(appName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * False unless test_cc_num is present and reads as a boolean; other values are reported and
     * leave false.
     */
    public static boolean isTestCC() {
        boolean isTestCC = false;

        if (accountInfo != null && !accountInfo.isNull("test_cc_num")) {
            try {
                isTestCC = accountInfo.getBoolean("test_cc_num");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return isTestCC;
    }

    /**
     * Restores the saved account if needed and hands it to the drawer, which may receive null when
     * nobody is signed in.
     */
    public static void loadSweepstakesDrawerInfo() {
        if (accountInfo == null) {
            accountInfo = loadAccountInfo();
        }
        SweepstakesDrawerHelper.instance.updateJson(accountInfo);
    }

    /**
     * Only the integer 1 enables the card; missing, 0 or any other value disables it.
     */
    public static boolean shouldShowHolidayCard() {
        if (accountInfo == null) {
            accountInfo = loadAccountInfo();
        }

        int holiday_card_enable = 0;
        if (accountInfo != null && !accountInfo.isNull("holiday_card_enable")) {
            try {
                holiday_card_enable = accountInfo.getInt("holiday_card_enable");
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return holiday_card_enable == 1;
    }
    /**
     * Unlike shouldShowHolidayCard, this does not reload the account from preferences, so it
     * returns false until the account has been loaded.
     */
    public static boolean hasPlacedHolidayCardOrderThisYear(){
        boolean rslt = false;
        if (accountInfo != null && !accountInfo.isNull("is_holiday_card_ordered_this_year")){
            rslt = PageViewUtils.optBoolean(accountInfo, "is_holiday_card_ordered_this_year", rslt);
        }
        return rslt;
    }
}
