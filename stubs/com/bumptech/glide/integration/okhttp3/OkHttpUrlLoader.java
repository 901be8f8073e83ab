// Stand-in for Glide's OkHttp integration OkHttpUrlLoader and its Factory: loads GlideUrl models
// through an OkHttp client.
package com.bumptech.glide.integration.okhttp3;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class OkHttpUrlLoader {
    /**
     * Only keeps the client; Glide's factory also builds loaders with it.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final OkHttpClient client;

        public Factory(OkHttpClient client) {
            this.client = client;
        }

        public OkHttpClient getClient() {
            return client;
        }
    }
}
