/*
 * Encrypts and decrypts byte arrays with an AES key under the cipher named in Constants. encrypt
 * draws a fresh IV per call and puts it in front of its output, and decrypt reads it back from
 * there, so decrypt expects exactly what encrypt produced.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted data is laid out as a random 12-byte IV followed by the GCM cipher text and its
 * 16-byte tag. A wrong key or changed data makes decrypt throw.
 */
public class EncryptionHelper {
    /**
     * decrypt divides this by 8 to get the 16 tag bytes for its length check.
     */
    private static final int GCM_TAG_BITS = 128;

    public static SecretKey generateSymmetricKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static byte[] encrypt(SecretKey key, byte[] plainText) throws GeneralSecurityException {
        byte[] iv = new byte[Constants.ENCRYPTION_IV_LENGTH];
        // A new random IV on each call keeps GCM from reusing a nonce under the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(Constants.ALGORITHM_SYMMETRIC);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText);
        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
        return result;
    }

    public static byte[] decrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
        // Input this short cannot hold both the IV and the tag; with a 12-byte IV, anything under
        // 28 bytes is refused.
        if (data == null || data.length < Constants.ENCRYPTION_IV_LENGTH + GCM_TAG_BITS / 8) {
            throw new GeneralSecurityException("Encrypted data too short");
        }
        Cipher cipher = Cipher.getInstance(Constants.ALGORITHM_SYMMETRIC);
        // The IV is read from the first bytes, and doFinal decrypts the rest and checks the tag.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, data, 0, Constants.ENCRYPTION_IV_LENGTH));
        return cipher.doFinal(data, Constants.ENCRYPTION_IV_LENGTH, data.length - Constants.ENCRYPTION_IV_LENGTH);
    }
}
