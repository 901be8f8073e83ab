/*
 * Glide library module that builds an OkHttp client with 30-second connect, read and write
 * timeouts. It passes Glide's registry an OkHttp-backed loader factory for GlideUrl to
 * InputStream, and a ContextStreamLoader for String to InputStream.
 */
package com.zalrolix.fplib.workflow.selectphoto.glide;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpGlideModule extends com.bumptech.glide.module.LibraryGlideModule {
    @Override
    public void a(Context context, Glide glide, Registry registry) {
        super.a(context, glide, registry);

        // OkHttp client with 30 second timeouts
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS);

        // GlideUrl models go through OkHttpUrlLoader built on the client configured above.
        registry.c(GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(clientBuilder.build()));
        // String models get a ContextStreamLoader holding the context passed to this method.
        registry.b(String.class, InputStream.class, new ContextStreamLoader(context));
        Logger.d(" image_lib ", " registerComponents FPLibraryGlideModule");
    }
}
