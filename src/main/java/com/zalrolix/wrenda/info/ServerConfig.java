/*
 * Decides which backend the app talks to and builds the addresses and API method names it uses
 * there. All state is static and shared process-wide: `serverKind` starts as LIVE and is changed
 * only by `restoreServerKind` or `setServerKind`. `restoreServerKind` reads a system property
 * first, then a JSON entry saved in preferences under "dev_server". `urlServer` and `serverName`
 * turn the kind and the user's country into a host. Each kind change ends in `applyToAppContext`,
 * so the common library always follows the current choice. The remaining helpers add locale,
 * device, client and session parameters to web-page URLs, and the many one-line methods return
 * dotted API method names rather than addresses.
 */
package com.zalrolix.wrenda.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.database.BackupStorage;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsManager;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    public static String debugUrl = "https://s3.amazonaws.com/client.shopapp.example/debug";

    private static String versionCode = null;
    public static String getVersionCode() { return ServerConfig.versionCode; }
    public static void setVersionCode(String versionCode) { ServerConfig.versionCode = versionCode; }

    /**
     * Read through `serverKind()` by every URL builder here, so changing it without calling
     * `applyToAppContext` leaves `AppContext` pointing at the previous server.
     */
    private static ServerKind serverKind = ServerKind.LIVE;
    public static ServerKind serverKind() { return serverKind; }

    public static String sessionKeyParam = "_sessionKey";

    /**
     * The system property that points the app at a server of this machine before it starts, e.g.
     * "http://127.0.0.1:8080": while it is set, the server kind is CUSTOM with that address.
     */
    public static final String SERVER_PROPERTY = "wrenda.server";

    /**
     * Resets to LIVE first, so a kind left from an earlier call never survives when nothing is
     * stored. The system property beats the stored JSON, and the stored JSON beats the default.
     */
    public static ServerKind restoreServerKind(){
        serverKind = ServerKind.LIVE;
        String server = System.getProperty(SERVER_PROPERTY);
        if (!TextUtils.isEmpty(server)) {
            serverUrlOverride = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
            serverKind = ServerKind.CUSTOM;
            // Needed here because the early return skips the call at the end of the method.
            applyToAppContext();
            return serverKind;
        }
        try {
            JSONObject jsonData = null;
            if (jsonData == null) {
                try {
                    // If the stored text is absent or cannot be parsed, the exception is caught
                    // and jsonData stays null, so the kind stays LIVE.
                    String strData = AppPreferences.instance().getString("dev_server", (String) null);
                    jsonData = new JSONObject(strData);
                } catch (Exception e){ e.printStackTrace(); }
            }

            if (jsonData != null) {
                if (jsonData.has("SERVER_KIND")) {
                    // `valueOf` throws on a name that is not a `ServerKind` constant; the outer
                    // catch then leaves the kind at LIVE.
                    serverKind = ServerKind.valueOf(jsonData.getString("SERVER_KIND"));
                }
            }
        } catch (Exception e){ e.printStackTrace(); }

        applyToAppContext();
        return serverKind;
    }

    /**
     * Saves a JSON holding only SERVER_KIND, to a file on external storage and to preferences.
     * Because the whole "dev_server" entry is replaced, any SERVER_URL saved by the two-argument
     * overload is dropped, and `getServerURL` then returns "" unless the system property is set.
     */
    public static ServerKind setServerKind(ServerKind kind) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("SERVER_KIND", kind.name());
            // Only the preferences copy is read back by `restoreServerKind` and `getServerURL`;
            // the file written here is not read anywhere in this class.
            File devDir = new File(Environment.getExternalStorageDirectory() + "/.dev/.pb/.fr_flaNormal");
            String DeveloperFileName = devDir + "/.developer.txt";
            BackupStorage.saveJSONToFile(DeveloperFileName, jsonData);
            AppPreferences.instance().putString("dev_server", jsonData.toString());
        } catch (JSONException e) { e.printStackTrace(); }

        // Assigned even when building the JSON threw, so the in-memory kind can differ from what
        // was persisted.
        ServerConfig.serverKind = kind;
        applyToAppContext();
        return kind;
    }

    /***
     *
     * @param kind - ServerKind
     * @param serverURL - serverURL
     * @return ServerKind
     */
    public static ServerKind setServerKind(ServerKind kind, String serverURL) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("SERVER_KIND", kind.name());
            jsonData.put("SERVER_URL", serverURL);

            File devDir = new File(Environment.getExternalStorageDirectory() + "/.dev/.pb/.fr_flaNormal");
            String DeveloperFileName = devDir + "/.developer.txt";
            BackupStorage.saveJSONToFile(DeveloperFileName, jsonData);
            AppPreferences.instance().putString("dev_server", jsonData.toString());

            String developerServerFullFile = Environment.getExternalStorageDirectory() + "/.dev/.pb/.fr_flaNormal/.custom_developer.txt";
            BackupStorage.saveJSONToFile(developerServerFullFile, jsonData);

        } catch (JSONException e) { e.printStackTrace(); }

        ServerConfig.serverKind = kind;
        applyToAppContext();
        return kind;
    }

    /**
     * Precedence is the system-property override, then SERVER_URL from the stored JSON, then "".
     * It returns "" rather than null, so callers test it with `isEmpty`.
     */
    public static String getServerURL() {
        if (!TextUtils.isEmpty(serverUrlOverride)) {
            return serverUrlOverride;
        }
        try {
            JSONObject jsonData = null;
            if (jsonData == null) {
                try {
                    String strData = AppPreferences.instance().getString("dev_server", (String) null);
                    jsonData = new JSONObject(strData);
                } catch (Exception e){ e.printStackTrace(); }
            }

            if (jsonData != null) {
                if (jsonData.has("SERVER_URL")) {
                    return jsonData.getString("SERVER_URL");
                }
            }
        } catch (Exception e){ e.printStackTrace(); }

        return "";
    }


    /**
     * Only `getClientID` reads this. Until `setVersionName` runs, the client id ends in "-null",
     * so it must be called before the first `applyToAppContext`.
     */
    private static String versionName;
    public static void setVersionName(String vname) {
        versionName = vname;
    }

    private static String clientId;
    public static String getInstallID() {
        return InstallIdStore.getInstalledId();
    }
    /**
     * Rebuilt on every call, so a later country or version change takes effect. For example,
     * country "us" and version "5.2" give "Android-PBUS-5.2".
     */
    public static String getClientID() {
        clientId = "Android-PB" + AppStrings.getCountry().toUpperCase() + "-" + versionName;
        return clientId;
    }


    /**
     * Assigned only in `restoreServerKind` from the system property, and never cleared here. When
     * set, it hides any stored SERVER_URL.
     */
    private static String serverUrlOverride;

    /**
     * Builds host + "/client/dbg_" + month as yyyyMM + "_" + token. The token is the first 16
     * characters of the SHA-256 of a fixed text joined with the month as yyyy-MM. If hashing
     * fails, the token is empty and the URL ends with "_".
     */
    public static String getDebugPWUrl(){
        // Time-based upon current month in UTC
        Date now = new Date();
        // Both formats use UTC and the same `now`, so the yyyyMM key and the yyyy-MM hash input
        // always name the same month, even when called across a month boundary.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String key = sdf.format(now.getTime());
        // A custom server (such as the stand-in on this machine) serves the file as well.
        String host = serverKind() == ServerKind.CUSTOM ? urlServer(true) : "https://cdn.shopapp.example";
        String u = host + "/client/dbg_"+key+"_";

        // append key from combo of random-but-static text and the current time in yyyy-MM
        String keyp1 = "DEBUG_KEY_PLACEHOLDER";
        sdf = new SimpleDateFormat("yyyy-MM");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        key = String.valueOf(sdf.format(now.getTime()));
        String token = "";
        try {
             token = HashUtils.getSHA256(keyp1 + key);
            // Keeps the first 16 characters of the digest string returned by `HashUtils`.
            token = token.substring(0,16);
        } catch (Exception e){
            e.printStackTrace();
            token = "";
        };
        u += token;
        return u;
    }

    /**
     * Hands the chosen server's API address and this client's id to the common library, whose
     * requests and uploads go there.
     */
    public static void applyToAppContext() {
        // `urlServer(true)` depends on the current kind and country, so this has to run after
        // every kind change; the stored custom URL must lack a trailing slash for "/api/" to join
        // cleanly.
        AppContext.setServerUrl(urlServer(true) + "/api/");
        AppContext.setClientId(getClientID());
    }

    /**
     * Returns a method name, not an address; the MyDeals checkout state picks between the products
     * and prints variants.
     */
    public static String urlCheckout() {

        if(MyDealsManager.getInstance().isMyDealsCheckout()){
            return "products.checkout";
        }

        return "prints.checkout";
    }

    public static String urlFAQ() { return urlForStaticPage("FAQs.php"); }
    public static String urlImprint() { return urlForStaticPage("impressum.php"); }

    public static String urlServer(boolean secureProtocol) {
        // A custom server URL is used as is; stage is always plain http.
        if (serverKind() == ServerKind.CUSTOM && !TextUtils.isEmpty(getServerURL())){
            return getServerURL();
        } else if (serverKind() != ServerKind.STAGE) {
            return "http" + (secureProtocol?"s":"") + "://" + serverName();
        } else {
            return "http://" + serverName();
        }
    }

    public static String serverName() {
        if (serverKind() == ServerKind.STAGE) {
            if (AppStrings.isUS()) {
                return "master-api.stage.corp.example";
            } else {
                return "master-api.stage-eu.corp.example";
            }

        } else if (serverKind() == ServerKind.LIVE) {
            if (AppStrings.isUS()) {
                return "pb.mainsite.example";
            } else if (AppStrings.isFR()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isUK()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isDE()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isIT()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isES()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isIE()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isNL()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isPL()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isBE()) {
                return "pb.shopapp-eu.example";
            } else if (AppStrings.isAT()) {
                return "pb.shopapp-eu.example";
            }
        } else if( serverKind() == ServerKind.CUSTOM ) {

            // A stored URL that does not parse leaves url null, and "" is returned.
            URL url = null;
            try {
                url = new URL(getServerURL());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if(url != null){
                return url.getHost();
            } else {
                return "";
            }

        } else {
            if (AppStrings.isUS()) {
                return "pre.corp.example";
            } else {
                return "pre-eu.corp.example";
            }
        }

        // Reached only for LIVE when no listed country matched, so any other country gets the
        // shared European host.
        return "pb.shopapp-eu.example";
    }


    //region SEPA related

    public static String sepaServerName() {
        // Only STAGE differs; LIVE, CUSTOM and every other kind share the same SEPA domain.
        if (serverKind() == ServerKind.STAGE) {
            return "master-api.stage.corp.example";
        }

        return "shopapp-eu.example";
    }
    //endregion


    public static String getTrackShipmentUrl(String deliveryNo, String orderId){
        // `urlForStaticPage` already contains "?", so the extra parameters join with "&".
        // `urlByInsertingLocalId` then finds ".php?" and puts "locale=X&" right after it, giving
        // "tracking_order.php?locale=X&_device=…&deliveryNo=…&orderID=…".
        String urlFormat = "%s&deliveryNo=%s&orderID=%s";
        return urlByInsertingLocalId(String.format(urlFormat, urlForStaticPage("tracking_order.php"), deliveryNo, orderId));
    }

    /**
     * Builds a query of locale, app version, every non-empty entry of `optParams`, then the shared
     * query map and session key, each piece ending in "&". If the URL has no "?", the query is
     * appended after a new "?". Otherwise it is inserted right after the first "?", and its
     * trailing "&" separates it from the parameters already there.
     */
    public static String urlByWebPayInsertingStaff(String url, JSONObject optParams) {

        String urlStr = url;
        try {
            // Analytics failures are caught, so they never stop the URL from being built.
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_without_fp_param", url, 1l);
        }catch (Exception e){
            e.printStackTrace();
        }
        // add fp param
        String locale = AppStrings.LocalIdentifier();
        PackageManager pm = PurpleRainApp.getLastInstance().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(PurpleRainApp.getLastInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Used when the package info or its version name is unavailable.
        String versionName = "1.6.4.0";
        if(pi != null && pi.versionName != null)
            versionName = pi.versionName;

        StringBuilder fpParamBuilder = new StringBuilder();
        fpParamBuilder.append("locale=").append(locale).append("&");
        fpParamBuilder.append("android_version=").append(versionName).append("&");

        if( optParams != null ){
            for (Iterator<String> iterator = optParams.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                // Keys whose value is empty are skipped, so they never appear as "key=" in the
                // query.
                if (!TextUtils.isEmpty(optParams.optString(key))) {
                    fpParamBuilder.append(key).append("=").append(optParams.optString(key)).append("&");
                }

            }
        }

        String finalFPParam = appendQueryParams(fpParamBuilder);
        if (urlStr.indexOf("?") == -1) {
            urlStr = String.format("%s?%s", urlStr, finalFPParam);
        } else {
            // The "?" is escaped because `replaceFirst` takes a regular expression, in which a
            // bare "?" is an operator.
            urlStr = urlStr.replaceFirst("\\?", "?" + finalFPParam);
        }
        try {
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_with_fp_param", url, 2l);
        }catch (Exception e){
            e.printStackTrace();
        }

        return urlStr;
    }

    /**
     * Appends to the caller's builder and returns its whole text, so the result includes the
     * pieces added before the call. Entries come from `WrendaApiClient`'s query map plus the
     * session key, when one exists, and empty values are skipped.
     */
    private static String appendQueryParams(StringBuilder fpParamBuilder) {
        HashMap<String, String> params = WrendaApiClient.getQueryMap();
        WrendaApiClient.addSessionKeyIfHave(params);
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    fpParamBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                }
            }
        }
        String finalFPParam = fpParamBuilder.toString();
        return finalFPParam;
    }


    /**
     * Handles three cases. With ".php?", "locale=X&" goes right after it. With ".php" but no "?",
     * "?locale=X" is appended there. Without ".php", the URL is returned unchanged. `replace` acts
     * on every occurrence, not just the first.
     */
    public static String urlByInsertingLocalId(String url){
        String locale = AppStrings.LocalIdentifier();
        if (url.indexOf(".php?") == -1) {
            if (url.indexOf(".php") != -1) {
                url = url.replace(".php", ".php?locale="+locale);
            }
        }else {
            url = url.replace(".php?", ".php?locale="+locale+"&");
        }
        return url;
    }

    /**
     * The result always contains "?", so callers add further parameters with "&". Device, client
     * and language are appended as given.
     */
    public static String urlForStaticPage(String pageName){
        String strURL = urlServer(true) + "/services/inapp/" + pageName +
                "?_device=" + ServerConfig.getInstallID()
                + "&_app=" + ServerConfig.getClientID()
                + "&_language=" + AppStrings.getLocaleString();
        Logger.s("", pageName);
        return strURL;
    }

    /**
     * Adds "?" before the first key unless the upload base already contains one, and "&"
     * otherwise. For example, a base without "?" and {a=1, b=2} gives "base?a=1&b=2". `HashMap`
     * order is unspecified, so the parameter order may vary.
     */
    public static String urlMethodForNewUpload(HashMap<String, String> map){

        StringBuffer url = new StringBuffer(AppContext.urlUpload());
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();

            if (url.indexOf("?") < 0) {
                url.append("?");
            }else {
                url.append("&");
            }
            url.append(key);
            url.append("=");
            url.append(map.get(key));
        }
        Logger.s("", url.toString());
        return url.toString();
    }



    //region Market-specific URLs

    public static String urlMarketCollect() { return "site.track_events"; }
    //endregion

    //region Account-management specific URLs

    public static String urlForgetPasword() {
        // Like the other dotted strings that follow, this is an API method name, not a full
        // address; nothing in this class joins it to a host.
        return "account.forgot_password";
    }

    //endregion

    //region Site-specific URLs

    public static String promoOverlayDisplayedUrl() { return "site.promo_overlay_displayed"; };

    public static String uploadFacebookEmailUrl() { return "site.upload_facebook_email"; }

    public static String uploadGoogleEmailUrl() { return "site.upload_google_email"; }

    /**
     * Names the server method that records the cart id for abandoned-cart tracking.
     */
    public static String urlCollectCartId() {
        return "customer.track_cart_abandon";
    }

    public static String urlCheckOrder() {
        return "site.query_order";
    }

    public static String urlGenerateSessionKey() {
        return "site.generate_session_key";
    }

    public static String urlCreateFeedback() {
        return "site.create_feedback";
    }

    public static String urlRegisterPushToken() {
        return "site.register_push";
    }

    public static String urlSelfServiceAddGiftMessage() { return "selfservice.add_gift_message"; }
    public static String urlSelfServiceChangeOrderAddress() { return "selfservice.change_order_address"; }
    public static String urlSelfServiceHeartBeat() { return "site.heartbeat"; }
    public static String urlPayloadProtectionFeedback() { return "site.push_notification_echo"; }

    //endregion

    public static String urlCustomerTypeInviteAndEarn() { return "perks.customer_tapped_invite_button"; }
    public static String urlInviteAndEarn() { return "customer.shared"; }

    public static String urlTrackingDeeplinkOpentime() { return "customer.tracking_deeplink_opentime"; }
    public static String urlTrackingInvalidCard() { return "customer.tracking_invalid_card"; }
    public static String urlTrackingPCUChoice() { return "customer.tracking_pcu_event"; }
    public static String urlTrackingGiftPCAChoice() { return "customer.update_gift_pcu_choice"; }
    public static String urlUpdatePTPCUChoice() { return "customer.update_pt_pcu_choice"; }
    public static String urlUpdatePBPCUChoice() { return "customer.update_pb_pcu_choice"; }
    public static String urlUpdateINKPCUChoice() { return "customer.update_ink_pcu_choice"; }
    public static String urlResendEmailVerification() { return "customer.resend_email_verification"; }


    /**
     * The local and remote upload names differ only in their last segment, so the caller chooses
     * between them by where the photo comes from.
     */
    public static String urlLocalUpload() {
        return "prints.upload.local";
    }


    public static String urlServerUpload() {
        return "prints.upload.remote";
    }



    public static String urlOrder() {
        return "customer.get_order";
    }

    public static String urlBookReOrder() {
        return "books.reorder";
    }


    public static String urlBookFetchTemplate() {
        return "books.fetch_template";
    }


    public static String urlBooksRename() {
        return "books.rename";
    }


    public static String urlGetLayoutTemplate() {
        return "books.query_template_update_new";
    }


    public static String urlLivechatTrack() { return "livechat.track_screen"; }

    // preMadeBooks
    public static String urlPreMadeBoooks() { return "customer.get_premade_books"; }

    /**
     * Names the batched launch call that fetches several pieces of start-up data in one request.
     */
    public static String urlGetMultiData() { return "app.launch"; }


    public static String urlAccountCreate() {
        return "account.create";
    }

    public static String urlAccountVerify() {
        return "account.login";
    }

    public static String urlLogout() {
        return "customer.logout";
    }

    public static String urlOrderHistory() {
        return "customer.get_orders";
    }

    public static String urlBonusHistory() {
        return "customer.earn_history";
    }

    public static String urlChangeInfo() {
        return "customer.change_info";
    }

    public static String urlTrackStatus() {
        return "books.track_status";
    }

    public static String urlPreMadeUpdateState() {
        return "customer.update_premade_book_state";
    }


    public static String urlPreMadeBook() {
        return "customer.get_premade_book";
    }

    public static String urlOrderPreview() {
        return "customer.get_order_preview";
    }


    public static String urlGetBtToken() {
        return "prints.get_bt_token";
    }

    /**
     * Paired with `urlGetBtToken` and `urlVaultCreditCard`, which use the same "prints." prefix
     * for card handling.
     */
    public static String urlGetThreeDNonce() { return "prints.get_bt_3ds_nonce"; }


    public static String urlVaultCreditCard() {
        return "prints.vault_credit_card";
    }

    public static String urlGetPrice() {
        return "prints.get_price";
    }

    /**
     * Pricing counterpart of the "products.checkout" name that `urlCheckout` returns for MyDeals
     * checkout; "prints.get_price" serves the other case.
     */
    public static String urlGetMyDealsPrice() {
        return "products.get_price";
    }


    public static String urlNoUpsell() {
        return "prints.no_upsell";
    }

    public static String urlCheckoutUpsell() {
        return "prints.checkout_upsell";
    }

    public static String urlPreCheckout() {
        return "prints.pre_checkout";
    }

    public static String urlSelectBookGetPrice() {
        return "prints.select_book";
    }

    /**
     * Asks the server for the user's region.
     */
    public static String urlGetCountryFromServer() {
        return "site.get_region";
    }

    public static String urlCancelOrder() {
        return "selfservice.cancel_order";
    }

    //region For Livechat
    public static String urlLivechatGetGroupDetail() { return "livechat.get_group_detail"; }
    //endregion

    public static String userAgent(){ return "user-agent=FreePrints";}


}
