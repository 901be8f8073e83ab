// Stand-in for Glide's GlideUrl: a URL model to load.
package com.bumptech.glide.load.model;

public class GlideUrl {
    private final String url;

    public GlideUrl(String url) {
        // Null or empty URLs are kept; Glide's GlideUrl rejects them.
        this.url = url;
    }

    public String toStringUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
