// Stand-in for the OneDrive SDK's ItemReference (a is the parent's id, by the shipped short name).
package com.onedrive.sdk.extensions;

public class ItemReference {
    public String a;

    public ItemReference(String id) {
        this.a = id;
    }
}
