package com.zalrolix.fplib.workflow.selectphoto.glide;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.bumptech.glide.c_2;
import com.bumptech.glide.load.b.g;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.aa;

public class OkHttpGlideModule extends com.bumptech.glide.c.d {
    @Override
    public void a(Context context, c_2 glide, Registry registry) {
        // The superclass hook runs first; the registrations below are added after it, on the same
        // registry.
        super.a(context, glide, registry);

        // OkHttp client with 30 second timeouts
        aa.a_2 clientBuilder = new aa.a_2();
        clientBuilder.a(30, TimeUnit.SECONDS).b(30, TimeUnit.SECONDS).c(30, TimeUnit.SECONDS);

        registry.c(g.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.c.a_2(clientBuilder.C()));
        // String models are streamed through ContextStreamLoader, built from the Context passed to
        // this hook.
        registry.b(String.class, InputStream.class, new ContextStreamLoader(context));
        Logger.d(" image_lib ", " registerComponents FPLibraryGlideModule");
    }
}
