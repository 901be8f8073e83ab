/*
 * Keeps the library's process-wide state in static fields with plain getters and setters, so any
 * code can read it without holding an instance. Most fields are volatile, so a value set on one
 * thread is seen on others; init and getApplication are synchronized around the application field.
 * The upload, holiday card and debug branch URLs fall back to the API base URL while unset or
 * empty. The auto-login customer id is the one value here kept in ConfigStore rather than in
 * memory, and the install id comes from InstallIdStore.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.base.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

/**
 * What the library knows of the running app: the application, which app of the family it is,
 * the current country, the server addresses and keys, the session and the screen on top.
 * The app sets these as it learns them (the session key from the account, the country from the
 * country manager, the activity name from BaseActivity, the server addresses from its server
 * configuration); the library's network and analytics code reads them here.
 */
public class AppContext {

    /** Refreshes texts and locale-dependent state after the app's language changed. */
    public interface LocaleManager {
        /**
         * This class only stores the manager; it never calls these methods itself.
         */
        void updateLocale();

        void refresh();
    }

    /**
     * The ConfigStore key that the getter, setter and remover of the customer id all share.
     */
    private static final String PREF_AUTO_LOGIN_CUSTOMER_ID = "auto_login_customer_id";

    /**
     * Null until init, or until the first getApplication that finds the runtime's application.
     */
    private static BaseApplication application;
    /**
     * PhotoBooks until the app calls setAppName; its string form heads the user agent.
     */
    private static AppType appName = AppType.PhotoBooks;
    /**
     * getCountry copies this to a local, so a single read serves both the null check and the call.
     */
    private static volatile Country country;
    private static LocaleManager localeManager;
    private static volatile String sessionKey;
    private static volatile String serverUrl;
    private static volatile String uploadUrl;
    private static volatile String holidayCardServerUrl;
    private static volatile String debugMenuBranchUrl;
    private static volatile String clientId;
    private static volatile String signKey;
    private static volatile String thisActivityName;
    private static volatile String lastActivityName;

    /** Called by BaseApplication.onCreate; an app on another Application class may call it. */
    public static synchronized void init(Application app) {
        // An Application that already is a BaseApplication is kept as it is, and any other is
        // wrapped; a repeated init replaces the stored object.
        application = BaseApplication.wrap(app);
    }

    /** The running application; found from the Android runtime if init was not called. */
    public static synchronized BaseApplication getApplication() {
        // A lazy fallback: the first call without init asks the runtime and keeps what it finds.
        // If that fails the result stays null, and the next call tries again.
        if (application == null) {
            Application app = currentApplication();
            if (app != null) {
                application = BaseApplication.wrap(app);
            }
        }
        return application;
    }

    private static Application currentApplication() {
        try {
            // Looks up ActivityThread.currentApplication by reflection, since it is not public
            // API; any failure, including a missing class or method, gives null.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static AppType getAppName() {
        return appName;
    }

    public static void setAppName(AppType type) {
        appName = type;
    }

    // ---- country and locale -----------------------------------------------------------------

    /** The code of the current country ("US", "GB", ...), or null before one is set. */
    public static String getCountry() {
        Country current = country;
        return current != null ? current.getCountryCode() : null;
    }

    /** The current country with its locale. */
    public static Country getCountryInfo() {
        return country;
    }

    public static void setCountry(Country current) {
        country = current;
    }

    public static LocaleManager getLocaleManager() {
        return localeManager;
    }

    public static void setLocaleManager(LocaleManager manager) {
        localeManager = manager;
    }

    // ---- session and auto-login -------------------------------------------------------------

    public static String getSessionKey() {
        return sessionKey;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    public static String getAutoLoginCustomerId() {
        // With no stored id this answers null.
        return ConfigStore.instance().getString(PREF_AUTO_LOGIN_CUSTOMER_ID, null);
    }

    public static void setAutoLoginCustomerId(String customerId) {
        ConfigStore.instance().putString(PREF_AUTO_LOGIN_CUSTOMER_ID, customerId);
    }

    public static void removeAutoLoginCustomerId() {
        ConfigStore.instance().remove(PREF_AUTO_LOGIN_CUSTOMER_ID);
    }

    public static String getInstallId() {
        return InstallIdStore.getInstalledId();
    }

    // ---- servers ----------------------------------------------------------------------------

    /** The base URL of the shop's API, e.g. "https://host/api/". */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /** The base URL uploads go to; the API's base URL unless another one was set. */
    public static String urlUpload() {
        return !TextUtils.isEmpty(uploadUrl) ? uploadUrl : serverUrl;
    }

    public static void setUploadUrl(String url) {
        uploadUrl = url;
    }

    /** The API method that takes a photo uploaded from the device. */
    public static String methodLocalUpload() {
        return "prints.upload.local";
    }

    public static String getHolidayCardServerUrl() {
        // The same fallback as urlUpload, and so is getDebugMenuBranchUrl below.
        return !TextUtils.isEmpty(holidayCardServerUrl) ? holidayCardServerUrl : serverUrl;
    }

    public static void setHolidayCardServerUrl(String url) {
        holidayCardServerUrl = url;
    }

    public static String getDebugMenuBranchUrl() {
        return !TextUtils.isEmpty(debugMenuBranchUrl) ? debugMenuBranchUrl : serverUrl;
    }

    public static void setDebugMenuBranchUrl(String url) {
        debugMenuBranchUrl = url;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    /** The key requests are signed with; null until the app sets one. */
    public static String getSignKey() {
        return signKey;
    }

    public static void setSignKey(String key) {
        signKey = key;
    }

    // ---- app and screen ---------------------------------------------------------------------

    public static String getAppFullVersion() {
        BaseApplication app = getApplication();
        // Before an application is known, the version reads as empty rather than failing, so
        // getUserAgent still builds.
        return app != null ? DisplayUtils.getAppFullVersion(app) : "";
    }

    /** "PhotoBooks/5.2.0 (520) (Android 15; Pixel)" */
    public static String getUserAgent() {
        // Built fresh on each call from the app type, the app's version and the device's Android
        // release and model.
        return appName + "/" + getAppFullVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String getThisActivityName() {
        return thisActivityName;
    }

    public static String getLastActivityName() {
        return lastActivityName;
    }

    /** Called when an activity comes to the front. */
    public static void setThisActivityName(String name) {
        // Only a change of screen shifts the names, and a null name is ignored. For example,
        // resuming A, then B, then B again leaves this at B and last at A.
        if (name != null && !name.equals(thisActivityName)) {
            lastActivityName = thisActivityName;
            thisActivityName = name;
        }
    }
}
