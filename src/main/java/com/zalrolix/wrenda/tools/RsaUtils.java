/*
 * Turns a Base64, X.509-encoded RSA public key, given as a string or as a PEM-style stream, into a
 * PublicKey, and encrypts bytes with it. The stream loader drops header and blank lines, joins the
 * rest, and passes the result to the string loader, which maps its failures to plain Exceptions
 * with short messages.
 */
package com.zalrolix.wrenda.tools;

import com.google.android.gms.common.util.Base64Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 使用RSA公钥加密数据
 *
 */
public final class RsaUtils {

    /**
     * Used for both the Cipher and the KeyFactory. Cipher.getInstance("RSA") takes the provider's
     * default mode and padding.
     */
    private static String ALGORITHM = "RSA";

    /** Encrypt data with the public key, returns null on failure */
    public static byte[] encryptData(byte[] plainData, PublicKey key) {
        // Any failure, such as a null key or input longer than the key allows, is printed and
        // returns null, so callers must check the result.
        try {
            Cipher rsa = Cipher.getInstance(ALGORITHM);
            rsa.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherData = rsa.doFinal(plainData);
            return cipherData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Load public key string */
    public static PublicKey loadPublicKey(String rsaPublicKey) throws Exception {
        try {
            // A NullPointerException anywhere in decoding or key building is rethrown as "Empty
            // public key".
            byte[] decodedKey = Base64Utils.decode(rsaPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

            X509EncodedKeySpec x509 = new X509EncodedKeySpec(decodedKey);
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(x509);

            return publicKey;
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("No such algorithm");
        } catch (InvalidKeySpecException e) {
            throw new Exception("Invalid public key");
        } catch (NullPointerException e) {
            throw new Exception("Empty public key");
        }
    }

    /** Load public key string from input stream */
    public static PublicKey loadPublicKey(InputStream keyStream) throws Exception {
        try {
            // Read errors become a generic Exception. Exceptions from the string loader pass
            // through unchanged.
            String publicKeyData = readKeyString(keyStream);
            return loadPublicKey(publicKeyData);
        } catch (IOException e) {
            throw new Exception("Failed to read public key");
        } catch (NullPointerException e) {
            throw new Exception("Empty input stream");
        }
    }

    /** Read key string from input stream, skipping the PEM header and footer lines */
    private static String readKeyString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder builder = new StringBuilder();
        for (String line = null; (line = reader.readLine()) != null; ) {
            // Skips blank lines and lines starting with '-', such as the BEGIN and END lines of a
            // PEM file.
            if (line.isEmpty() || line.charAt(0) == '-') {
                continue;
            }
            builder.append(line);
            // Each kept line ends with '\r' in place of its original line break before the text
            // goes to Base64Utils.decode.
            builder.append('\r');
        }

        return builder.toString();
    }
}
