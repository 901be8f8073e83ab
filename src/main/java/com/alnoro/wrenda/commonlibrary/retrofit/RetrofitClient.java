/*
 * Builds and caches one Retrofit instance per server type and country, each on its own
 * OkHttpClient whose interceptor rewrites and signs requests. getService picks the server type,
 * and getRetrofit clears the cache whenever AppData reports a different country, then builds any
 * missing entry with the matching base URL. request runs an Observable only while the country
 * still matches the one recorded at the last getRetrofit call. For NewAPI and DebugMenuBranchList,
 * the interceptor moves the API path into query parameters, appends the session key to the body
 * and signs the URL; the old API types keep their URL and only get headers.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import android.text.TextUtils;

import okio.Buffer;

import com.alnoro.wrenda.commonlibrary.data.AppData;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.LogUtil;
import com.alnoro.wrenda.commonlibrary.tools.SignUtil;
import com.alnoro.wrenda.commonlibrary.tools.FileUtil;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitClient {

    /**
     * Chooses both the base URL in getRetrofit and the rewriting applied by the interceptor in
     * getOkHttpClient.
     */
    public enum ServerType {
        URL,
        NewAPI,
        OldAPI_Normal,
        OldAPI_HolidayCard,
        DebugMenuBranchList
    }

    private static volatile RetrofitClient instance = null;
    /**
     * Keyed by server type name plus country; it is read and written only inside the synchronized
     * getRetrofit.
     */
    private static final HashMap<String,Retrofit> retrofitCache = new HashMap<>();
    /**
     * Loaded lazily from AppData by getSign(HashMap) and kept once it is non-empty.
     */
    private String signKey;
    /**
     * Holds the country seen at the last getRetrofit call; request compares against it to refuse
     * calls after a country change.
     */
    private static Country country;
    static {
        if (instance == null) {
            instance = new RetrofitClient();
        }
    }

    /**
     * ApiStores is built on the URL server type; every other interface goes to NewAPI.
     */
    public static <T> T getService(Class<T> clazz) {
        if (clazz == ApiStores.class) {
          return getRetrofit(ServerType.URL).create(clazz);
        } else {
          return getRetrofit(ServerType.NewAPI).create(clazz);
        }
    }

    public static <T> T getService(RetrofitClient.ServerType type, Class<T> clazz) {
        return getRetrofit(type).create(clazz);
    }

    private synchronized static Retrofit getRetrofit(RetrofitClient.ServerType type) {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        // Check country is matched every time when getRetrofit(serverType) called in case country changed at the runtime
        if(AppData.getCountry() != country) {
            // Clear cached Retrofit if country changed
            retrofitCache.clear();
        }
        // The country is recorded after the comparison so that the next call detects a later
        // change; the comparison is by reference, so a distinct Country object also clears the
        // cache.
        country = AppData.getCountry();

        // For example, NewAPI with a country whose string form is "US" gives "NewAPIUS", and a
        // missing country gives "NewAPInull".
        String mapKey = type.name() + (country == null ? "null" : country);

        if ( retrofitCache.get(mapKey) == null ) {
            OkHttpClient okHttpClient = getOkHttpClient(type);
            String baseUrl;
            // HolidayCard and DebugMenuBranchList have their own base URLs; URL, NewAPI and
            // OldAPI_Normal share the main server URL.
            if (type == ServerType.OldAPI_HolidayCard) {
              baseUrl = AppData.getHolidayCardServerUrl();
            }else if (type == ServerType.DebugMenuBranchList) {
              baseUrl = AppData.getDebugMenuBranchUrl();
            }else {
              baseUrl = AppData.getServerUrl();
            }

            retrofitCache.put(mapKey, new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(JsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .callbackExecutor(command -> new android.os.Handler(android.os.Looper.getMainLooper()).post(command))
                    .build());

        }

        return retrofitCache.get(mapKey);
    }

    /**
     * Reports failure and then finish when no country has been recorded or it has changed since
     * the last getRetrofit, so an Observable built before a country switch is not run. Otherwise
     * the work runs on the io scheduler, and the callback, subscribed as the observer, is called
     * on the main thread.
     */
    public static void request(Observable api, ApiCallback callback) {
        // If managed country different from run time get country, return error directly
        if(country == null || AppData.getCountry() != country) {
            callback.onFailure("app country is null, please try again later");
            callback.onFinish();
            return;
        }// End of if statement

        api.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Builds a fresh client on each call; getRetrofit calls it once per cache entry.
     */
    public static OkHttpClient getOkHttpClient(RetrofitClient.ServerType type) {

        final RetrofitClient.ServerType serverType = type;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

    /*
         * 设置统一的请求头部参数
         */
        builder.addInterceptor(new Interceptor() {
            // Runs for every request on this client and picks its rewriting from the server type
            // captured above.
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();

                HttpUrl url = request.url();
                Request.Builder requestBuilder = request.newBuilder();
                if (serverType == RetrofitClient.ServerType.NewAPI || serverType == RetrofitClient.ServerType.DebugMenuBranchList) {
                    // substring(5) removes the leading "/api/", so "/api/products.list" becomes
                    // "products.list"; a path shorter than five characters throws.
                    String method = url.url().getPath().substring(5); // path = "/api/products.list"
                    String thisActivityName = AppData.getThisActivityName();

                    // Set the prefix of the url, e.g. <protocol>://<host>[:<port>]/api/
                    String apiPrefix = url.url().getProtocol() + "://" + url.url().getAuthority() + "/api/";
                    // The rebuilt address keeps protocol, host and port; the original path is
                    // lost and reaches the server only as _method.
                    HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(apiPrefix).newBuilder();

                    // _language is added only when a country has been recorded.
                    if (country != null) {
                        // Language region like En-US, en-GB, el-GR
                        String region = country.getCountryCode();
                        String language = country.getLocale().getLanguage();
                        // %S upper-cases the region, so language "en" with region "us" becomes
                        // "en-US".
                        httpUrlBuilder.addQueryParameter("_language", String.format("%s-%S", language, region));
                    }//End of if statement

                    // _timestamp changes on every request, so each signature differs even for
                    // repeated calls.
                    httpUrlBuilder.addQueryParameter("_method", method)
                            .addQueryParameter("_app", AppData.getClientId())
                            .addQueryParameter("_device", AppData.getInstallId())
                            .addQueryParameter("_full_version", AppData.getAppFullVersion())
                            .addQueryParameter("_screen", thisActivityName == null ? "null" : thisActivityName)
                            .addQueryParameter("_timestamp", String.valueOf(System.currentTimeMillis()));

                    RequestBody body = request.body();
                    // If content type equal to application/x-www-form-urlencoded, append _sessionKey to body
                    if (body instanceof FormBody) {
                        // The key is appended to the encoded form text, so "a=1" gains "&" and the
                        // _sessionKey pair, and an empty form becomes just that pair; with no
                        // stored session key the body is sent unchanged.
                        if ( !TextUtils.isEmpty(AppData.getSessionKey()) ) {
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("_sessionKey", AppData.getSessionKey());
                            FormBody extraBody = formBuilder.build();
                            String oldValue = requestBodyToString(body);
                            String newValue = oldValue + (oldValue.length() > 0 ? "&" : "") + requestBodyToString(extraBody);
                            requestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"),newValue));
                        }
                    }
                    // If request method is POST and content length less than 1, send _sessionKey as form body
                    else if ("POST".equalsIgnoreCase(request.method()) && body.contentLength() < 1) {
                        if ( !TextUtils.isEmpty(AppData.getSessionKey()) ) {
                            requestBuilder.post( new FormBody.Builder()
                                    .add("_sessionKey", AppData.getSessionKey())
                                    .build()
                            );
                        }
                    }

                    // Sign the query parameters and add the User-Agent and _sign headers
                    request = addHeaders(httpUrlBuilder.build(), requestBuilder);
                }else if (serverType == RetrofitClient.ServerType.OldAPI_Normal || serverType == RetrofitClient.ServerType.OldAPI_HolidayCard){
                    // For the old API the original url is kept, only the headers are added
                    request = addHeaders(url, requestBuilder);
                }else if (serverType == RetrofitClient.ServerType.URL) {
                    // Maximum available disk space to use for caching data
                    int DISK_CACHE_SIZE = 5 * 1024 * 1024;
                    builder.cache(new Cache(new File(FileUtil.getExternalAppCachePath()), DISK_CACHE_SIZE));
                    request.newBuilder().addHeader("Cache-Control", "public, only-if-cached, max-stale=" + 60).build();
                }// End of if URL statement

                // Logs the URL after rewriting, so NewAPI requests show the /api/ address with its
                // added parameters.
                LogUtil.i("apiRequest", request.url().toString());

                return chain.proceed(request);
            }

            // Signs the final URL's query parameters, always sets User-Agent, adds _sign only when
            // a signature exists, then swaps in the given URL.
            private Request addHeaders(HttpUrl url, Request.Builder request) {
                String sign = getSign(url);
                request = !TextUtils.isEmpty(sign) ? request.header("User-Agent", AppData.getUserAgent()).header("_sign", sign).url(url) : request.header("User-Agent", AppData.getUserAgent()).url(url);
                return request.build();
            }//End of addHeaders statement

        });

        // Added after the rewriting interceptor, so it sees the rewritten request; the 60-second
        // timeouts apply to every client built here.
        builder.addInterceptor(new com.readystatesoftware.chuck.ChuckInterceptor(AppData.getApplication()))
               .connectTimeout(60L, TimeUnit.SECONDS)
               .readTimeout(60L, TimeUnit.SECONDS)
               .writeTimeout(60L, TimeUnit.SECONDS);

        return builder.build();
    }

    /**
     * Writes the body into a Buffer and reads it back as UTF-8; a null body gives "" and an
     * IOException gives the text "did not work".
     */
    private static String requestBodyToString(RequestBody requestBody) {
        String bodyContent = "";

        try {
            final Buffer buffer = new Buffer();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                bodyContent = buffer.readUtf8();
            }

            return bodyContent;
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Only the first values of _full_version, _device, _screen and _timestamp are signed; _method,
     * _app and _language are not part of the signature, and absent parameters are left out of the
     * map.
     */
    public static String getSign(HttpUrl url) {
        // Extract data from URL
        List<String> url_fullVersion = url.queryParameterValues("_full_version");
        List<String> url_device = url.queryParameterValues("_device");
        List<String> url_screen = url.queryParameterValues("_screen");
        List<String> url_timestamp = url.queryParameterValues("_timestamp");

        HashMap<String, String> queryMap = new HashMap<>();
        if (url_fullVersion.size() > 0) {
            queryMap.put("_full_version", url_fullVersion.get(0));
        }// End of if statement
        if (url_device.size() > 0) {
            queryMap.put("_device", url_device.get(0));
        }// End of if statement
        if (url_screen.size() > 0) {
            queryMap.put("_screen", url_screen.get(0));
        }// End of if statement
        if (url_timestamp.size() > 0) {
            queryMap.put("_timestamp", url_timestamp.get(0));
        }// End of if statement

        return getSign(queryMap);
    }

    /**
     * Returns null while no sign key is stored, and callers then send no _sign header; the key is
     * fetched again on each call until one is found.
     */
    public static String getSign(HashMap<String, String> queryMap) {
        // Retrieve sign key from storage
        if ( TextUtils.isEmpty(instance.signKey) ) {
            instance.signKey = AppData.getSignKey();
        }

        // Still empty, return null
        if ( TextUtils.isEmpty(instance.signKey) ) {
            return null;
        }

        return SignUtil.getInstance().sign(queryMap, instance.signKey);
    }

    /**
     * Ignores the declared response type; the converted value is always a JSONObject or null.
     */
    public static class JsonConverterFactory extends Converter.Factory {
        public static JsonConverterFactory create() {
            return new JsonConverterFactory();
        }

        @Override public Converter<ResponseBody, ?> responseBodyConverter(
                Type type, Annotation[] annotations, Retrofit retrofit) {

            return responseBody -> (Object) parseResponse(responseBody);
        }

        private static Object parseResponse(ResponseBody responseBody) throws IOException {
            try {
                // string() reads the whole body into memory; a body that is not a JSON object,
                // such as an HTML page or a JSON array, yields null.
                JSONObject result = new JSONObject(responseBody.string());
                return result;
            } catch (JSONException e) {
                // If exception raise, we assume the return is a non-JSON string (eg. HTML)
                return null;
            }
        }//End of parseResponse statement

    }
}
