/*
 * Splits a URL's query into a map of decoded names and values.
 */
package com.alnoro.wrenda.commonlibrary.tools.http;

import android.net.Uri;

import java.util.HashMap;

/** URL parsing. */
public class UrlUtils {

    /** The query parameters of the URL (also those after a "#"), decoded; the first value wins. */
    public static HashMap<String, String> urlGetParameters(String url) {
        HashMap<String, String> result = new HashMap<>();
        if (url == null) {
            return result;
        }
        // Without a "?" the part after "#" is read instead.
        int start = url.indexOf('?');
        if (start < 0) {
            start = url.indexOf('#');
        }
        if (start < 0) {
            return result;
        }
        // "#" also separates pairs, so "a?x=1&y=%20#z=3&x=9" gives x="1", y=" " and z="3", and the
        // later x is ignored. A name without "=" maps to "".
        for (String pair : url.substring(start + 1).split("[&#]")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : Uri.decode(pair.substring(eq + 1));
            if (!result.containsKey(name)) {
                result.put(name, value);
            }
        }
        return result;
    }
}
