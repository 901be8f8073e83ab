/*
 * Gives upload code the signature of its query parameters, computed by the same RetrofitClient
 * routine its own requests use.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import java.util.HashMap;

/**
 * Signs an upload's query parameters the way RetrofitClient signs its requests.
 */
public final class SignHelper {
    private SignHelper() {
    }

    /** Null while no sign key is stored; the request then goes out unsigned. */
    public static String getSign(HashMap<String, String> queryMap) {
        return RetrofitClient.getSign(queryMap);
    }
}
