// Stand-in for the OneDrive SDK's Folder facet (a is the child count, by the shipped short name).
package com.onedrive.sdk.extensions;

public class Folder {
    public Integer a;

    public Folder(Integer childCount) {
        this.a = childCount;
    }
}
