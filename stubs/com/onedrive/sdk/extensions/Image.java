// Stand-in for the OneDrive SDK's Image facet (by the shipped short names: a height, b width).
package com.onedrive.sdk.extensions;

public class Image {
    public Integer a;
    public Integer b;

    public Image(Integer height, Integer width) {
        this.a = height;
        this.b = width;
    }
}
