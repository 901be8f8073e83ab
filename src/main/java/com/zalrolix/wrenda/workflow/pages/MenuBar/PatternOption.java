package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A background pattern: an image tiled behind the page, with a base image and its preview,
 * thumbnail and large renditions (each optionally in a square-book version).
 */
public class PatternOption extends MenuItem2 {

    private String baseUrl;
    private String imageUrl;
    private JSONObject json;

    public PatternOption(JSONObject json) {
        super(json, "");
        this.json = json != null ? json : new JSONObject();
        this.baseUrl = this.json.optString("url", "");
        this.imageUrl = this.json.optString("image_url", baseUrl);
    }

    @Override
    public BackgroundType getType() {
        return BackgroundType.PATTERN;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The image the menu button shows. */
    public String getImageUrl() {
        return imageUrl;
    }

    /** Whether the pattern covers the page fully, so nothing behind it shows ("opaque"). */
    public boolean isOpaque() {
        return json.optBoolean("opaque");
    }

    /** The image the page tiles, and the front and rear cover versions of it. */
    public String getImagePath(boolean isSquare) {
        return rendition("image", isSquare);
    }

    public String getFrontImagePath(boolean isSquare) {
        return rendition("front", isSquare);
    }

    public String getRearImagePath(boolean isSquare) {
        return rendition("rear", isSquare);
    }

    public String getPreviewUrl(boolean isSquare) {
        return rendition("preview", isSquare);
    }

    public String getThumbnailUrl(boolean isSquare) {
        return rendition("thumbnail", isSquare);
    }

    public String getLargeUrl(boolean isSquare) {
        return rendition("large", isSquare);
    }

    /** A square book takes the "_square" rendition when the entry has one; missing ones fall back to the base image. */
    private String rendition(String key, boolean isSquare) {
        String url = isSquare ? json.optString(key + "_square", "") : "";
        if (TextUtils.isEmpty(url)) {
            url = json.optString(key, "");
        }
        return TextUtils.isEmpty(url) ? baseUrl : url;
    }
}
