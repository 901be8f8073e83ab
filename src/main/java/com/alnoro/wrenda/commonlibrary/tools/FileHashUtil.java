/*
 * Turns strings and streams into MD5 digests and renders them as lower-case hex through toHex,
 * which HashUtils also reuses for its SHA-256 output. Each call takes its own MessageDigest from
 * md5(), so no digest state is shared between threads or calls.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 hashes as lower-case hex, used as ids and cache keys of files, URLs and e-mails. */
public class FileHashUtil {

    /** The MD5 of the string's UTF-8 bytes; null for a null string. */
    public static String getStringHash(String source) {
        if (source == null) {
            return null;
        }
        MessageDigest md5 = md5();
        return toHex(md5.digest(source.getBytes(StandardCharsets.UTF_8)));
    }

    /** The MD5 of everything left in the stream (the stream is read to its end, not closed). */
    public static String getStreamHash(InputStream in) {
        if (in == null) {
            return null;
        }
        MessageDigest md5 = md5();
        // The stream is fed to the digest in 8 KB chunks, so a large file never has to fit in
        // memory.
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger.e("FileHashUtil", "getStreamHash: " + e);
            // A read failure yields null rather than a hash of the bytes read so far.
            return null;
        }
        return toHex(md5.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need no try block; MD5 is one of the digests
            // every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF undoes sign extension: byte 0xA3 (-93) gives high nibble 0xA,
            // written 'a', and low nibble 3, written '3', so "a3". forDigit writes letters in
            // lower case, and every byte takes exactly two characters, which gives 32 for an MD5.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
