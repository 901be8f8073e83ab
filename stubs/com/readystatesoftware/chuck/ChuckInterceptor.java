/*
 * Stand-in for Chuck's OkHttp interceptor (the in-app HTTP inspector, an Android library served
 * only as an AAR). Like the library's release (no-op) build, it hands each request on unchanged.
 */
package com.readystatesoftware.chuck;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ChuckInterceptor implements Interceptor {

    public ChuckInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
