/*
 * Every public request follows one path. open rewrites the service URL through toStandIn and sets
 * timeouts and the JSON Accept header. The caller adds its method, body or token. answer then
 * reads the status and body and disconnects. The methods differ only in how they treat a non-2xx
 * answer: ask and get drop it, getContainsError parses it, and get_snapfish reports it to its
 * listener and then drops it. I/O failures are printed and become null.
 */
package com.zalrolix.fplib.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.tools.PreferenceStore;
import com.zalrolix.fplib.workflow.selectphoto.callback.HttpErrorListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * JSON requests of the picker to the web APIs of its photo services (Instagram, Google Photos,
 * Snapfish, Google sign-in). Every request goes to the photo API stand-in that the setting
 * "photo_api_base" names (by default the app's own server, which the system property wrenda.server
 * points at the backend stand-in): the service's host and path follow it,
 * e.g. https://graph.instagram.com/me/media becomes BASE/photo-api/graph.instagram.com/me/media.
 */
public class HttpRequester {
    public static final String KEY_SUCCESS = "success";
    /**
     * Preference key read by toStandIn; a stored value replaces defaultApiBase.
     */
    public static final String SETTING_API_BASE = "photo_api_base";
    /** The same setting ServerConfig reads for the app's server. */
    private static final String SERVER_PROPERTY = "wrenda.server";
    /**
     * Applies to connecting and to each read separately.
     */
    private static final int TIMEOUT_MS = 15000;

    protected HttpRequester() {
    }

    /** POSTs the parameters as a form; the answer, or null when the request failed. */
    public static JSONObject ask(String url, Map<String, String> params) {
        try {
            // Keys and values are URL-encoded as UTF-8 and joined by '&', e.g. {q: "a b"} becomes
            // "q=a+b". A null value is sent as empty, and a null map sends an empty body.
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Passes no listener and drops errors, so a non-2xx answer gives null.
            return answer(connection, false, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** GETs JSON; null when the request failed or answered with an error status. */
    public static JSONObject get(String url) {
        try {
            return answer(open(url), false, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** GETs JSON, error answers included (their "error" tells what went wrong). */
    public static JSONObject getContainsError(String url) {
        try {
            return answer(open(url), true, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** GETs a Snapfish listing with the user's token; an error status goes to the listener. */
    public static JSONObject get_snapfish(String url, String accessToken, HttpErrorListener listener) {
        try {
            HttpURLConnection connection = open(url);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            return answer(connection, false, listener);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Empty when the package lookup throws.
     */
    public static String getVersionName() {
        Context context = AppContext.getInstance().getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The app's server: the wrenda.server setting, else the server ServerConfig handed to the
     * app's context (its API path "api/" taken off).
     */
    static String defaultApiBase() {
        // The system property wins; only when it is empty or unset is the server URL of the other
        // AppContext used.
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            server = com.alnoro.wrenda.commonlibrary.data.AppContext.getServerUrl();
            if (server != null && server.endsWith("/api/")) {
                server = server.substring(0, server.length() - "api/".length());
            }
        }
        // Never null, so toStandIn can always append to it.
        return server == null ? "" : server;
    }

    /** The stand-in's address for a service URL. */
    public static String toStandIn(String url) {
        String base = PreferenceStore.instance().getString(SETTING_API_BASE, defaultApiBase());
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        Uri uri = Uri.parse(url);
        // The encoded forms are kept, so escapes in path and query pass through without being
        // decoded or doubled.
        String rest = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (!TextUtils.isEmpty(uri.getEncodedQuery())) {
            rest = rest + "?" + uri.getEncodedQuery();
        }
        return base + "photo-api/" + uri.getHost() + rest;
    }

    private static HttpURLConnection open(String url) throws IOException {
        // Callers therefore pass the service's own URL, never the rewritten one.
        HttpURLConnection connection = (HttpURLConnection) new URL(toStandIn(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static JSONObject answer(HttpURLConnection connection, boolean keepErrors, HttpErrorListener listener) throws IOException {
        try {
            // The request is sent here, which is why ask writes its body before calling answer.
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // getErrorStream may be null for an error without a body; the body is then empty.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            if (!ok) {
                // The listener hears the status and body even when keepErrors then makes the
                // result null.
                if (listener != null) {
                    listener.onError(status, body);
                }
                if (!keepErrors) {
                    return null;
                }
            }
            // An empty body gives null, and a body that isn't a JSON object throws JSONException,
            // which also gives null.
            return TextUtils.isEmpty(body) ? null : new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, after the body has been fully read.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
