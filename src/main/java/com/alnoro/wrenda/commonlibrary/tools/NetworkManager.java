/*
 * Hashes a string for ids by handing it straight to FileHashUtil.getStringHash; nothing else
 * happens here.
 */
package com.alnoro.wrenda.commonlibrary.tools;

/** Network-side helpers of the library. */
public class NetworkManager {

    /** The MD5 hex of the string, used for upload and request ids. */
    public static String getStringHash(String source) {
        return FileHashUtil.getStringHash(source);
    }
}
