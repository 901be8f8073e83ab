/*
 * Computes SHA-256 hex digests and decrypts AES values, where the same SHA-256 turns a text key
 * into a 32-byte AES key. Both methods take fresh MessageDigest and Cipher objects on each call,
 * so they share no state.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Hashes and the AES decryption of values the developer settings keep encrypted. */
public class HashUtils {

    /** SHA-256 of the string's UTF-8 bytes as lower-case hex. */
    public static String getSHA256(String source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A 32-byte digest becomes 64 hex characters; a null source fails here with a
            // NullPointerException.
            return FileHashUtil.toHex(digest.digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES/CBC/PKCS5 decryption. The data is Base64 of the 16-byte IV followed by the cipher text;
     * the AES key is the SHA-256 of the key string.
     */
    public static String AESDecrypt(String data, String key) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // 32 bytes is the least valid input: the 16-byte IV plus one 16-byte cipher block.
        if (bytes.length < 32) {
            throw new IllegalBlockSizeException("data too short");
        }
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the key
        // string.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(bytes, 0, 16)));
        // With 48 decoded bytes, the IV is bytes 0–15 and the cipher text is bytes 16–47, two
        // blocks. doFinal removes the PKCS5 padding, and a wrong key usually shows up as a
        // BadPaddingException.
        byte[] plain = cipher.doFinal(bytes, 16, bytes.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
