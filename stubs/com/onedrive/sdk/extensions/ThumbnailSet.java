// Stand-in for the OneDrive SDK's ThumbnailSet (a is its large thumbnail, by the shipped short name).
package com.onedrive.sdk.extensions;

public class ThumbnailSet {
    public Thumbnail a;

    public ThumbnailSet(Thumbnail large) {
        this.a = large;
    }
}
