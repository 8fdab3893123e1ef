// Stand-in for the maker's library class QCL_RSA (not available): written from its callers.
package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA key pair kept in SharedPreferences "qcl_rsa" (X.509 public and PKCS#8 private key, Base64),
 * and RSA decryption of Base64 cipher text.
 */
public class QCL_RSA {
    private static final String PREFS = "qcl_rsa";
    private static final String KEY_PUBLIC = "public_key";
    private static final String KEY_PRIVATE = "private_key";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public KeyPair generateKeyPair(int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize);
        return generator.generateKeyPair();
    }

    public void saveKeyPairToPref(Context context, KeyPair keyPair) {
        prefs(context).edit()
                .putString(KEY_PUBLIC, bytesToEncodedString(keyPair.getPublic().getEncoded()))
                .putString(KEY_PRIVATE, bytesToEncodedString(keyPair.getPrivate().getEncoded()))
                .apply();
    }

    /** The saved public key, or null when none is saved or it cannot be read. */
    public PublicKey loadPublicKeyFromPref(Context context) {
        String encoded = prefs(context).getString(KEY_PUBLIC, null);
        if (encoded == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /** The saved private key, or null when none is saved or it cannot be read. */
    public PrivateKey loadPrivateKeyFromPref(Context context) {
        String encoded = prefs(context).getString(KEY_PRIVATE, null);
        if (encoded == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /** Base64 without line breaks. */
    public String bytesToEncodedString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Decrypts Base64 cipher text with the given transformation; "" when it fails. */
    public String decrypt(PrivateKey privateKey, String encryptedBase64, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] plain = cipher.doFinal(Base64.decode(encryptedBase64, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
