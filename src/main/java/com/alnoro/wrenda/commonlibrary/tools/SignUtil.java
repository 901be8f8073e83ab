/*
 * Builds a canonical text from request parameters and returns its HMAC-SHA256 under the given key,
 * converted by FileHashUtil.toHex, or null when the MAC cannot be set up.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signs API requests: HMAC-SHA256 over the parameters sorted by name, as "k=v&k=v". */
public class SignUtil {

    private static final SignUtil instance = new SignUtil();

    public static SignUtil getInstance() {
        return instance;
    }

    public String sign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        // The TreeMap copy orders names by String.compareTo, which is case-sensitive: {b=2, a=1,
        // B=3} becomes "B=3&a=1&b=2". Values are joined as they are, without URL encoding, and a
        // null value gives "k=".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return FileHashUtil.toHex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            Logger.e("SignUtil", "sign: " + e);
            return null;
        }
    }
}
