/*
 * Manages Google sign-in for photo selection: it builds a GoogleApiClient with scopes chosen from
 * the configured photo sources, starts the sign-in activity once connected, trades the returned
 * server auth code for OAuth tokens and then fetches the user profile. Tokens, expiry, save time,
 * user id and name live in the "google_account_pref" shared preferences, while the static
 * accessToken and userId fields hold the latest values and are reloaded whenever getUserOAuthInfo
 * reads the preferences. ensureValidToken compares the saved token time with expires_in and asks
 * the app server for a new token when the old one is stale. A lazily built DriveSession wraps a
 * Drive client bound to the last signed-in account and downloads files with an optional hash
 * check. The sign-out methods wipe the stored values and, in two of the three, reconnect the
 * client, which then either restarts sign-in or revokes access.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.network.BuildInfo;
import com.zalrolix.fplib.tools.PreferenceStore;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import retrofit2.Call;

/**
 * Process-wide singleton that also serves as the connection listener for each GoogleApiClient it
 * builds, so onConnected and onConnectionFailed act on whatever fragment and activity were last
 * passed to connectClient.
 */
public class GoogleSignInHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "f";
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static GoogleSignInHelper instance = null;
    /**
     * Created by getDriveSession; its two fields are nulled by clearDriveSession and rebuilt on
     * the next getDriveSession call.
     */
    private DriveSession driveSession;

    /**
     * Held weakly, so the singleton does not keep a finished activity or fragment reachable; every
     * reader checks get() for null before using it.
     */
    private WeakReference<FragmentActivity> activityRef;
    private WeakReference<Fragment> fragmentRef;
    /**
     * Replaced on each connectClient call; onConnected uses the current one for the sign-in intent
     * or for revoking access.
     */
    private GoogleApiClient apiClient;

    /**
     * Sent as the server client id in requestServerAuthCode and as client_id in the direct token
     * exchange.
     */
    public static String clientId;
    protected static String clientSecret;
    /**
     * The constructor overwrites this default with the configured redirect URL when the singleton
     * is built.
     */
    public static String REDIRECT_URL = "http://localhost/google_redirect_url";
    /**
     * userId and accessToken are static and are overwritten by getUserOAuthInfo, by the token
     * fetches and by the refresh; either may be null after a failed read or a sign-out.
     */
    protected static String userId;
    protected static String accessToken;

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Overwrites all three values; because the constructor calls it, values set here before the
     * first getInstance call are replaced by the configured ones.
     */
    public static void init(String clientid, String clientsecret, String redirectUrl){
        clientId = clientid;
        clientSecret = clientsecret;
        REDIRECT_URL = redirectUrl;
    }

    private GoogleSignInHelper(){
        // Requires AppContext to be initialised with a config before the first getInstance call.
        init(AppContext.getInstance().getConfig().getGoogleClientId(), AppContext.getInstance().getConfig().getGoogleClientSecret(), AppContext.getInstance().getConfig().getGoogleRedirectUrl());
    }

    /**
     * Synchronized so that concurrent first calls still produce a single instance.
     */
    public static synchronized GoogleSignInHelper getInstance() {
        if (instance == null) {
            instance = new GoogleSignInHelper();
        }
        return instance;
    }

    /**
     * Picks the OAuth scopes from the photo source list. In the standalone library Drive is always
     * requested. Example, not standalone, sources ["picasa"]: only the photos library scope;
     * sources ["GoogleDrive","Picasa"]: both; a null or empty list: Drive only; a non-empty list
     * with neither name: an empty array.
     */
    public static Scope[] getGoogleScopes(){
        Scope[] scope = {};
        boolean isPicasa = hasScope("Picasa");
        boolean isDrive = false;
        if(AppContext.getInstance().getConfig().isStandaloneLibrary()){
            isDrive = true;
        }else{
            isDrive = hasScope("GoogleDrive");
        }


        if(isPicasa && isDrive){
            scope = new Scope[]{new Scope("https://www.googleapis.com/auth/drive.readonly"), new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")};
        }else{
            if(isPicasa){
                scope = new Scope[]{new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")};
            }else if(isDrive){
                scope = new Scope[]{new Scope("https://www.googleapis.com/auth/drive.readonly")};
            }else{
                if(AppContext.getInstance().getPhotoSources() == null || AppContext.getInstance().getPhotoSources().length() == 0){
                    scope = new Scope[]{new Scope("https://www.googleapis.com/auth/drive.readonly")};
                }
            }
        }
        return scope;
    }

    /**
     * Case-insensitive match of the name against each string in the photo source array; a null
     * array gives false.
     */
    private static boolean hasScope(String fileType){
        JSONArray scopeJson = AppContext.getInstance().getPhotoSources();
        if(scopeJson == null){
            return false;
        }else{
            for(int i= 0; i< scopeJson.length(); i++){
                if(fileType.equalsIgnoreCase(scopeJson.optString(i))){
                    return true;
                }
            }
            return false;
        }

    }


    /**
     * Returns true with no network call while the saved token is within its lifetime; otherwise it
     * runs the blocking refresh. Synchronized, so concurrent callers never refresh at the same
     * time.
     */
    public synchronized boolean ensureValidToken(){
        return isTokenFresh() ? true : refreshAccessToken();
    }

    //only check token exist or not and saved date, does not do network check.
    public boolean isTokenFresh() {
        // The pattern must match the one saveTokens uses for token_date, or parsing fails and the
        // method returns false.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date(System.currentTimeMillis());

        try {
            // getUserOAuthInfo returns null when no access token or id is stored; the lookup below
            // then throws and the catch turns that into false, as it does for any parse or cast
            // failure.
            HashMap<String, Object> options = getUserOAuthInfo();
            String date = (String) options.get("token_date");
            if (TextUtils.isEmpty(date))
                return false;

            // expires_in is saved in seconds with putLong; for example 3600 gives 3,600,000 ms.
            long expiresInMilis = 1000 * (long) options.get("expires_in");
            Date tokenDate = simpleDateFormat.parse(date);
            // Elapsed time since the save must stay below the lifetime. Example: saved at
            // 10:00:00, checked at 10:30:00, elapsed 1,800,000 ms against 3,600,000 ms, so the
            // token counts as fresh; a saved expires_in of 0 always gives false.
            return new Date(now.getTime() - tokenDate.getTime()).getTime() < expiresInMilis;
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

        return false;
    }


    /**
     * Asks the app server for a new access token using the stored refresh token. call.execute
     * blocks, so this must run off the main thread. Returns true only after the new token has been
     * saved.
     */
    public boolean refreshAccessToken() {
        HashMap<String, Object> userOAuthInfo = getUserOAuthInfo();
        if (userOAuthInfo != null) {
            String refreshToken = (String) userOAuthInfo.get("refresh_token");
            if (TextUtils.isEmpty(refreshToken))
                return false;
            // Only the four listed app types use this path; any other app type gets false without
            // a request.
            if (AppType.FreePrints == com.alnoro.wrenda.commonlibrary.data.AppContext.getAppName() || AppType.PhotoBooks == com.alnoro.wrenda.commonlibrary.data.AppContext.getAppName()
                    || AppType.PhotoTitles == com.alnoro.wrenda.commonlibrary.data.AppContext.getAppName() || AppType.EasyTitle == com.alnoro.wrenda.commonlibrary.data.AppContext.getAppName()) {
                FPApiStores apiStores = RetrofitClient.getService(FPApiStores.class);
                Call<JSONObject> call = apiStores.refreshGoogleAccessToken(refreshToken, "refresh_token");
                JSONObject result = null;
                if (call != null) {
                    try {
                        // An IOException leaves result null, which falls through to false.
                        result = call.execute().body();
                    } catch (IOException e) {
                    }
                }
                // The server wraps the token data in a "jsonObj" object next to a success flag;
                // both must be present.
                if (result != null && result.optBoolean(BuildInfo.KEY_SUCCESS, false) && !result.isNull("jsonObj")) {
                    try {
                        JSONObject jsonObject = result.getJSONObject("jsonObj");
                        accessToken = jsonObject.getString("access_token");
                        int expiresIn = jsonObject.getInt("expires_in");
                        String tokenType = jsonObject.getString("token_type");
                        // Passes the same refresh token back so it stays stored; token_date is
                        // reset to now, which restarts the freshness window, and the saved code is
                        // cleared.
                        saveTokens("google_account_pref", null, tokenType, accessToken, refreshToken, expiresIn);
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }
        }
        return false;
    }




    /**
     * Stores the fragment and its activity, builds a client that asks for email, a server auth
     * code for clientId, the appstate scope and the scopes from getGoogleScopes, then connects. A
     * null fragment still replaces fragmentRef but leaves the previous activityRef in place.
     */
    public void connectClient(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
        if(fragment != null){
            activityRef = new WeakReference<>(fragment.getActivity());
        }

        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestServerAuthCode(clientId)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), getGoogleScopes())
                    .build();

            // Built with the application context, so the client does not hold the activity.
            apiClient = new GoogleApiClient.Builder(AppContext.getInstance().getContext())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }catch (Exception e){
            e.printStackTrace();
            Logger.i(TAG, "GoogleApiClient API client error." + e.getLocalizedMessage());
        }

        // connect returns at once; the outcome arrives later through onConnected or
        // onConnectionFailed.
        apiClient.connect();
    }

    /**
     * Handles the sign-in activity result and reports through the callback. Every failure path
     * calls onHideProgress; on success, fetchAccessToken makes the later call once tokens and
     * profile are fetched.
     */
    public void handleSignInResultWithCallback(int requestCode, Intent data, PhotoSelectionListener callback) {
        // Matches the request code onConnected passes to startActivityForResult; results with
        // other codes are ignored.
        if (requestCode == 291) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result != null && result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if(acct != null) {
                        String authCode = acct.getServerAuthCode();
                        fetchAccessToken(authCode, callback);
                    }else{
                        if (callback != null) {
                            callback.onHideProgress();
                        }
                    }
                }else{
                    if (callback != null) {
                        callback.onHideProgress();
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, e.getLocalizedMessage());

                if (callback != null) {
                    callback.onHideProgress();
                }
            }
        }
    }

    /**
     * Same as handleSignInResultWithCallback but with no listener: an empty auth code is skipped
     * and failures are only logged.
     */
    public void handleSignInResult(int requestCode, Intent data) {
        if (requestCode == 291) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result != null && result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if(acct != null) {
                        String authCode = acct.getServerAuthCode();
                        if(!TextUtils.isEmpty(authCode)){
                            fetchAccessToken(authCode, null);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Trades the auth code for tokens, then loads the profile. Standalone builds call Google
     * directly via exchangeAuthCodeAsync; others go through the app server, then request userinfo.
     * The listener gets onShowProgress when the profile is saved and onHideProgress when a step
     * fails.
     */
    public void fetchAccessToken(final String authCode, final PhotoSelectionListener listener) {
        if(AppContext.getInstance().getConfig().isStandaloneLibrary()){
            exchangeAuthCodeAsync(authCode, listener);
            return;
        }
        FPApiStores apiStores = RetrofitClient.getService(FPApiStores.class);
        Observable<JSONObject> call = apiStores.getGoogleAccessToken(REDIRECT_URL, "authorization_code",authCode);
        RetrofitClient.request(call, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                onAuthResponse((JSONObject) data);
            }

            void onAuthResponse(JSONObject jsonObj) {

                try {
                    // A missing payload means the server could not make the exchange, so the
                    // caller's progress indicator is dismissed.
                    if(jsonObj.isNull("jsonObj")){
                        if (listener != null) {
                            listener.onHideProgress();
                        }
                        return;
                    }

                    JSONObject response =jsonObj.getJSONObject("jsonObj");
                    String tokenType = response.optString("token_type");
                    // optInt yields 0 when the field is absent, and a saved expiry of 0 makes
                    // isTokenFresh return false on the next check.
                    int expiresIn = response.optInt("expires_in");
                    accessToken = response.optString("access_token");
                    String refreshToken = response.optString("refresh_token");
                    // An empty refresh token in the response keeps the stored one, because
                    // saveTokens writes it only when non-empty.
                    saveTokens("google_account_pref", authCode, tokenType, accessToken, refreshToken, expiresIn);

                    // Requested with the token just received, so it runs only after saveTokens has
                    // stored it.
                    Observable<JSONObject> call = RetrofitClient.getService(ApiStores.class).getJSONFromUrl(BuildInfo.toStandIn("https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=" + accessToken));
                    RetrofitClient.request(call, new ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            onUserInfoResponse((JSONObject) data);
                        }

                        void onUserInfoResponse(JSONObject response) {
                            // Stays false for a null response, which leads to onHideProgress
                            // below.
                            boolean isSuccess = false;

                            if (response != null) {
                                AnalyticsTracker.accountLogInLogInReceivedSuccess("Google");

                                if (response != null) {
                                    try {
                                        userId = response.optString("id");
                                        String userName = response.optString("name");
                                        saveUserInfo("google_account_pref", userId, userName);
                                        saveProfilePicture(response.optString("picture"));
                                        isSuccess = true;
                                    } catch (Exception e) {

                                    }
                                }
                            }

                            if (listener != null) {
                                if (isSuccess) {
                                    // Called on success, after the id, name and picture are
                                    // stored.
                                    listener.onShowProgress();
                                } else {
                                    listener.onHideProgress();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            if (listener != null) {
                                listener.onHideProgress();
                            }
                            // The failure analytics event is sent after the listener is told.
                            AnalyticsTracker.accountLogInLogInReceivedFailure();
                        }

                        @Override
                        public void onFinish() {

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                Logger.d("restoreDeviceId", errorMsg);
                // Server failures dismiss the caller's progress indicator.
                if (listener != null) {
                    listener.onHideProgress();
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Standalone path: two chained AsyncTasks. The first sends the auth code to the token endpoint
     * on a worker thread and saves the tokens; its onPostExecute starts the second, which loads
     * userinfo with the returned token and reports to the listener on the main thread.
     */
    public void exchangeAuthCodeAsync(final String authCode, final PhotoSelectionListener listener) {
        AsyncTask<Void, Void, String> getTokenTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return fetchToken();
            }

            @Override
            protected void onPostExecute(String accessToken) {
                onTokenReceived(accessToken);
            }

            // Runs on the worker thread from doInBackground; the parameters form the
            // authorization-code grant built from the static client settings.
            protected String fetchToken(Void... params) {
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("alt", "json");
                requestParams.put("client_id", clientId);
                requestParams.put("client_secret", clientSecret);
                requestParams.put("redirect_uri", REDIRECT_URL);
                requestParams.put("grant_type", "authorization_code");
                requestParams.put("approval_prompt", "force");
                requestParams.put("access_type", "offline");
                requestParams.put("prompt", "consent");
                requestParams.put("code", authCode);

                // A null response is logged and yields null, which is then passed on to the user
                // info task.
                JSONObject response = BuildInfo.ask("https://accounts.google.com/o/oauth2/token", requestParams);
                if (response != null) {
                    try {
                        String tokenType = response.optString("token_type");
                        int expiresIn = response.optInt("expires_in");
                        // Writes the static field, so getAccessToken sees the new token before the
                        // user info step runs.
                        accessToken = response.optString("access_token");
                        String refreshToken = response.optString("refresh_token");

                        // Save received token values
                        saveTokens("google_account_pref", authCode, tokenType, accessToken, refreshToken, expiresIn);
                        // This value reaches onTokenReceived through onPostExecute.
                        return accessToken;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.e(TAG, "getAccessToken response json = null ");
                }

                return null;
            }

            protected void onTokenReceived(String accessToken) {
                super.onPostExecute(accessToken);

                // Created only after the token task has finished, so user info is never requested
                // before a token attempt completes.
                AsyncTask<Void, Void, Boolean> getUserInfoTask = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return fetchUserInfo();
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        onUserInfoFetched(isSuccess);
                    }

                    // Runs on the worker thread; accessToken here is the onTokenReceived
                    // parameter, meaning the value returned by fetchToken.
                    protected Boolean fetchUserInfo(Void... params) {
                        HashMap<String, String> requestParams = new HashMap<>();
                        requestParams.put("alt", "json");
                        requestParams.put("access_token", accessToken);
                        JSONObject response = BuildInfo.get("https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=" + accessToken);

                        if (response != null) {
                            try {
                                userId = response.optString("id");
                                String userName = response.optString("name");
                                saveUserInfo("google_account_pref", userId, userName);
                                saveProfilePicture(response.optString("picture"));
                                // True only after the id, name and picture have all been stored.
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return false;
                    }

                    // Runs on the main thread via onPostExecute, so the listener may update the UI
                    // directly.
                    protected void onUserInfoFetched(Boolean isSuccess) {
                        if (listener != null) {
                            if (isSuccess) {
                                listener.onShowProgress();
                            } else {
                                listener.onHideProgress();
                            }
                        }
                    }
                };
                getUserInfoTask.execute();
            }
        };
        getTokenTask.execute();
    }

    /**
     * The picture URL goes to PreferenceStore, not to the Google preferences file; sign-out stores
     * null here.
     */
    private static void saveProfilePicture(String picture) {
        PreferenceStore.instance().putString("picture", picture);
    }

    /**
     * Reads the stored OAuth values and, as a side effect, reloads the static accessToken and
     * userId. Returns null when either is missing. If reading throws, such as ClassCastException
     * when a key holds another type, every key is removed and both fields are nulled.
     */
    protected static HashMap getUserOAuthInfo() {
        SharedPreferences preferences = AppContext.getInstance().getContext().getSharedPreferences("google_account_pref", 0);
        try {
            accessToken = preferences.getString("access_token", null);
            userId = preferences.getString("id", null);
            if (accessToken == null || userId == null) {
                Logger.w("google_login", "No oauth token retrieved");
                return null;
            } else {
                return readOAuthPrefs(preferences);
            }
        } catch (Exception e) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("access_token");
                editor.remove("token_type");
                editor.remove("refresh_token");
                editor.remove("expires_in");
                editor.remove("token_date");
                editor.remove("code");
                editor.remove("id");
                editor.remove("name");
                // commit writes synchronously, so later reads in the same call see the cleared
                // file.
                editor.commit();
            } catch (Exception ignored) {
            }

            accessToken = null;
            userId = null;
            return null;
        }
    }

    /**
     * Every key gets a default, so the map holds an empty string or 0 in place of null; expires_in
     * is read as a long to match putLong in saveTokens.
     */
    private static HashMap readOAuthPrefs(SharedPreferences preferences) {
        HashMap options = new HashMap();
        options.put("access_token", preferences.getString("access_token", ""));
        options.put("token_type", preferences.getString("token_type", ""));
        options.put("refresh_token", preferences.getString("refresh_token", ""));
        options.put("expires_in", preferences.getLong("expires_in", 0L));
        options.put("token_date", preferences.getString("token_date", ""));
        options.put("code", preferences.getString("code", ""));
        options.put("id", preferences.getString("id", ""));
        options.put("name", preferences.getString("name", ""));
        return options;
    }

    /**
     * Writes the token fields and always resets token_date to now. Per SharedPreferences, a null
     * string value removes the key, so null tokens or a null code delete those entries, while the
     * refresh token is written only when non-empty.
     */
    private static void saveTokens(String prefSaveKey, String code, String tokenType, String accessToken, String refreshToken, long expiresIn) {
        Context context = AppContext.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences(prefSaveKey, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("access_token", accessToken);
        editor.putString("token_type", tokenType);
        if (!TextUtils.isEmpty(refreshToken)) {
            editor.putString("refresh_token", refreshToken);
        }

        editor.putLong("expires_in", expiresIn);
        // Local-time format that isTokenFresh parses back.
        editor.putString("token_date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(new Date(System.currentTimeMillis())));
        editor.putString("code", code);
        editor.commit();
    }

    /**
     * Null id or name removes the key, after which getUserOAuthInfo returns null and getSignStatus
     * reports signed out.
     */
    private static void saveUserInfo(String prefSaveKey, String id, String name) {
        Context context = AppContext.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences(prefSaveKey, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("id", id);
        editor.putString("name", name);
        editor.commit();
    }


    /**
     * True only when both an access token and an id are stored; each call rereads the preferences
     * and reloads the static fields.
     */
    public static boolean getSignStatus() {
        HashMap<String, Object> oauthInfo = getUserOAuthInfo();
        return oauthInfo != null;
    }

    /**
     * Nulls both fields so the next getDriveSession rebuilds them from the last signed-in account.
     */
    public void clearDriveSession() {
        if (driveSession != null) {
            driveSession.drive = null;
            driveSession.credential = null;
        }
    }

    /**
     * Does nothing unless signed in. Clears the Drive session and cookies, removes tokens, refresh
     * token, user info and picture, then reconnects with the last fragment if it is still alive.
     */
    public static void signout() {
        if (GoogleSignInHelper.getSignStatus()) {

            GoogleSignInHelper.getInstance().clearDriveSession();
            DisplayUtils.deleteAllCookies();
            saveTokens("google_account_pref", null, null, null, null, 0L);
            // Needed because saveTokens keeps the stored refresh token when given an empty one.
            AppContext.getInstance().getContext().getSharedPreferences("google_account_pref", 0).edit().remove("refresh_token").commit();
            saveUserInfo("google_account_pref", null, null);
            saveProfilePicture(null);
            // The reconnect reaches onConnected, which restarts sign-in for a live
            // SelectPhotoFragment or else revokes access.
            if(GoogleSignInHelper.getInstance().fragmentRef!= null && GoogleSignInHelper.getInstance().fragmentRef.get() != null){
                GoogleSignInHelper.getInstance().connectClient(GoogleSignInHelper.getInstance().fragmentRef.get());
            }
        }
    }

    /**
     * Same clearing as signout(), but always reconnects with the given fragment, which also
     * becomes the held fragment for onConnected.
     */
    public static void signout(Fragment fragment) {
        if (GoogleSignInHelper.getSignStatus()) {
            GoogleSignInHelper.getInstance().clearDriveSession();
            DisplayUtils.deleteAllCookies();

            saveTokens("google_account_pref", null, null, null, null, 0L);
            AppContext.getInstance().getContext().getSharedPreferences("google_account_pref", 0).edit().remove("refresh_token").commit();
            saveProfilePicture(null);
            saveUserInfo("google_account_pref", null, null);
            GoogleSignInHelper.getInstance().connectClient(fragment);
        }
    }

    /**
     * Clears login state like the sign-out methods but passes the stored refresh token back to
     * saveTokens so it stays in preferences, and does not reconnect the client.
     */
    public static void resetLoginStatus() {
        if (GoogleSignInHelper.getSignStatus()) {
            GoogleSignInHelper.getInstance().clearDriveSession();
            DisplayUtils.deleteAllCookies();
            // Read again because getSignStatus does not return the map; this read runs before
            // saveTokens removes the access token.
            HashMap<String, Object> oauthInfo = getUserOAuthInfo();
            saveTokens("google_account_pref", null, null, null, oauthInfo != null ? (String)oauthInfo.get("refresh_token") : null, 0L);
            saveProfilePicture(null);
            saveUserInfo("google_account_pref", null, null);
        }
    }

    /**
     * Posted to the UI thread because it starts an activity from a fragment. With a live activity
     * and a SelectPhotoFragment it launches sign-in; in every other case it revokes the app's
     * access.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.i(TAG, "API client connected.");
        AppContext.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activityRef != null && activityRef.get() != null && fragmentRef != null && fragmentRef.get() != null && fragmentRef.get() instanceof SelectPhotoFragment){
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);

                    // startActivityForResult on a fragment not attached to an activity throws
                    // IllegalStateException, so a detached fragment is skipped.
                    if(fragmentRef.get().isAdded()) {
                        fragmentRef.get().startActivityForResult(signInIntent, 291);
                    }
                }else{
                    // Reached, for example, when the client is reconnected after sign-out while
                    // the held fragment is gone or of another type; the result is only logged.
                    Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(
                            new ResultCallback() {
                                @Override
                                public void onResult(Result result) {
                                    onSignOutResult((Status) result);
                                }

                                public void onSignOutResult(Status status) {
                                    if (status.isSuccess()) {
                                        Logger.e(TAG, "GoogleApiClient sign out sucess");
                                    } else {
                                        Logger.e(TAG, "GoogleApiClient sign out failed");
                                    }
                                }
                            });
                }
            }
        });

    }

    /**
     * Only logged; no reconnect is attempted here.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Logger.i(TAG, "GoogleApiClient connection suspended");
    }

    /**
     * Without a resolution, shows the platform error dialog on the held activity if it is alive;
     * with one, starts the resolution flow on that activity using request code 3. With no live
     * activity, neither happens.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.i(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());
        if (!connectionResult.hasResolution()) {
            // show the localized error dialog.
            if(activityRef!= null && activityRef.get() != null) {
                try {
                    GoogleApiAvailability.getInstance().getErrorDialog(activityRef.get(), connectionResult.getErrorCode(), 0).show();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            return;
        }
        // The failure has a resolution. Resolve it.
        try {
            if(activityRef!= null && activityRef.get() != null) {
                connectionResult.startResolutionForResult(activityRef.get(), 3);
            }
        } catch (IntentSender.SendIntentException e) {
            Logger.e(TAG, "Exception while starting resolution activity", e);
        }
    }


    /**
     * Hashes the file through FileHashUtil; any failure returns an empty string, which cannot
     * match a non-empty expected hash in downloadFile.
     */
    private String computeFileHash(String srcFilePath){
        FileInputStream srcFileInputStream = null;
        try{
            srcFileInputStream = new FileInputStream(srcFilePath);
            return FileHashUtil.getStreamHash(srcFileInputStream);
        }catch (Exception e){
            return "";
        }finally {
            // closeQuietly also accepts the null stream left when opening the file failed.
            IOUtils.closeQuietly(srcFileInputStream);
        }
    }

    /**
     * Inner, non-static class, so it reaches computeFileHash and the static sign-out of the outer
     * helper. initDriveSession fills the fields and clearDriveSession nulls them.
     */
    public class DriveSession {
        public Drive drive;
        public GoogleAccountCredential credential;

        public void signOut() {
            GoogleSignInHelper.signout();
        }



        /**
         * Downloads a Drive file by id into a temp file in the cache directory, then renames it to
         * the destination. Returns false when signed out, when the id is null or empty, on
         * IOException, or when a given hash does not match. drive must already be set through
         * getDriveSession.
         */
        public boolean downloadFile(String googleId, String md5Str, String dstFilePath) {
            if(!getSignStatus()){
                return false;
            }

            FileOutputStream fileOutputStream = null;
            if (googleId != null && googleId.length() > 0) {
                boolean isSuccess = true;
                try {
                    File file = File.createTempFile("gdrive-", null, AppContext.getInstance().getContext().getCacheDir());
                    fileOutputStream = new FileOutputStream(file);
                    // Download the file content from the Drive API into the temp file
                    drive.files().get(googleId).executeMediaAndDownloadTo(fileOutputStream);
                    // With no expected hash the rename alone decides; if the rename fails, the
                    // code goes on to the hash comparison.
                    if (TextUtils.isEmpty(md5Str) && file.renameTo(new File(dstFilePath))) {
                        return true;
                    }
                    String tmpFileHash = computeFileHash(file.getAbsolutePath());
                    // The file is moved only when its hash equals md5Str; otherwise the method
                    // reports failure.
                    if(tmpFileHash.equals(md5Str) && file.renameTo(new File(dstFilePath))){
                        return true;
                    }
                    isSuccess = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    isSuccess = false;
                } finally {
                    // The output stream is closed on every path, including the early returns.
                    IOUtils.closeQuietly(fileOutputStream);
                }
                return isSuccess;
            }
            return false;
        }

    }


    /**
     * Synchronized, and calls initDriveSession on every call, so fields nulled by
     * clearDriveSession are rebuilt on the next access.
     */
    public synchronized DriveSession getDriveSession() {
        if (driveSession == null) {
            driveSession = new DriveSession();
        }
        initDriveSession();
        return driveSession;
    }

    /**
     * Builds the credential from the last signed-in account with the Drive read-only scope, then
     * the Drive client from it. Without such an account both fields stay null.
     */
    private void initDriveSession() {
        if (driveSession.credential== null){
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(AppContext.getInstance().getContext());
            if (acct != null) {
                driveSession.credential = GoogleAccountCredential.usingOAuth2(
                        AppContext.getInstance().getContext(), Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));

                driveSession.credential.setSelectedAccount(acct.getAccount());
            }
        }

        // Built only once a credential exists, and left as is once set.
        if (driveSession.drive == null && driveSession.credential != null){
            driveSession.drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), driveSession.credential)
                    .setRootUrl(BuildInfo.toStandIn(Drive.DEFAULT_ROOT_URL))
                    .build();
        }
    }


    /**
     * Always returns an empty string.
     */
    public String getDefaultName() {
        return "";
    }


}
