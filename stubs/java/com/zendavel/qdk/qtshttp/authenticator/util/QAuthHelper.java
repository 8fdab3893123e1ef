// Stand-in for the maker's library class QAuthHelper (not available): written from its callers.
package com.zendavel.qdk.qtshttp.authenticator.util;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the encrypted text a NAS puts in its QR codes and push messages, and reads push requests.
 * The format is described in QBW_AuthenticationAPI ("Encrypted QR and push text").
 */
public class QAuthHelper {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The plain text, or "" when the text cannot be decrypted. */
    public String decryptAesEncryptionString(String encrypted, Context context) {
        if (encrypted == null || encrypted.trim().isEmpty()) {
            return "";
        }
        try {
            String base64 = encrypted.trim().replace('+', '-').replace('/', '_');
            byte[] data = Base64.getUrlDecoder().decode(base64);
            if (data.length <= 16) {
                return "";
            }
            String passphrase = System.getProperty("qauth.qr.aesKey", "qauth-stand-in-key");
            byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
            byte[] plain = cipher.doFinal(data, 16, data.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a request from {"SESSION": {fields of QAuthPushNotification}} (or from the bare
     * object). Unreadable text gives an empty request with errorCode -1.
     */
    public QAuthPushNotification parsePushNotification(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            JsonNode node = root.has("SESSION") ? root.get("SESSION") : root;
            QAuthPushNotification notification = MAPPER.treeToValue(node, QAuthPushNotification.class);
            if (!node.has("errorCode")) {
                notification.errorCode = 0;
            }
            return notification;
        } catch (Exception e) {
            return new QAuthPushNotification();
        }
    }
}
