package com.zalrolix.fplib.workflow.selectphoto.glide;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.aa;

public class OkHttpGlideModule extends com.bumptech.glide.module.LibraryGlideModule {
    @Override
    public void a(Context context, Glide glide, Registry registry) {
        // The superclass hook runs first; the registrations below are added after it, on the same
        // registry.
        super.a(context, glide, registry);

        // OkHttp client with 30 second timeouts
        aa.a_2 clientBuilder = new aa.a_2();
        clientBuilder.a(30, TimeUnit.SECONDS).b(30, TimeUnit.SECONDS).c(30, TimeUnit.SECONDS);

        registry.c(GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(clientBuilder.C()));
        // String models are streamed through ContextStreamLoader, built from the Context passed to
        // this hook.
        registry.b(String.class, InputStream.class, new ContextStreamLoader(context));
        Logger.d(" image_lib ", " registerComponents FPLibraryGlideModule");
    }
}
