/*
 * Batches several server data sections, such as "ab", "register", "preferences" and "customer",
 * into one multi-data call and passes each part of the reply to its handler. mergeRequest
 * throttles calls and builds query and body parameters from static state, then runs the call on an
 * RxJava io thread. repeatUntil decides whether to run it again, and each result reaches
 * handleSuccess on the main thread. Static fields carry state across calls. The first register
 * request is retried, 2 s then 30 s apart, until it succeeds, 22 attempts pass or launch finishes.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.DoneCallback;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.utilities.networking.params.ClientParams;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeResourceManager;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMerger {

    /**
     * This is updated only by refresh calls; a clearRequestTime call within 2000 ms of it is
     * dropped, e.g. after a refresh at 10,000 ms, a call at 11,500 is dropped and one at 12,000
     * goes through.
     */
    private static long lastRequestTime;

    /**
     * Only the first request that adds it carries is_start_timeout_countdown.
     */
    private static boolean firstRequest = true;
    /**
     * Sent as is_relaunch on register requests; it is "1" until a successful register response
     * sets it false in handleSuccess.
     */
    private static boolean isRelaunch = true;
    private static boolean abTestSent = false;
    /**
     * Set by the first register request and not cleared in this class, so later register requests
     * are not retried.
     */
    private static boolean registerPending = false;


    private static RequestMerger instance;

    private RequestMerger() {

    }

    public static RequestMerger getInstance() {
        if (instance == null) {
            synchronized (RequestMerger.class) {
                if (instance == null) {
                    instance = new RequestMerger();
                }
            }
        }
        return instance;
    }

    public void merge(boolean isRefresh, boolean clearRequestTime, List<String> operationList, NetworkManager.NetworkCallback callback) {
        mergeRequest(isRefresh, clearRequestTime, false, operationList, callback, null);
    }

    /**
     * 请求配置文件和ABtest
     *
     * @param isRefresh,        是否记录本次请求的时间
     * @param clearRequestTime, 设定小于 2秒，请求无效，这里主要是用于判断两次请求的间隔
     * @param operationList,    指定刷新的类型
     */
    public void merge(boolean isRefresh, boolean clearRequestTime, List<String> operationList, NetworkManager.NetworkCallback callback, DoneCallback doneCallback) {
        mergeRequest(isRefresh, clearRequestTime, false, operationList, callback, doneCallback);
    }

    /**
     * Same as the five-argument merge; the developer preferences ask for their sections this way.
     */
    public void request(boolean isRefresh, boolean clearRequestTime, List<String> operationList, NetworkManager.NetworkCallback callback, DoneCallback doneCallback) {
        merge(isRefresh, clearRequestTime, operationList, callback, doneCallback);
    }

    public void mergeRequest(boolean isRefresh, boolean clearRequestTime, boolean isFirstLaunch, List<String> operationList, NetworkManager.NetworkCallback callback, DoneCallback doneCallback) {

        // With no current country the request is dropped before either callback is called.
        if (TextUtils.isEmpty(CountryManager.sharedManager().getCurrentCountry())) {
            Logger.e("merge api", "cancel this request because country is empty");
            return;
        }

        long currentTime = System.currentTimeMillis();

        if (clearRequestTime && currentTime - lastRequestTime < 2000) {
            Logger.e("merge api", "neglect this request because it is too close with last request.");
            return;
        } else if (isRefresh) {
            lastRequestTime = currentTime;
        }

        // This is captured before this request sets registerPending, so only the first register
        // request sees false and is retried.
        boolean isRegisterPendingForFuture = registerPending;
        if (operationList.contains("register")) {
            registerPending = true;
            // Only the first register request records the start time, because later ones find it
            // non-zero.
            if (PromoOverlayManager.requestStartTime == 0)
                PromoOverlayManager.requestStartTime = currentTime;
        }

        final HashMap<String, String> queryMap = NetworkManager.getMethodNameQueryMap(ServerConfig.urlGetMultiData());
        queryMap.put("_phone_type", WelcomeResourceManager.INSTANCE.getDeviceFolder());
        final HashMap<String, String> map = new HashMap();
        NetworkManager.addSessionKeyIfHave(map);

        long startTime = System.currentTimeMillis();

        String experimentId = null;
        // operationList is changed in place here and below, so the caller's list loses these
        // entries. Each request that still needs A/B data gets a fresh upper-case UUID as
        // experimentId.
        if (operationList.contains("ab")) {
            if (FPABTestNormal.isLoaded)
                operationList.remove("ab");
            if (!abTestSent)
                experimentId = UUID.randomUUID().toString().toUpperCase();
        }
        JSONObject clientParam = ClientParams.getClientParam(experimentId, isFirstLaunch);
        if (firstRequest) {
            try {
                clientParam.put("is_start_timeout_countdown", "1");
                firstRequest = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (operationList.contains("register")) {
            try {
                clientParam.put("is_relaunch", isRelaunch ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        map.put("client_params", clientParam.toString());
        map.put("experiment_names", ClientParams.getExperimentNames(!abTestSent).toString());
        // The customer section is not requested without a session key.
        if (operationList.contains("customer") && TextUtils.isEmpty(AccountManager.getSessionKey())) {
            operationList.remove("customer");
        }
        boolean needScheduledPrefUpdate = false;

        // Remove "preferences" from operationList, and fetch it 2 seconds later
        if (operationList.contains("preferences") && operationList.size() > 1) {

            scheduleDelayedPreferencesUpdate(doneCallback);
            operationList.remove("preferences");
            needScheduledPrefUpdate = true;
        }

        if (operationList.contains("customer")) {
            // This flag is cleared when the repeat stops, in hold or in onError.
            AccountManager.accountUpdating = true;
        }
        // retryTime counts finished attempts and is shared by the callable, hold and the handlers;
        // once any attempt succeeds, result stays true.
        final AtomicInteger retryTime = new AtomicInteger(0);
        final AtomicBoolean result = new AtomicBoolean(false);

        final boolean isFlagRegisterPendingForFuture = isRegisterPendingForFuture;
        final boolean needScheduledPrefUpdateFlag = needScheduledPrefUpdate;
        final boolean customerRequested = operationList.contains("customer");
        io.reactivex.Observable<JSONObject> call = io.reactivex.Observable.fromCallable(new Callable<JSONObject>() {
                    @Override
                    public JSONObject call() throws Exception {
                        JSONObject resultJson = null;
                        Logger.d("test", "call retryTime = " + retryTime.get());
                        try {
                            // The first attempt runs at once, the second after 2 s and later ones
                            // after 30 s each; 22 attempts wait 2 + 20 × 30 = 602 s in all.
                            if (retryTime.get() == 1) {
                                Thread.sleep(2000);
                            } else if (retryTime.get() > 1) {
                                Thread.sleep(30000);
                            }
                            Logger.d("test retry", "retrytime = " + retryTime.get() + " currentTime = " + System.currentTimeMillis());
                            try {
                                // This is checked again on each attempt, since A/B data may have
                                // loaded while a retry waited.
                                if (operationList.contains("ab") && FPABTestNormal.isLoaded) {
                                    operationList.remove("ab");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The session key is read anew on each attempt, so a login or logout
                            // between retries takes effect; without one, the customer section is
                            // dropped.
                            if (AccountManager.hasLogin() && !TextUtils.isEmpty(AccountManager.getSessionKey())) {
                                map.put(ServerConfig.sessionKeyParam, AccountManager.getSessionKey());
                            } else {
                                map.remove(ServerConfig.sessionKeyParam);
                                if (operationList != null && operationList.contains("customer")) {
                                    operationList.remove("customer");
                                }
                            }
                            // Each remaining section becomes a key mapped to {"refresh":true},
                            // e.g. ["ab","register"] gives keys ab and register with that value.
                            map.put("multiple_data", buildMultipleDataJson(operationList));
                            resultJson = NetworkManager.getsInstance().executeSync(queryMap, map);
                            if (resultJson != null && PageViewUtils.optBoolean(resultJson, HttpHelper.RESULT_KEY, false)) {
                                result.set(true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            retryTime.getAndIncrement();
                        }
                        if (resultJson == null) {
                            // A null reply or an exception yields HttpHelper's error JSON, so each
                            // attempt still emits an object and handleSuccess takes its failure
                            // path.
                            resultJson = HttpHelper.handleJsonException();
                        }
                        return resultJson;
                    }
                }
        );


        io.reactivex.functions.BooleanSupplier hold = new io.reactivex.functions.BooleanSupplier() {
            @Override
            public boolean getAsBoolean() throws Exception {
                boolean isFailed;
                boolean success = result.get();
                // Stopping needs retryTime above 21, which is reached after the 22nd attempt.
                boolean longEnough = retryTime.get() > 21;
                boolean pastLaunch = PurpleRainApp.launchFinished;

                // Returning true ends the repeat, so isFailed here means stop. Only a first
                // register request keeps repeating, while it has no success, no more than 21
                // attempts and launch is not finished.
                if (!isFlagRegisterPendingForFuture && operationList.contains("register")) {
                    // Keep repeating the register request until it succeeds, retries exceed 21 or the launch is over
                    isFailed = success || longEnough || pastLaunch;
                } else {
                    isFailed = true;
                }
                if (!isFailed && needScheduledPrefUpdateFlag) {
                    // While repeating, each pass schedules another delayed preferences fetch when
                    // preferences were split off.
                    scheduleDelayedPreferencesUpdate(doneCallback);
                }

                if (isFailed && customerRequested) {
                    AccountManager.accountUpdating = false;
                }

                return isFailed;
            }
        };

        // repeatUntil runs the callable again after each completion; attempts, sleeps included,
        // run on an io thread and results arrive on the main thread.
        io.reactivex.Observable<JSONObject> observable = call.
                repeatUntil(hold).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        final io.reactivex.disposables.CompositeDisposable disposable = new io.reactivex.disposables.CompositeDisposable();
        // handleSuccess receives every emitted result, failed attempts included, and tells them
        // apart by result.
        io.reactivex.functions.Consumer<JSONObject> onSuccess = o -> handleSuccess(result, doneCallback, operationList, callback, disposable, isFlagRegisterPendingForFuture, retryTime, o);
        io.reactivex.functions.Consumer<Throwable> onError = new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onError(retryTime, result, disposable, customerRequested, throwable);
            }
        };
        io.reactivex.functions.Action onComplete = new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                onComplete(retryTime, result);
            }
        };

        // The subscription is disposed by handleSuccess once an outcome is final, or by onError.
        disposable.add(observable.subscribe(onSuccess, onError, onComplete));
    }

    static void handleSuccess(AtomicBoolean result, DoneCallback doneCallback, List<String> operationList, NetworkManager.NetworkCallback callback, io.reactivex.disposables.CompositeDisposable disposable, boolean isFlagRegisterPendingForFuture, AtomicInteger retryTime, JSONObject o) throws Exception {
        if (result.get()) {
            if (o.optJSONObject("ab") != null) {
                FPABTestNormal.onUpdateSuccess(o.optJSONObject("ab"));
                FPABTestNormal.setIsReady(true);

            }
            // Before the overlay manager handles the register section, RESULT_KEY true is added to
            // it; isRelaunch then becomes false, so later register calls send is_relaunch "0".
            if (o.optJSONObject("register") != null) {
                JSONObject obj = o.optJSONObject("register");
                try {
                    obj.put(HttpHelper.RESULT_KEY, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PromoOverlayManager.getInstance().handlePromoResponse(obj);
                isRelaunch = false;
            }
            if (o.optJSONObject("preferences") != null) {
                DeveloperPreference.onUpdateSuccess(o.optJSONObject("preferences"), doneCallback, true);
            }
            // The callable may have removed customer when logged out, in which case this section
            // is skipped.
            if (operationList.contains("customer")) {
                JSONObject obj = o.optJSONObject("customer");
                // If we are already logged out, don't sync user info anymore--that means we've just logged out when the API was processing.
                if (obj != null && obj.length() > 0 && !TextUtils.isEmpty(AccountManager.getSessionKey())) {
                    try {
                        obj.put(HttpHelper.RESULT_KEY, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AccountManager.onUpdateSuccess(obj);
                } else {
                    // A missing customer section is reported with the error JSON rather than null.
                    AccountManager.onUpdateFailed(obj == null ? HttpHelper.handleJsonException() : obj);
                }
            }
            Logger.d("merge api", "Async request Success");
            if (callback != null) {
                callback.onSuccess(o);
            }
            disposable.dispose();
        } else {
            if (operationList.contains("register")) {
                PromoOverlayManager.getInstance().handlePromoResponse(o);
            }
            if (operationList.contains("preferences")) {
                DeveloperPreference.onUpdateFailed(o, doneCallback);
            }
            if (operationList.contains("customer")) {
                AccountManager.onUpdateFailed(o);
            }
            if (operationList.contains("ab")) {
                FPABTestNormal.onUpdateFailed();
            }
            Logger.e("merge api", "Async request Failed");

            // A retried register request does not dispose or call onFailure until attempts pass 21
            // or launch ends; hold repeats the call meanwhile.
            if (!isFlagRegisterPendingForFuture && operationList.contains("register")) {
                // The register request is retried until retries exceed 21 or the launch is over
                boolean isFailed = retryTime.get() > 21 || PurpleRainApp.launchFinished;
                if (isFailed) {
                    disposable.dispose();
                    if (callback != null) {
                        callback.onFailure(o);
                    }
                }

            } else {
                disposable.dispose();
                if (callback != null) {
                    callback.onFailure(o);
                }
            }
        }
        // The list is shared with the callable, so attempts that build their body after this point
        // request only register, e.g. ["register","ab","customer"] becomes ["register"].
        if (operationList.contains("register") && operationList.size() > 1) {
            //如果请求大于1要把除了 register 意外其他的字段都去掉，以免对后续请求其作用
            operationList.clear();
            operationList.add("register");
        }
    }

    private static void onError(AtomicInteger retryTime, AtomicBoolean result, io.reactivex.disposables.CompositeDisposable disposable, boolean customerRequested, Throwable throwable) throws Exception {
        Logger.d("test", "onError retryTime = " + retryTime.get() + " result = " + result.get());
        throwable.printStackTrace();
        // No callback is notified on error; disposing stops further repeats.
        disposable.dispose();
        if (customerRequested) {
            AccountManager.accountUpdating = false;
        }
    }

    private static void onComplete(AtomicInteger retryTime, AtomicBoolean result) throws Exception {
        Logger.d("test", "onComplete retryTime = " + retryTime.get() + " result = " + result.get());
    }

    private void scheduleDelayedPreferencesUpdate(final DoneCallback doneCallback) {
        PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed fetch passes null as its first argument and forwards the done
                // callback.
                DeveloperPreference.requestUpdate(null, doneCallback);
            }
        }, 2000);
    }

    private String buildMultipleDataJson(List<String> operationList) {
        JSONObject jsonObject = new JSONObject();
        // A null or empty list gives "{}".
        if (operationList != null && !operationList.isEmpty()) {
            for (String key : operationList) {
                JSONObject json = new JSONObject();
                try {
                    json.put("refresh", true);
                    jsonObject.put(key, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject.toString();
    }
}
