/*
 * Posts a form-encoded request to the API path named by the method and parses the whole reply body
 * as one JSON object. The call blocks on network I/O, so callers run it off the main thread, as
 * DealsTemplateManager does through TaskExecutor.
 */
package com.zalrolix.screens.mydeals.upsell;

import com.zalrolix.wrenda.info.ServerConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Calls one method of the shop's API (named in "_method") on the server the app is set to, and
 * answers the JSON it returns. Runs on the calling thread.
 */
public final class DealsApi {
    private DealsApi() {
    }

    /**
     * The method name goes both into the URL path, after "api/", and into the body as "_method".
     * For "mydeals.get_templates" the body starts "_method=mydeals.get_templates". Any failure,
     * including a reply that is not JSON, is thrown to the caller.
     */
    public static JSONObject call(String method, Map<String, String> params) throws Exception {
        String base = ServerConfig.urlServer(true);
        // Adds the slash when it is missing, so "api/" joins the base as its own path segment.
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        StringBuilder body = new StringBuilder("_method=").append(URLEncoder.encode(method, "UTF-8"));
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null value are left out rather than sent as the text "null".
                if (entry.getValue() == null) {
                    continue;
                }
                body.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "api/" + method).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Codes of 400 and above are read from the error stream, so the server's JSON error
            // body still reaches the caller instead of an IOException from getInputStream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
