// Stand-in for the OneDrive SDK's Thumbnail (a is its url, by the shipped short name).
package com.onedrive.sdk.extensions;

public class Thumbnail {
    public String a;

    public Thumbnail(String url) {
        this.a = url;
    }
}
