// Stand-in for the OneDrive SDK's Hashes (a is the SHA-1 hash, by the shipped short name).
package com.onedrive.sdk.extensions;

public class Hashes {
    public String a;

    public Hashes(String sha1Hash) {
        this.a = sha1Hash;
    }
}
