/*
 * Builds the query and form-body maps for posts to the older API server, sends them through a
 * Retrofit service obtained from RetrofitClient, and turns each JSON reply into a call to
 * onSuccess or onError. Each send method follows the same path. getMethodNameQueryMap supplies
 * shared device, app, language, version and screen parameters plus the method name.
 * addSessionKeyIfHave adds the login session to the body when there is one, the call's own fields
 * are added, and enqueueRequest queues the call. JsonCallback handles the server's result flag and
 * its expired-session error for every such request.
 */
package com.alnoro.freeprints.utilities.networking;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreePrintsApi {
    private static FreePrintsApi instance = new FreePrintsApi();
    private static String uploadFieldName = "Filedata";

    public static FreePrintsApi getsInstance() {
        return instance;
    }

    /**
     * A fresh map is built on each call, so callers may add to it freely. _screen carries the
     * simple class name of the last activity, or the literal text "null" when none is known.
     */
    public static HashMap<String, String> getQueryMap() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("_device", ServerConfig.getInstallID());
        paramsMap.put("_app", ServerConfig.getClientID());
        paramsMap.put("_language", AppStrings.getLocaleString());
        paramsMap.put("_full_version", ServerConfig.getVersionCode());
        BaseActivity activity = FBYActivity.getLastPossibleActivity();
        if (activity != null) {
            paramsMap.put("_screen", activity.getClass().getSimpleName());
        } else {
            paramsMap.put("_screen", "null");
        }
        return paramsMap;
    }

    public static HashMap<String, String> getMethodNameQueryMap(String method) {
        // An empty method name yields null instead of a map, and the send methods then pass that
        // null on as the query map.
        if (TextUtils.isEmpty(method)) {
            return null;
        }
        HashMap<String, String> paramsMap = getQueryMap();
        paramsMap.put("_method", method);

        return paramsMap;
    }

    public static void addSessionKeyIfHave(HashMap<String, String> map) {
        // Does nothing when no session key is stored. Callers pass the body map they already
        // built, and the key is put into that same map under ServerConfig.sessionKeyParam.
        if (TextUtils.isEmpty(AccountManager.getSessionKey())) {
            return;
        }
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(ServerConfig.sessionKeyParam, AccountManager.getSessionKey());
    }

    public abstract static class JsonCallback implements retrofit2.Callback<JSONObject> {
        public abstract void onSuccess(JSONObject json);
        public abstract void onError(JSONObject json);

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            // Only a 2xx reply whose body is present and whose result flag is true reaches
            // onSuccess. A missing body, a non-2xx status or an exception here all go to
            // reportError.
            if (response.isSuccessful()) {
                try {
                    JSONObject json = response.body();
                    if (json == null) {
                        reportError();
                        return;
                    }

                    // optBoolean gives false when the result key is absent, so a reply without it
                    // is handled as a server error.
                    if (json.optBoolean(HttpHelper.RESULT_KEY)) {
                        try {
                            onSuccess(json);
                        } catch (Exception e) {
                            // Exceptions from onSuccess are logged, not passed to onError
                            e.printStackTrace();
                        }
                    } else {
                        // Error code 3 marks an expired session: a local broadcast is sent,
                        // carrying the email when the reply has a non-null one, and onError still
                        // runs afterwards. optInt returns 0 for a missing code, so no broadcast
                        // happens then.
                        if (json.optInt("error") == 3) {

                            Intent intent = new Intent(HttpHelper.ACTION_SESSION_KEY_EXPIRED);

                            if (json.isNull("email") == false) {
                                String email = json.optString("email");

                                intent.putExtra("email", email);
                            }

                            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                        }

                        // An exception thrown by onError here falls into the outer catch, which
                        // calls onError a second time with the generic error JSON.
                        onError(json);
                    }
                } catch (Exception e) {
                    reportError();
                }
            } else {
                reportError();
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            reportError();
        }

        /**
         * Gives onError the JSON built by HttpHelper.handleJsonException, so network failures and
         * bad replies reach callers in the same shape as server errors.
         */
        private void reportError() {
            JSONObject json = HttpHelper.handleJsonException();
            onError(json);
        }
    }

    private void enqueueRequest(HashMap<String, String> queryMap, HashMap<String, String> bodyMap, final JsonCallback callback) {
        try {
            IFreePrintsService service = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IFreePrintsService.class);
            Call<JSONObject> json = service.postRequest(queryMap, bodyMap);
            if (json != null) {
                // With no callback the request is still sent, and a do-nothing callback takes and
                // discards the reply.
                if (callback == null) {
                    json.enqueue(new JsonCallback() {

                        @Override
                        public void onSuccess(JSONObject json) {

                        }

                        @Override
                        public void onError(JSONObject json) {

                        }

                    });
                } else {
                    json.enqueue(callback);
                }

            }
        } catch (Exception e) {
            // A failure while building or queueing the call is only logged, so the caller's
            // callback is not invoked at all.
            e.printStackTrace();
        }
    }

    //Request Session Key
    public void sendSessionKeyRequest(String from, String key, final JsonCallback callback) {

        HashMap<String, String> queryMap = getMethodNameQueryMap(ServerConfig.urlGenerateSessionKey());
        HashMap<String, String> bodyMap = new HashMap<>();
        // Any stored session key is sent alongside the from and key pair.
        addSessionKeyIfHave(bodyMap);

        bodyMap.put("from", from);
        bodyMap.put("key", key);

        enqueueRequest(queryMap, bodyMap, callback);
    }

    // Invite And Earn
    public void sendInviteAndEarnRequest(String ab_test_ui_group, final JsonCallback callback) {

        HashMap<String, String> queryMap = getMethodNameQueryMap(ServerConfig.urlCustomerTypeInviteAndEarn());
        HashMap<String, String> bodyMap = new HashMap<>();
        // The group field is left out entirely when empty instead of being sent blank.
        if (!TextUtils.isEmpty(ab_test_ui_group)) {
            bodyMap.put("ab_test_ui_group", ab_test_ui_group);
        }
        addSessionKeyIfHave(bodyMap);

        enqueueRequest(queryMap, bodyMap, callback);
    }

    // simple request
    public void fetchContentFromUrl(String url, Callback callback) {

        // This request sends no query or body maps, and the raw Retrofit callback gets the reply
        // without JsonCallback's result handling. Exceptions here are not caught.
        IFreePrintsService restService = RetrofitClient.getService(RetrofitClient.ServerType.OldAPI_Normal, IFreePrintsService.class);
        Call<JSONObject> json = restService.getContentFromUrl(url);
        if (json != null) {
            json.enqueue(callback);
        }
    }

    // Market collect
    public void sendMarketCollect(String event, String result, final JsonCallback callback) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> bodyMap = new HashMap<>();
        addSessionKeyIfHave(bodyMap);

        // The event is always put, even when null or empty, while result is sent only when
        // non-empty.
        bodyMap.put("event", event);
        if (!TextUtils.isEmpty(result)) {
            bodyMap.put("result", result);
        }

        enqueueRequest(queryMap, bodyMap, callback);
    }

    public void sendMarketCollectWithParams(String event, String params, String result, final JsonCallback callback) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> bodyMap = new HashMap<>();
        addSessionKeyIfHave(bodyMap);

        bodyMap.put("event", event);
        if (!TextUtils.isEmpty(result)) {
            bodyMap.put("result", result);
        }
        if (!TextUtils.isEmpty(params)) {
            bodyMap.put("params", params);
        }

        enqueueRequest(queryMap, bodyMap, callback);
    }

    public void sendMarketCollectWithOrder(String event, String screenId, String extOrderId, final JsonCallback callback) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> bodyMap = new HashMap<>();
        addSessionKeyIfHave(bodyMap);

        bodyMap.put("event", event);
        // Empty screen or order ids are omitted, so the server sees only the fields that were
        // given.
        if ( !TextUtils.isEmpty(screenId)) {
            bodyMap.put("screen_id", screenId);
        }
        if ( !TextUtils.isEmpty(extOrderId)) {
            bodyMap.put("ext_order_id", extOrderId);
        }

        enqueueRequest(queryMap, bodyMap, callback);
    }

    public void sendMarketCollectScreen(String event, String screenId, final JsonCallback callback) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(ServerConfig.urlMarketCollect());
        HashMap<String, String> bodyMap = new HashMap<>();
        addSessionKeyIfHave(bodyMap);

        bodyMap.put("event", event);
        if ( !TextUtils.isEmpty(screenId)) {
            bodyMap.put("screen_id", screenId);
        }

        enqueueRequest(queryMap, bodyMap, callback);
    }

    /**
     * Same as sendMarketCollectWithOrder: the screen id and the order id go with the event.
     */
    public void trackScreenEvent(String event, String screenId, String extOrderId, final JsonCallback callback) {
        sendMarketCollectWithOrder(event, screenId, extOrderId, callback);
    }

    /**
     * Logs in with the order site's session ("from" the OSPS key, "key" the customer id).
     */
    public void autoLoginWithFcInfo(String osps, String customerId, final JsonCallback callback) {
        // Any session key already stored is also sent, through sendSessionKeyRequest.
        sendSessionKeyRequest(osps, customerId, callback);
    }

}
