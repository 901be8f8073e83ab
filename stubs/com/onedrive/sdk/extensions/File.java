// Stand-in for the OneDrive SDK's File facet (by the shipped short names: a hashes, b mimeType).
package com.onedrive.sdk.extensions;

public class File {
    public Hashes a;
    public String b;

    public File(Hashes hashes, String mimeType) {
        this.a = hashes;
        this.b = mimeType;
    }
}
