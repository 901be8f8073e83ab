/*
 * Builds and sends the app's backend requests, mostly as POSTs that name the server method in the
 * "_method" query field and carry the session key and a first-launch flag among the form fields.
 * Public methods fill a parameter map and hand it to a few private senders. Each sender skips the
 * request when no current country is set, swaps a null callback for an empty one, and enqueues the
 * call on the Retrofit service. Answers come back through JsonCallback, which splits on the result
 * flag, broadcasts a session-expired intent for error code 3, and turns any failure into
 * HttpHelper's fallback JSON. The blocking variants (executeSync, postSync, uploadPhoto,
 * serverUpload, downloadFile) run on the calling thread and return their result directly, and
 * getLayoutTemplate returns an RxJava Observable.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.AdvertisingInfo;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationAnalytics;
import com.zalrolix.MyDealsManager;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.devicedata.BraintreeDeviceData;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetworkManager {
    /**
     * Multipart part name for the cart data file in the three price requests and for the photo in
     * uploadPhoto; localUpload also compares file keys against it.
     */
    private static String fileFieldName = "Filedata";

    /**
     * Where a price request comes from. getPrice turns SHOPPING_CART, CHECKOUT and UPSELL into the
     * "fromWhere" values "shoppingcart", "checkout" and "upsell", while OTHERS sends no fromWhere
     * field.
     */
    public enum PriceSource
    {
        SHOPPING_CART,
        CHECKOUT,
        UPSELL,
        OTHERS
    }

    private static NetworkManager instance;
    /**
     * Lazily created shared instance; the method is synchronized, so two threads racing on the
     * first call still get the same object.
     */
    public synchronized static NetworkManager getsInstance() {
        if (null == instance) instance = new NetworkManager();
        return instance;
    }

    /**
     * Retrofit callback that reports each outcome through onSuccess or onError, the only two
     * methods subclasses implement. Transport failures, non-2xx replies, null bodies and
     * exceptions all reach onError with HttpHelper's fallback JSON instead of the server body.
     */
    public abstract static class JsonCallback implements Callback<JSONObject> {

        /**
         * Called with the parsed body when its result flag, read under HttpHelper.RESULT_KEY, is
         * true.
         */
        public abstract void onSuccess(JSONObject result);
        /**
         * Called with the server's body when the flag is false or missing, or with the fallback
         * JSON on any failure.
         */
        public abstract void onError(JSONObject result);

        /**
         * A 2xx reply with a null body and a non-2xx reply both go to deliverFallback. The whole
         * branch sits inside try, so an exception thrown by a subclass's onSuccess is caught, and
         * onError then runs with the fallback JSON after the partial success.
         */
        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            try {
                if (response.isSuccessful()) {
                    JSONObject json = response.body();
                    if (json == null)  {
                        deliverFallback();
                    } else {
                        // optBoolean gives false when the key is missing, so a body like {} goes
                        // to onError; the string "true" also counts as true.
                        boolean isOK = json != null && json.optBoolean(HttpHelper.RESULT_KEY);

                        if(isOK){
                            onSuccess(json);
                        }else{
                            // Error code 3 first raises HttpHelper.ACTION_SESSION_KEY_EXPIRED and
                            // only then calls onError. The response's email goes along as the
                            // "email" extra when that field is present and not JSON null.
                            if(json.optInt("error") == 3){
                                Intent intent = new Intent(HttpHelper.ACTION_SESSION_KEY_EXPIRED);
                                if(!json.isNull("email")){
                                    intent.putExtra("email",json.optString("email"));
                                }
                                // Sent through the app-wide LocalBroadcastManager, so only
                                // receivers in this process hear it. It also fires when the caller
                                // passed a null callback, since the senders then enqueue an empty
                                // JsonCallback.
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                            }
                            onError(json);
                        }
                    }
                } else {
                    deliverFallback();
                }
            } catch (Exception ex) {
                deliverFallback();
            }
        }

        /**
         * Network errors, timeouts and cancelled calls end here and are reported like any other
         * failure.
         */
        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            deliverFallback();
        }

        /**
         * Single path for every failure, so each one gives the subclass the same fallback JSON
         * from HttpHelper.handleJsonException.
         */
        private void deliverFallback() {
            onError(HttpHelper.handleJsonException());
        }
    }

    /**
     * JsonCallback for calls whose callers also hear a final failure as onFailure (the merged
     * launch request reports it so); by default it is the same as onError.
     */
    public abstract static class NetworkCallback extends JsonCallback {
        public void onFailure(JSONObject result) {
            onError(result);
        }
    }

    /**
     * Base query parameters shared with FreePrintsApi; getMethodNameQueryMap adds the server
     * method name to the map this returns.
     */
    public static HashMap<String, String> getQueryMap() {
        return FreePrintsApi.getQueryMap();
    }

    /**
     * Blocking; the result follows executePostSync: the body, the fallback JSON when no country is
     * set or on an I/O error, or null.
     */
    public JSONObject postSync(HashMap<String, String> queryMap, HashMap<String, String> paramsMap){
        return executePostSync(queryMap, paramsMap);
    }

    /**
     * Returns null for a null or empty method name. For example, "abc" gives the base query map
     * with "_method"="abc" added; every request builder here starts from this map.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName) {
        if (TextUtils.isEmpty(methodName)) return null;

        HashMap<String, String> queryMap = NetworkManager.getQueryMap();
        queryMap.put("_method", methodName);
        return queryMap;
    }

    /**
     * Writes into the caller's map. The session key goes in only when one is stored, and
     * "first_launch" goes in always, as "1" on a new install and "0" otherwise. Entries put after
     * this call replace these, as registerPushToken does with its own first_launch.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> paramsMap) {
        if (!TextUtils.isEmpty(AccountManager.getSessionKey())) {
            paramsMap.put(ServerConfig.sessionKeyParam, AccountManager.getSessionKey());
        }
        paramsMap.put("first_launch", PurpleRainApp.getLastInstance().isNewInstall ? "1" : "0");
    }

    /**
     * Same fields for the Object-valued map that trackMarketEvent sends. The caller must pass a
     * non-null map, because first_launch is written to it in every case.
     */
    public static void addSessionKeyAsCustomTypeIfHave(HashMap<String, Object> paramsMap) {
        if (!TextUtils.isEmpty(AccountManager.getSessionKey())) {
            if (paramsMap == null) {
                paramsMap = new HashMap<>();
            }
            paramsMap.put(ServerConfig.sessionKeyParam, AccountManager.getSessionKey());
        }
        paramsMap.put("first_launch", PurpleRainApp.getLastInstance().isNewInstall ? "1" : "0");
    }

    /**
     * Multipart form version of addSessionKeyIfHave: each value becomes a text/plain body, under
     * the same session-key and first_launch rules.
     */
    private void addSessionKeyToFormParams(HashMap<String, RequestBody> paramsMap) {
        if (!TextUtils.isEmpty(AccountManager.getSessionKey())) {
            paramsMap.put(ServerConfig.sessionKeyParam, textBody(AccountManager.getSessionKey()));
        }
        paramsMap.put("first_launch", textBody(PurpleRainApp.getLastInstance().isNewInstall ? "1" : "0"));
    }

    /**
     * Like postRequest, but the ID list goes as its own argument to postRequest_withBookIDs;
     * reorderBooks and updatePreMadeState use it.
     */
    private void postRequestWithBookIDs(HashMap<String, String> queryMap, HashMap<String, String> paramsMap, ArrayList<String> bookIDList, JsonCallback callback) {
        // With no current country nothing is sent: the callback gets the fallback JSON at once, on
        // the calling thread.
        if (TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            if (callback != null) callback.onError(HttpHelper.handleJsonException());
            return;
        }
        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            Call<JSONObject> ret = service.postRequest_withBookIDs(queryMap, paramsMap, bookIDList);
            // A null callback is swapped for an empty JsonCallback. The call still runs, and a
            // session-expired reply still triggers the broadcast.
            if (ret != null)
                ret.enqueue(callback ==  null ? new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {}
                    @Override
                    public void onError(JSONObject result) {}
                } : callback);
        } catch (Exception e) {
            // Errors while creating the service or the call are only printed, and the callback is
            // not invoked in that case.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Main asynchronous sender behind most builders: the server method is in queryMap, the form
     * fields are in paramsMap, and the result is delivered through the callback.
     */
    private void postRequest(HashMap<String, String> queryMap, HashMap<String, String> paramsMap, JsonCallback callback) {
        // Checked before anything else, so no request leaves before a country is chosen; every
        // private sender in this class keeps the same rule.
        if (TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            if (callback != null) callback.onError(HttpHelper.handleJsonException());
            return;
        }

        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            Call<JSONObject> ret = service.postRequest(queryMap, paramsMap);
            // If the service gives no call, nothing is sent and the callback is never told.
            if (ret != null)
                ret.enqueue(callback ==  null ? new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {}
                    @Override
                    public void onError(JSONObject result) {}
                } : callback);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Variant for Object-valued fields, used by trackMarketEvent; it reports through
     * FreePrintsApi's callback type rather than JsonCallback.
     */
    private void postRequestCustomType(HashMap<String, String> queryMap, HashMap<String, Object> paramsMap, FreePrintsApi.JsonCallback callback) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            if (callback != null) callback.onError(HttpHelper.handleJsonException());
            return;
        }

        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            Call<JSONObject> ret = service.postRequestCustomType(queryMap, paramsMap);
            if (ret != null)
                ret.enqueue(callback ==  null ? new FreePrintsApi.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {}
                    @Override
                    public void onError(JSONObject result) {}
                } : callback);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Blocking POST on the calling thread. It returns the parsed body, which Retrofit leaves null
     * for a non-2xx reply. It returns the fallback JSON when no country is set or on an
     * IOException, and null when no call is created. Other runtime exceptions are not caught and
     * reach the caller.
     */
    private JSONObject executePostSync(HashMap<String, String> queryMap, HashMap<String, String> paramsMap) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            return HttpHelper.handleJsonException();
        }
        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            Call<JSONObject> ret = service.postRequestSync(queryMap, paramsMap);
            if (ret != null) {
                // execute blocks until the reply arrives, so this must not run on Android's main
                // thread, where network I/O throws.
                return ret.execute().body();
            }
        } catch (IOException e) {
            PhotobookLogger.error(e.getLocalizedMessage());
            return HttpHelper.handleJsonException();
        }
        return null;
    }

    /**
     * Same as executePostSync, except that authKey is passed as the first argument of the keyed
     * postRequestSync; being private, it is reached only through serverUpload.
     */
    private JSONObject executePostSyncWithKey(String authKey, HashMap<String, String> queryMap, HashMap<String, String> paramsMap) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            return HttpHelper.handleJsonException();
        }
        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            Call<JSONObject> ret = service.postRequestSync(authKey, queryMap, paramsMap);
            if (ret != null) {
                return ret.execute().body();
            }
        } catch (IOException e) {
            PhotobookLogger.error(e.getLocalizedMessage());
            return HttpHelper.handleJsonException();
        }
        return null;
    }

    /**
     * Asynchronous multipart sender, with text parts in paramsMap and file parts in fileMap. It
     * keeps the same country check, null-callback swap and printed setup errors as postRequest.
     */
    private void postRequestUpload(HashMap<String, String> queryMap, HashMap<String, RequestBody> paramsMap, List<MultipartBody.Part> fileMap, JsonCallback callback) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            if (callback != null) callback.onError(HttpHelper.handleJsonException());
            return;
        }

        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            Call<JSONObject> ret = service.postRequestUpload(queryMap, paramsMap, fileMap);
            if (ret != null)
                ret.enqueue(callback ==  null ? new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {}
                    @Override
                    public void onError(JSONObject result) {}
                } : callback);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Wraps a string as a text/plain part; every form value in the multipart requests passes
     * through here.
     */
    private RequestBody textBody(String param) {
        return RequestBody.create(MediaType.parse("text/plain"), param);
    }

    /**
     * File part body typed multipart/form-data; OkHttp reads the file when the request is written,
     * not when this is built.
     */
    private RequestBody fileBody(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    /**
     * Converts plain maps into a multipart form. Empty values and missing files are dropped along
     * the way by toFormParams and toFileParts.
     */
    private void postRequestMultipart(HashMap<String, String> queryMap, HashMap<String, String> paramsMap, HashMap<String, File> fileMap, JsonCallback callback) {
        postRequestUpload(queryMap, toFormParams(paramsMap), toFileParts(fileMap), callback);
    }

    /**
     * Keeps only entries whose key and value are both non-empty. For example,
     * {"a":"1","b":"","c":null} yields one part, "a". A null or empty input gives an empty map,
     * never null.
     */
    private HashMap<String, RequestBody> toFormParams(Map<String, String> paramsMap) {
        HashMap<String, RequestBody> newParamsMap = new HashMap<>();

        if (paramsMap != null && !paramsMap.isEmpty()) {
            for (Map.Entry<String, String> item : paramsMap.entrySet()) {
                if (!TextUtils.isEmpty(item.getKey()) && !TextUtils.isEmpty(item.getValue())) {
                    newParamsMap.put(item.getKey(), textBody(item.getValue()));
                }
            }
        }

        return newParamsMap;
    }

    /**
     * Skips null and nonexistent files, so a missing file sends the request without that part
     * instead of failing it. Each part is named by its map key and carries the file's own name;
     * for example, key "Filedata" with /x/cart.dat gives part "Filedata" with filename "cart.dat".
     */
    private List<MultipartBody.Part> toFileParts(Map<String, File> fileMap) {
        List<MultipartBody.Part> newFileMap = new ArrayList<>();

        if (fileMap != null && !fileMap.isEmpty()) {
            for (Map.Entry<String, File> item : fileMap.entrySet()) {
                    if (item.getValue() != null && item.getValue().exists()) {
                    File file = item.getValue();
                    newFileMap.add(MultipartBody.Part.createFormData(item.getKey(), file.getName(), fileBody(file)));
                }
            }
        }

        return newFileMap;
    }

    /**
     * Shared path for checkout, preCheckout and checkoutUpsell. It writes straight into the
     * caller's paramsMap, so that map must be non-null and still holds the added fields
     * afterwards. Each device identifier goes in only when non-empty.
     */
    private void postUploadWithDeviceInfo(String methodName, HashMap<String, String> paramsMap, HashMap<String, File> fileMap, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(methodName);

        addSessionKeyIfHave(paramsMap);
        if (!TextUtils.isEmpty(DisplayUtils.getAndroidID(PurpleRainApp.getLastInstance()))) {
            paramsMap.put("android_id", DisplayUtils.getAndroidID(PurpleRainApp.getLastInstance()));
        }
        if (!TextUtils.isEmpty(AdvertisingInfo.getGoogleAdvertisingId())) {
            paramsMap.put("aaid", AdvertisingInfo.getGoogleAdvertisingId());
        }
        if (!TextUtils.isEmpty(RegistrationAnalytics.getAppsFlyerId(PurpleRainApp.getLastInstance()))) {
            paramsMap.put("afid", RegistrationAnalytics.getAppsFlyerId(PurpleRainApp.getLastInstance()));
        }
        // In self-service mode SelfServiceCart adds its own client fields to the same map before
        // the upload.
        if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
           SelfServiceCart.INSTANCE.fillClientParams(paramsMap);
        }
        // Always present: "1" when ad tracking is limited, "0" otherwise.
        paramsMap.put("limit_ad_tracking",AdvertisingInfo.isIsLimitAdTracking() ? "1" : "0");
        // Added after the device fields, so any key the upsell manager writes replaces an earlier
        // entry of the same name.
        UpsellFlowManager.getInstance().addSourceParam(paramsMap);
        postRequestMultipart(queryMap, paramsMap, fileMap, callback);
    }

    /**
     * Fetches a JSON page by its full address, as getContentFromUrl.
     */
    public void getContentFromUrl2(String url, NetworkCallback callback) {
        // NetworkCallback is a JsonCallback, so the reply goes through its result-flag and
        // session-expiry handling even though getContentFromUrl only asks for a plain Callback.
        getContentFromUrl(url, callback);
    }

    /**
     * The pre-checkout upload of the card payment: fields and files go as preCheckout sends them.
     */
    public void postSyncRequest(HashMap<String, String> paramsMap, HashMap<String, File> fileMap, NetworkCallback callback) {
        // Through preCheckout the caller's paramsMap gains the session and device fields before it
        // is sent.
        preCheckout(paramsMap, fileMap, callback);
    }

    /**
     * Blocking; the merged launch request runs it on its io thread.
     */
    public JSONObject executeSync(HashMap<String, String> queryMap, HashMap<String, String> paramsMap) {
        // Returns the body, the fallback JSON when no country is set or on an I/O error, or null
        // when no call is created.
        return executePostSync(queryMap, paramsMap);
    }

    /**
     * Blocking upload of a photo file downloaded from a cloud drive; same request as uploadPhoto.
     */
    public JSONObject uploadFile(String fileName, String uti, String cartID, String hash, long createTime, File file, ProgressRequestBody.ProgressListener progressListener, PhotoSource source) {
        // Blocks the calling thread and gives the fallback JSON on any exception.
        return uploadPhoto(fileName, uti, cartID, hash, createTime, file, progressListener, source);
    }

    /**
     * Uploads the checkout data and files of a stamp or card cart.
     */
    public void uploadCheckout(HashMap<String, String> paramsMap, HashMap<String, File> fileMap, JsonCallback callback) {
        // The caller's paramsMap is filled with session and device fields on the way, as in
        // postUploadWithDeviceInfo.
        checkout(paramsMap, fileMap, callback);
    }

    /**
     * Market collect of an event with its result; "result" is sent only when it is non-empty.
     */
    public void trackMarketResult(String event, String result, JsonCallback callback) {
        // Market collect is one server method shared by many events; the "event" field, here taken
        // from the argument, tells them apart.
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", event);
        if (!TextUtils.isEmpty(result)) {
            paramsMap.put("result", result);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    public void verifyAccount(String email, String pwd, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlAccountVerify());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        paramsMap.put("password", pwd);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Invite code, invite link and phone are sent only when non-empty, while names, email and
     * password are always put, even when null.
     */
    public void createAccount(String firstName, String lastName, String email, String pwd, String inviteCode, String inviteLink, String phoneNumber, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlAccountCreate());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("first_name", firstName);
        paramsMap.put("last_name", lastName);
        paramsMap.put("email", email);
        paramsMap.put("password", pwd);
        if (!TextUtils.isEmpty(inviteCode)) {
            paramsMap.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            paramsMap.put("invite_link", inviteLink);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            paramsMap.put("phone", phoneNumber);
        }
        postRequest(queryMap, paramsMap, callback);
    }
    /**
     * Goes through addSessionKeyIfHave, so any stored session key is sent together with the from
     * and key pair.
     */
    public void generateSessionKey(String from, String key, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlGenerateSessionKey());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("from", from);
        paramsMap.put("key", key);
        postRequest(queryMap, paramsMap, callback);
    }

    public void renameBook(String bookID, String newName, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlBooksRename());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("book_id", bookID);
        paramsMap.put("new_name", newName);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Uses the same account-create method as createAccount but sends no password; the login token
     * is read from the Facebook SDK's current AccessToken.
     */
    public void createFacebookAccount(String firstName, String lastName, String email, String fbID, String inviteCode, String inviteLink, String phoneNumber, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlAccountCreate());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        String token = "";
        // With no current access token this throws; the exception is printed and "facebook_token"
        // goes out as an empty string.
        try {
            token = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null profile fields are sent as empty strings rather than left out.
        paramsMap.put("first_name", firstName == null ? "" : firstName);
        paramsMap.put("last_name", lastName == null ? "" : lastName);
        paramsMap.put("email", email == null ? "" : email);
        paramsMap.put("facebook_id", fbID == null ? "" : fbID);
        paramsMap.put("facebook_token", token);
        if (!TextUtils.isEmpty(inviteCode)) {
            paramsMap.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            paramsMap.put("invite_link", inviteLink);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            paramsMap.put("phone", phoneNumber);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Same shape as createFacebookAccount, but the caller supplies the token, which is put as
     * given.
     */
    public void createGoogleAccount(String firstName, String lastName, String email, String googleToken, String inviteCode, String inviteLink, String phoneNumber, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlAccountCreate());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("first_name", firstName == null ? "" : firstName);
        paramsMap.put("last_name", lastName == null ? "" : lastName);
        paramsMap.put("email", email == null ? "" : email);
        paramsMap.put("google_token", googleToken);
        if (!TextUtils.isEmpty(inviteCode)) {
            paramsMap.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            paramsMap.put("invite_link", inviteLink);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            paramsMap.put("phone", phoneNumber);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * The message text is sent under the field name "target".
     */
    public void inviteAndEarn(String email, String message, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlInviteAndEarn());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        paramsMap.put("target", message);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Every field except invite_code is put unconditionally, so the whole profile goes out on each
     * call.
     */
    public void changeAccountInfo(String email, String oldpassword, String newpassword, String firstName, String lastName, String phone, String inviteCode, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlChangeInfo());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        paramsMap.put("oldPassword", oldpassword);
        paramsMap.put("newPassword", newpassword);
        paramsMap.put("first_name", firstName);
        paramsMap.put("last_name", lastName);
        paramsMap.put("phone", phone);
        if (!TextUtils.isEmpty(inviteCode)) {
            paramsMap.put("invite_code", inviteCode);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Sent as multipart so the files in filemap go along. Because toFormParams drops empty values,
     * a null subject or priority is absent from the request even though it was mapped to "", and a
     * null orderID or tag is absent too.
     */
    public void createFeedback(String name, String emailForFeedback, String message, String subject, String priority, String orderID, String category, String tag, HashMap<String, File> filemap, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlCreateFeedback());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("requester", name);
        paramsMap.put("email", emailForFeedback);
        // The account field carries AccountManager's stored email, apart from the emailForFeedback
        // argument sent as "email".
        paramsMap.put("account", AccountManager.getEmail() == null ? "" : AccountManager.getEmail());
        paramsMap.put("desc", message);
        paramsMap.put("region", AppStrings.getCountryCode());
        paramsMap.put("subject", subject == null ? "" : subject);
        paramsMap.put("priority", priority == null ? "" : priority);
        paramsMap.put("orderID", orderID);
        paramsMap.put("platform", category);
        if (!TextUtils.isEmpty(tag)) {
            paramsMap.put("tag", tag);
        }
        paramsMap.put("client", ServerConfig.getClientID());
        postRequestMultipart(queryMap, paramsMap, filemap, callback);

    }

    /**
     * Only the session key and first_launch go out; local session state is not changed here.
     */
    public void logout(JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlLogout());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        postRequest(queryMap, paramsMap, callback);
    }

    public void forgetPassword(String email, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlForgetPasword());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        postRequest(queryMap, paramsMap, callback);
    }

    public void getBonusHistory(String email, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlBonusHistory());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * bookID is added only when non-empty.
     */
    public void getOrder(String orderID, String bookID, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlOrder());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("orderID", orderID);
        if (!TextUtils.isEmpty((bookID))) {
            paramsMap.put("bookID", bookID);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * The cart IDs travel as the separate book-ID list, next to the current PBCart.cartVersion.
     */
    public void reorderBooks(ArrayList<String> cartIDs, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlBookReOrder());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("cartVersion", PBCart.cartVersion);
        postRequestWithBookIDs(queryMap, paramsMap, cartIDs, callback);
    }

    public void fetchBookTemplate(String bookTemplate, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlBookFetchTemplate());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("template", bookTemplate);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * order_state is the list serialized as a JSON array string: for example, [a, b] becomes
     * ["a","b"]. A null or empty list sends no field, and bottom_last_id goes only when non-empty.
     */
    public void getOrderHistory(String email, String bottom_last_id, ArrayList<String> order_states, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlOrderHistory());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        if (!TextUtils.isEmpty(bottom_last_id)) {
            paramsMap.put("bottom_last_id", bottom_last_id);
        }
        if (order_states != null && order_states.size() > 0) {
            paramsMap.put("order_state", new JSONArray(order_states).toString());
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * The comment goes as "msg" and only when non-empty; reason is always sent.
     */
    public void cancelOrder(String orderID, String reason, String comment,JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlCancelOrder());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("orderID", orderID);
        paramsMap.put("reason", reason);
        if (!TextUtils.isEmpty(comment)) {
            paramsMap.put("msg", comment);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    public void changeOrderAddress(String orderID, String addressID, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlSelfServiceChangeOrderAddress());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("orderID", orderID);
        paramsMap.put("addressID", addressID);
        postRequest(queryMap, paramsMap, callback);
    }

    public void addGiftMessage(String orderID, String title, String giftMessage, String bookId, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlSelfServiceAddGiftMessage());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("orderID", orderID);
        paramsMap.put("giftMessage", giftMessage);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * data is a JSON string; for example, bookId "b1" gives {"pb_books_editing":{"bookID":"b1"}}.
     */
    public void sendHeartBeat(String bookId, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlSelfServiceHeartBeat());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);

        JSONObject data =  new JSONObject();
        JSONObject pb_books_editing = new JSONObject();
        try {
            pb_books_editing.put("bookID", bookId);
            data.put("pb_books_editing", pb_books_editing);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        paramsMap.put("data",data.toString());

        postRequest(queryMap, paramsMap, callback);
    }

    public void getPreMadeBooks(String preBookID, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlPreMadeBoooks());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", preBookID);
        postRequest(queryMap, paramsMap, callback);
    }

    public void getPreMadeBook(String eml, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlPreMadeBook());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("bookId", eml);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * updateMode goes as "action", with the IDs sent as the book-ID list and the current cart
     * version.
     */
    public void updatePreMadeState(ArrayList<String> bookIDList, String updateMode, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlPreMadeUpdateState());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("cartVersion", PBCart.cartVersion);
        paramsMap.put("action", updateMode);
        postRequestWithBookIDs(queryMap, paramsMap, bookIDList, callback);
    }

    /**
     * When MyDealsManager reports My Deals active, the request goes to getMyDealsPrice, and
     * isMyDeal and priceSource have no effect. Otherwise it builds a multipart price request here.
     */
    public void getPrice(String email, boolean isMyDeal, PriceSource priceSource, final String cartDataPath, JsonCallback callback) {

        if (MyDealsManager.getInstance().isMyDealsActive()) {
            getMyDealsPrice(email, cartDataPath, callback);
        } else {
            HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlGetPrice());
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("email", email);
            paramsMap.put("ignore_photo_check", isMyDeal ? "1" : "0");

            // PriceSource.OTHERS, or a null source, matches no branch, so fromWhere is left out.
            if (priceSource == PriceSource.SHOPPING_CART)
                paramsMap.put("fromWhere", "shoppingcart");
            else if (priceSource == PriceSource.CHECKOUT)
                paramsMap.put("fromWhere", "checkout");
            else if (priceSource == PriceSource.UPSELL)
                paramsMap.put("fromWhere", "upsell");

            if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                SelfServiceCart.INSTANCE.fillClientParams(paramsMap);
            }
            // The session fields go in after any self-service fields, so their keys take
            // precedence.
            addSessionKeyIfHave(paramsMap);
            HashMap<String, File> fileMap = new HashMap<>();
            // The cart data file is attached under fileFieldName only if it exists; otherwise the
            // price request goes out without it.
            if (cartDataPath != null) {
                File cartDataFile = new File(cartDataPath);
                if (cartDataFile.exists()) {
                    fileMap.put(fileFieldName, cartDataFile);
                }
            }
            postRequestMultipart(queryMap, paramsMap, fileMap, callback);
        }
    }

    /**
     * Posts to the select-book price method with sourcePhrase as "source"; the cart data file is
     * attached only when it exists.
     */
    public void getSelectBookPrice(String sourcePhrase, String cartDataPath, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlSelectBookGetPrice());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        HashMap<String, File> fileMap = new HashMap<>();

        paramsMap.put("source", sourcePhrase);
        if (cartDataPath != null) {
            File cartDataFile = new File(cartDataPath);
            if (cartDataFile.exists()) {
                fileMap.put(fileFieldName, cartDataFile);
            }
        }

        postRequestMultipart(queryMap, paramsMap, fileMap, callback);
    }

    /**
     * Unlike the normal path of getPrice, this adds the upsell source parameter, and it sends no
     * fromWhere or ignore_photo_check.
     */
    public void getMyDealsPrice(String email, String cartDataPath, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlGetMyDealsPrice());
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("email", email);
        UpsellFlowManager.getInstance().addSourceParam(paramsMap);
        addSessionKeyIfHave(paramsMap);

        HashMap<String, File> fileMap = new HashMap<>();
        if (cartDataPath != null) {
            File cartDataFile = new File(cartDataPath);
            if (cartDataFile.exists()) {
                fileMap.put(fileFieldName, cartDataFile);
            }
        }
        postRequestMultipart(queryMap, paramsMap, fileMap, callback);
    }

    /**
     * responsetype and taskid go as "response_via" and "task_id".
     */
    public void sendPayloadProtectionFeedback(String responsetype, String taskid, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlPayloadProtectionFeedback());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("response_via", responsetype);
        paramsMap.put("task_id", taskid);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * addSessionKeyIfHave already sets first_launch from the app's own flag; the put that follows
     * replaces it with the isNewInstall argument, so the caller's value is what gets sent.
     * cleanupDeviceID goes only when non-empty.
     */
    public void registerPushToken(String pushToken, String pushType, boolean isNewInstall, String cleanupDeviceID, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlRegisterPushToken());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("pushToken", pushToken);
        paramsMap.put("pushType", pushType);
        paramsMap.put("first_launch", isNewInstall ? "1" : "0");
        if (!TextUtils.isEmpty(cleanupDeviceID)) {
            paramsMap.put("cleanup_device_id", cleanupDeviceID);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    public void trackPromoOverlayDisplayed(String promo, String url, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.promoOverlayDisplayedUrl());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("promo", promo);
        paramsMap.put("url", url);
        postRequest(queryMap, paramsMap, callback);
    }

    public void uploadFacebookEmail(String email, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.uploadFacebookEmailUrl());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        postRequest(queryMap, paramsMap, callback);
    }

    public void uploadGoogleEmail(String email, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.uploadGoogleEmailUrl());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        postRequest(queryMap, paramsMap, callback);
    }
    public void checkOrder(String cartID, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlCheckOrder());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("cart_id", cartID);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * The three arguments land as cart_id, book_id and status, in that order.
     */
    public void trackStatus(String action, String info, String reason, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlTrackStatus());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("cart_id", action);
        paramsMap.put("book_id",info);
        paramsMap.put("status",reason);
        postRequest(queryMap, paramsMap, callback);
    }


    /**
     * The caller's paramsMap gains session and device fields before the multipart upload to the
     * checkout method.
     */
    public void checkout(HashMap<String, String> paramsMap, HashMap<String, File> fileMap, JsonCallback callback) {
        postUploadWithDeviceInfo(ServerConfig.urlCheckout(), paramsMap, fileMap, callback);
    }

    /**
     * Same path as checkout, sent to the pre-checkout method.
     */
    public void preCheckout(HashMap<String, String> paramsMap, HashMap<String, File> fileMap, JsonCallback callback) {
        postUploadWithDeviceInfo(ServerConfig.urlPreCheckout(), paramsMap, fileMap, callback);
    }

    /**
     * Unlike toFormParams, every entry of paramsMap becomes a part, empty values included. Both
     * maps are iterated directly, so neither may be null. Null or missing files are skipped, and
     * each file part is named by its own key.
     */
    public void localUpload(HashMap<String, String> paramsMap, HashMap<String, File> fileMap, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlLocalUpload());
        HashMap<String, RequestBody> formParamsMap = new HashMap<>();

        for (String key : paramsMap.keySet()) {
            formParamsMap.put(key, textBody(paramsMap.get(key)));
        }
        addSessionKeyToFormParams(formParamsMap);

        List<MultipartBody.Part> fileList = new ArrayList<>();
        for (String key : fileMap.keySet()) {
            if (fileMap.get(key) != null && fileMap.get(key).exists()) {
                if (key.equals(fileFieldName)) {
                    fileList.add(MultipartBody.Part.createFormData(fileFieldName, fileMap.get(key).getName(), fileBody(fileMap.get(key))));
                } else {
                    fileList.add(MultipartBody.Part.createFormData(key, fileMap.get(key).getName(), fileBody(fileMap.get(key))));
                }
            }
        }
        postRequestUpload(queryMap, formParamsMap, fileList, callback);
    }

    /**
     * Blocking upload of one photo on the calling thread. It returns the parsed body, or the
     * fallback JSON when no call is created or anything throws; a non-2xx reply gives a null body.
     * Unlike the private senders, it has no country check.
     */
    public JSONObject uploadPhoto(String fileName, String uti, String cartID, String hash, long createTime, File file, ProgressRequestBody.ProgressListener progressListener,PhotoSource source) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlLocalUpload());
        HashMap<String, RequestBody> formParamsMap = new HashMap<>();

        formParamsMap.put("fileName", textBody(fileName));
        formParamsMap.put("CartID", textBody(cartID));
        // fileSize is the file's length in bytes at call time, and hashType is fixed to "md5_4096"
        // to describe the hash argument.
        formParamsMap.put("fileSize", textBody(String.valueOf(file.length())));
        formParamsMap.put("hash", textBody(hash));
        formParamsMap.put("hashType", textBody("md5_4096"));
        formParamsMap.put("UniformTypeIdentifier", textBody(uti));
        formParamsMap.put("UploadBy", textBody("retrofit"));
        // Only Google Drive sources add is_googledrive; other sources omit the field.
        if (source == PhotoSource.GoogleDrive) {
            formParamsMap.put("is_googledrive", textBody("true"));
        }

        try {
            // createTime is epoch milliseconds, formatted in UTC with a numeric zone; for example,
            // 0 becomes 1970-01-01 00:00:00+0000. A formatting failure only leaves the field out.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            formParamsMap.put("photoCreateTime", textBody(sdf.format(new Date(createTime))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        addSessionKeyToFormParams(formParamsMap);

        // The file is wrapped in ProgressRequestBody together with the listener, then sent under
        // fileFieldName with the file's own name.
        ProgressRequestBody progressBody = new ProgressRequestBody(file, progressListener);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(fileFieldName, file.getName(), progressBody);
        Call<JSONObject> ret = null;
        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            ret = service.postRequestTypedFileUpload(queryMap, formParamsMap, filePart);
            return ret != null ? ret.execute().body() : HttpHelper.handleJsonException();
        } catch (Exception e) {
            // Any failure is reported to the analytics tracker with the install ID and the
            // exception text, and the fallback JSON is returned below.
            AnalyticsTracker.sendExceptionToFirebase(ServerConfig.getInstallID() + ":\t(" + e.toString() + ")", false);
        }
        return HttpHelper.handleJsonException();
    }

    /**
     * Blocking. paramsMap receives the session fields, so it must be non-null, and fileName is
     * handed to executePostSyncWithKey as its key argument.
     */
    public JSONObject serverUpload(String fileName, HashMap<String, String> paramsMap) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlServerUpload());
        addSessionKeyIfHave(paramsMap);
        return executePostSyncWithKey(fileName, queryMap, paramsMap);
    }

    /**
     * orderCardID is sent as "orderID", next to the book ID.
     */
    public void getOrderPreview(String orderCardID, String bookID, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlOrderPreview());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("orderID", orderCardID);
        paramsMap.put("bookID", bookID);
        postRequest(queryMap, paramsMap, callback);
    }

    public void updatePBPCUChoice(String onOff, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlUpdatePBPCUChoice());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("choice_type",onOff);
        postRequest(queryMap, paramsMap, callback);
    }


    /**
     * Waits for the device-data helper first, so device_data is read only after the helper reports
     * completion. If onComplete never runs, no request is sent and the callback is not called.
     */
    public void noUpsell(final String orginOrderId, final JsonCallback callback) {
        BraintreeDeviceData.waitDeviceData(new BraintreeDeviceData.DeviceDataCallback() {
            @Override
            public void onComplete() {
                HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlNoUpsell());
                HashMap<String, String> paramsMap = new HashMap<>();
                NetworkManager.addSessionKeyIfHave(paramsMap);
                paramsMap.put("orig_order", orginOrderId);
                paramsMap.put("device_data", BraintreeDeviceData.getBrainTreeCorrelationId());
                // NetworkManager.this reaches the outer instance's private postRequest from inside
                // the anonymous callback.
                NetworkManager.this.postRequest(queryMap, paramsMap, callback);
            }
        });
    }
    /**
     * Same device-info upload as checkout, sent to the upsell checkout method.
     */
    public void checkoutUpsell(HashMap<String, String> paramsMap, HashMap<String, File> fileMap, JsonCallback callback) {
        postUploadWithDeviceInfo(ServerConfig.urlCheckoutUpsell(), paramsMap, fileMap, callback);
    }

    /**
     * Fetches by full URL with no country check, query map or session key. The callback is handed
     * to enqueue as given; a JsonCallback there adds the result-flag handling.
     */
    public void getContentFromUrl(String url, Callback<JSONObject> callback) {
        IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
        Call<JSONObject> ret = service.getContentFromUrl(url);
        if (ret != null)
            ret.enqueue(callback);
    }

    /**
     * With no country, the Observable emits the fallback JSON once and completes, instead of
     * signalling an error. If building the service or call throws, the exception is printed and
     * null is returned, so callers get null rather than an Observable.
     */
    private Observable<JSONObject> postRequestRx(HashMap<String, String> queryMap, HashMap<String, String> paramsMap) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            return Observable.create(e->emitJsonException(e));
        }
        Observable<JSONObject> ret = null;
        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            ret = service.postRequest_RX(queryMap, paramsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * template_env is the string form of ServerConfig.serverKind(), lowercased. The Retrofit
     * Observable sends the request only when subscribed.
     */
    public Observable<JSONObject> getLayoutTemplate(String version, String format) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlGetLayoutTemplate());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("template_lib_ver", version);
        paramsMap.put("template_env", ServerConfig.serverKind().toString().toLowerCase());
        paramsMap.put("template_format", format);
        return postRequestRx(queryMap, paramsMap);
    }

    /**
     * One onNext with the fallback JSON and then onComplete, so subscribers see a normal result
     * rather than an error.
     */
    private static void emitJsonException(ObservableEmitter<JSONObject> e) throws Exception {
        e.onNext(HttpHelper.handleJsonException());
        e.onComplete();
    }

    /**
     * Uses the fixed event "track" with the screen's label; screenId must be non-null, since
     * getLabel is called on it.
     */
    public void trackMarketScreen(String cartID, com.zalrolix.wrenda.tools.AnalyticsTracker.CollectScreen screenId,  JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", "track");
        paramsMap.put("cart_id",cartID);
        paramsMap.put("screen_id",screenId.getLabel());
        postRequest(queryMap, paramsMap, callback);
    }

    public void trackChangeCartId(String oldCartId, String newCartId, com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason reason, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        // After an FP logout with no live session, the expired key saved in preferences is sent as
        // the session key and removed once read. If none is saved, nothing is sent and the
        // callback is never called.
        if (TextUtils.isEmpty(AccountManager.getSessionKey()) && reason == com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT) {
            String sessionKey = AppPreferences.instance().getString("expired_sessionkey",  (String)null);
            if (TextUtils.isEmpty(sessionKey)) {
                Logger.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            paramsMap.put(ServerConfig.sessionKeyParam, sessionKey);
            AppPreferences.instance().remove("expired_sessionkey");
        } else {
            addSessionKeyIfHave(paramsMap);
        }
        paramsMap.put("event", "change_cart_id");
        paramsMap.put("old_cart_id",oldCartId);
        paramsMap.put("cart_id",newCartId);
        paramsMap.put("change_cart_reason", reason.getLabel());
        // On session expiry with no live session, the saved key goes as "old_sessionkey" next to
        // whatever addSessionKeyIfHave added, and is removed once read. A second call for the same
        // change therefore finds no key and returns without a request or callback.
        if (TextUtils.isEmpty(AccountManager.getSessionKey()) && reason == com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_SESSIONEXPIRED) {
            String sessionKey = AppPreferences.instance().getString("expired_sessionkey", (String)null);
            if (TextUtils.isEmpty(sessionKey)) {
                Logger.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            paramsMap.put("old_sessionkey",sessionKey);
            AppPreferences.instance().remove("expired_sessionkey");
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * The screen's label is sent as "screen".
     */
    public void trackLivechat(com.zalrolix.wrenda.tools.AnalyticsTracker.LiveChatScreen screenId,  JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlLivechatTrack());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("screen",screenId.getLabel());
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * ret and type go as decimal strings; for example, -2 becomes "-2".
     */
    public void trackInvalidCard(String cartID, int ret, int type, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlTrackingInvalidCard());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("cart_id",cartID);
        paramsMap.put("act_ret",String.valueOf(ret));
        paramsMap.put("fail_type",String.valueOf(type));
        postRequest(queryMap, paramsMap, callback);
    }

    public void trackDeeplinkOpenTime(String deeplink_url, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlTrackingDeeplinkOpentime());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("deeplink_url",deeplink_url);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * groupId is sent twice, once in the query map and once in the form fields.
     */
    public void getLivechatGroupDetail(String array, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlLivechatGetGroupDetail());
        queryMap.put("groupId", array);
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("groupId", array);

        addSessionKeyIfHave(paramsMap);
        postRequest(queryMap, paramsMap, callback);
    }

    public void updatePTPCUChoice(String onOff, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlUpdatePTPCUChoice());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("choice_type",onOff);
        postRequest(queryMap, paramsMap, callback);
    }

    public void trackPCUChoice(String pcuType, String eventType, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlTrackingPCUChoice());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("pcu_type",pcuType);
        paramsMap.put("event_type",eventType);
        postRequest(queryMap, paramsMap, callback);
    }
    /**
     * eventType is sent as "choice_type".
     */
    public void trackGiftPCAChoice(String productType, String eventType, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlTrackingGiftPCAChoice());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("choice_type",eventType);
        postRequest(queryMap, paramsMap, callback);
    }

    public void getBtToken(JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlGetBtToken());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Looks for a book with at least one photo: first the current book, then each stored book
     * record in order, stopping at the first match. It sends that book's ID as cart_id and its
     * first photo item's ID as first_photo_id. When no book qualifies, nothing is sent and the
     * callback is never called.
     */
    public void collectCartId(JsonCallback callback) {
        String cartId = new String();
        String get_first_photo = new String();

        // Both values start empty, so the search below runs on every call.
        if (TextUtils.isEmpty(cartId) || TextUtils.isEmpty(get_first_photo)) {
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
            if (photoBook != null) {
                ArrayList<CartItem> itemList = (ArrayList<CartItem>) photoBook.copyPhotoItems();
                if (itemList != null && itemList.size() > 0) {
                    cartId = photoBook.getBookId();
                    get_first_photo = itemList.get(0).itemId;
                }
            }
            if (TextUtils.isEmpty(cartId) || TextUtils.isEmpty(get_first_photo)) {
                if (PhotoBookManager.getInstance().loadBookRecords() != null) {
                    // The records are loaded again for the loop; books that are not found or have
                    // no photos are skipped.
                    for (PhotoBookManager.BookRecord record : PhotoBookManager.getInstance().loadBookRecords()) {
                        PhotoBook book = PhotoBookManager.getInstance().getBookById(record.bookId);
                        if (book != null) {
                            ArrayList<CartItem> itemList = (ArrayList<CartItem>) book.copyPhotoItems();
                            if (itemList != null && itemList.size() > 0) {
                                cartId = record.bookId;
                                get_first_photo = itemList.get(0).itemId;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(cartId) && !TextUtils.isEmpty(get_first_photo)) {
            HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlCollectCartId());
            HashMap<String, String> paramsMap = new HashMap<>();
            addSessionKeyIfHave(paramsMap);
            paramsMap.put("cart_id", cartId);
            paramsMap.put("first_photo_id", get_first_photo);
            postRequest(queryMap, paramsMap, callback);
        }
    }

    public void resendEmailVerification(String email, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlResendEmailVerification());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("email", email);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Each deep-link field goes only when non-empty; the event name is fixed.
     */
    public void trackDeeplinkDetected(String deeplinkUrl, String deeplinkSource, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", "deeplink_detected");
        if (!TextUtils.isEmpty(deeplinkUrl)) {
            paramsMap.put("deeplink", deeplinkUrl);
        }
        if (!TextUtils.isEmpty(deeplinkSource)) {
            paramsMap.put("deeplink_source", deeplinkSource);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * The blocked promo overlay URL goes as "po_url", and each field only when non-empty.
     */
    public void trackPromoBlockedByDeeplink(String deeplinkUrl, String poURL, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", "po_blocked_by_deeplink");
        if (!TextUtils.isEmpty(deeplinkUrl)) {
            paramsMap.put("deeplink", deeplinkUrl);
        }
        if (!TextUtils.isEmpty(poURL)) {
            paramsMap.put("po_url", poURL);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * The parsed URL goes as "parsed_deeplink_url", and each field only when non-empty.
     */
    public void trackDeeplinkUrlDisplayed(String deeplinkUrl, String parsedURL, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", "deeplink_url_displayed");
        if (!TextUtils.isEmpty(deeplinkUrl)) {
            paramsMap.put("deeplink", deeplinkUrl);
        }
        if (!TextUtils.isEmpty(parsedURL)) {
            paramsMap.put("parsed_deeplink_url", parsedURL);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Bypasses postRequest and its country check, so it can run while no current country is set;
     * otherwise it matches postRequest, including the empty callback for null.
     */
    public void getCountryFromServer(JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlGetCountryFromServer());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            Call<JSONObject> ret = service.postRequest(queryMap, paramsMap);
            if (ret != null)
                ret.enqueue(callback ==  null ? new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {}
                    @Override
                    public void onError(JSONObject result) {}
                } : callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The nonce is sent as "agreement_id".
     */
    public void getThreeDNonce(String nonce, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlGetThreeDNonce());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("agreement_id", nonce);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Sent without a callback, so postRequest enqueues an empty one and the result is only seen
     * through the session-expired broadcast.
     */
    public void track3dsError(String failResult) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", "3ds_error");
        if (!TextUtils.isEmpty(failResult)) {
            paramsMap.put("failed_result", failResult);
        }
        postRequest(queryMap, paramsMap, null);
    }

    /**
     * Also sent without a callback; message is added only when non-empty.
     */
    public void track3dsDebugInfo(String message) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", "3ds_debug_info");
        if (!TextUtils.isEmpty(message)) {
            paramsMap.put("message", message);
        }
        postRequest(queryMap, paramsMap, null);
    }

    public void vaultCreditCard(String nonce, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlVaultCreditCard());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("payment_nonce", nonce);
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * The caller's map is copied in last with putAll, so its entries replace event, the session
     * key or first_launch of the same name. paramsMap must be non-null.
     */
    public void trackMarketEvent(String event, HashMap<String, Object> paramsMap, FreePrintsApi.JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, Object> params = new HashMap<>();
        addSessionKeyAsCustomTypeIfHave(params);
        params.put("event", event);
        params.putAll(paramsMap);
        postRequestCustomType(queryMap, params, callback);
    }

    /**
     * Blocking GET by full URL. It returns the body only for a 2xx reply and null otherwise or on
     * any exception; the caller owns the returned OkHttp ResponseBody and must close it.
     */
    public ResponseBody downloadFile(String url) {

        try {
            IPhotoBookService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IPhotoBookService.class);
            Call<ResponseBody> ret = service.downloadFile(url);
            Response<ResponseBody> response = ret.execute();
            if (response != null && response.isSuccessful()) {
                return response.body();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * browser goes under "result", and only when non-empty.
     */
    public void trackEventResult(String event, String browser, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", event);
        if (!TextUtils.isEmpty(browser)) {
            paramsMap.put("result", browser);
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Adds at most one promo-overlay field besides event and the optional screen_id.
     */
    public void trackEventWithPromoState(String event, String screenId, JsonCallback callback){
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", event);
        if (!TextUtils.isEmpty(screenId)) {
            paramsMap.put("screen_id", screenId);
        }
        // The checks run in this order. Eligible without a deep link gives po_applied. Otherwise a
        // pending deep link gives po_blocked with the deep link's promo code. Otherwise, if the
        // overlay is eligible and not applied, neither before nor on this launch: when it was
        // shown, po_valid_window_expired or po_display_expired; when never shown, po_not_display.
        // Any other state sends no promo field.
        if (PromoOverlayManager.getInstance().isEligibleWithoutDeeplink()) {
            paramsMap.put("po_applied", PromoOverlayManager.getInstance().getPromo());
        } else if (PromoOverlayManager.getInstance().hasPendingDeeplink()) {
            paramsMap.put("po_blocked", DeepLinkController.sharedController().getPromoCode());
        } else if (PromoOverlayManager.getInstance().isEligibleForOverlay() && !PromoOverlayManager.getInstance().hasAppliedPromoOverlay() && !PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch()) {
            if (PromoOverlayManager.getInstance().hasShownPromoOverlay()) {
                if (PromoOverlayManager.getInstance().isWindowExpired()) {
                    paramsMap.put("po_valid_window_expired", PromoOverlayManager.getInstance().getPromo());
                } else if (PromoOverlayManager.getInstance().isPastValidWindow()) {
                    paramsMap.put("po_display_expired", PromoOverlayManager.getInstance().getPromo());
                }
            } else {
                paramsMap.put("po_not_display", PromoOverlayManager.getInstance().getPromo());
            }
        }
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * Returns without a request, and without calling back, when there is no current deep link
     * item.
     */
    public void trackCleanDeadDeeplink(JsonCallback callback){
        DeepLinkController.DeepLinkItem lastDeepLinkItem = DeepLinkController.sharedController().getCurrentItem();
        if (lastDeepLinkItem == null){
            return;
        }
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", "clean_dead_deeplink");
        paramsMap.put("deeplink_url", lastDeepLinkItem.url);
        // The promo code comes from the shared DeepLinkController rather than from the item.
        paramsMap.put("deeplink_promo", DeepLinkController.sharedController().getPromoCode());
        postRequest(queryMap, paramsMap, callback);
    }

    /**
     * testId is sent as "analysis_data", with a fixed event name.
     */
    public void trackCraftyClicksExperiment(String screenId, String testId, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("event", "crafty_clicks_experiment");
        paramsMap.put("screen_id", screenId);
        paramsMap.put("analysis_data", testId);
        postRequest(queryMap, paramsMap, callback);
    }

    public void updateINKPCUChoice(String choiceType, JsonCallback callback) {
        HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlUpdateINKPCUChoice());
        HashMap<String, String> paramsMap = new HashMap<>();
        addSessionKeyIfHave(paramsMap);
        paramsMap.put("choice_type", choiceType);
        postRequest(queryMap, paramsMap, callback);
    }
}
