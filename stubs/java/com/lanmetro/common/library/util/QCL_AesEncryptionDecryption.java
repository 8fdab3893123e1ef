// Stand-in for the maker's library class QCL_AesEncryptionDecryption (not available): written from its callers.
package com.lanmetro.common.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers. A text key becomes a 256-bit AES key through SHA-256 of its UTF-8 bytes; a text IV
 * is used as its UTF-8 bytes (16 characters). Cipher: AES/CBC/PKCS5Padding, data in Base64.
 */
public class QCL_AesEncryptionDecryption {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static SecretKeySpec generateSecretKeySpec(String key) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    public static AlgorithmParameterSpec generateAlgorithmParameterSpec(String iv) {
        return new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decrypts Base64 cipher text with the text key and IV and returns the plain text in the given
     * charset name. Returns "" when anything fails (wrong key, bad data).
     */
    public static String selfDecode(String key, String iv, String encryptedBase64, String charsetName) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, generateSecretKeySpec(key), generateAlgorithmParameterSpec(iv));
            byte[] plain = cipher.doFinal(Base64.decode(encryptedBase64, Base64.DEFAULT));
            return new String(plain, charsetName);
        } catch (Exception e) {
            return "";
        }
    }
}
