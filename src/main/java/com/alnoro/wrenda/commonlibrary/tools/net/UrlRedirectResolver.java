/*
 * Talks HTTP through HttpURLConnection. getRedirectURL walks a redirect chain hop by hop with HEAD
 * requests, and pull downloads a URL's body into a file. Both open connections through open, which
 * sets the shared timeouts.
 */
package com.alnoro.wrenda.commonlibrary.tools.net;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Resolves redirecting photo URLs and downloads them. */
public class UrlRedirectResolver {

    /**
     * Applies to both connecting and reading, each allowed 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * After ten hops without a final 2xx, getRedirectURL gives up and returns null.
     */
    private static final int MAX_REDIRECTS = 10;

    /** The address the URL finally redirects to (the URL itself without a redirect); null on failure. */
    public static String getRedirectURL(String url) {
        try {
            String current = url;
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                HttpURLConnection connection = open(current);
                // Redirects are followed by hand so each Location can be read and resolved;
                // automatic following in HttpURLConnection does not cross between http and https.
                connection.setInstanceFollowRedirects(false);
                // HEAD fetches only the status and headers, not the body.
                connection.setRequestMethod("HEAD");
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (code >= 300 && code < 400 && location != null) {
                    current = new URL(new URL(current), location).toString();
                } else if (code >= 200 && code < 300) {
                    return current;
                } else {
                    // Error statuses and a 3xx without a Location end the walk with null.
                    return null;
                }
            }
        } catch (IOException e) {
            Logger.e("UrlRedirectResolver", "getRedirectURL: " + e);
        }
        return null;
    }

    /** Downloads the URL (following redirects) into the file; true when it was fully written. */
    public static boolean pull(String url, String path) {
        HttpURLConnection connection = null;
        File file = new File(path);
        try {
            connection = open(url);
            // Here the connection follows redirects itself, so the status checked is that of the
            // last response it reaches.
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // An empty body counts as a failure even though the file was created.
            return file.length() > 0;
        } catch (IOException e) {
            Logger.e("UrlRedirectResolver", "pull: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }
}
