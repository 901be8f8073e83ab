/*
 * Gets the host of a URL and checks connectivity through NetworkUtils.
 */
package com.alnoro.wrenda.commonlibrary.tools.network;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.NetworkUtils;

import java.net.URI;
import java.net.URISyntaxException;

/** URL and connectivity helpers. */
public class NetworkHelper {

    /** The host of the URL without a leading "www.". */
    public static String getDomainName(String url) throws URISyntaxException {
        String host = new URI(url).getHost();
        if (host == null) {
            return null;
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
