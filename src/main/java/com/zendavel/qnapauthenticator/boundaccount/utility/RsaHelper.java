/*
 * Supplies one RSA key pair kept in preferences through QCL_RSA, creating and saving a 2048-bit
 * pair on first use, and decrypts with its private key. The public key comes back as PEM text.
 * Errors in the key getters are logged and produce "" or null instead of an exception.
 */
package com.zendavel.qnapauthenticator.boundaccount.utility;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_RSA;
import com.lanmetro.debugtools.DebugLog;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public class RsaHelper {

    public String getRsaPublicKeyString(Context context) {
        String publicKeyString = "";
        try {
            QCL_RSA helper = new QCL_RSA();
            PublicKey rsaPublicKey = helper.loadPublicKeyFromPref(context);
            // Only when nothing is saved is a new pair made and stored, so later calls load the
            // same key.
            if (rsaPublicKey == null) {
                KeyPair rsaKeyPair = helper.generateKeyPair(2048);
                helper.saveKeyPairToPref(context, rsaKeyPair);
                rsaPublicKey = rsaKeyPair.getPublic();
            }
            String encodedStr = helper.bytesToEncodedString(rsaPublicKey.getEncoded());
            char[] charData = encodedStr.toCharArray();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < charData.length; i++) {
                sb.append(charData[i]);
                // A newline follows every 64th character; for example 130 characters give lines of
                // 64, 64 and 2.
                if (i % 64 == 63) {
                    sb.append('\n');
                }
            }
            publicKeyString = "-----BEGIN PUBLIC KEY-----\n" + sb.toString() + "\n-----END PUBLIC KEY-----";
        } catch (Exception e) {
            DebugLog.log(e.toString());
            e.printStackTrace();
        }
        return publicKeyString;
    }
    public PrivateKey getRsaPrivateKey(Context context){
        PrivateKey privateKey = null;
        try {
            QCL_RSA helper = new QCL_RSA();
            privateKey = helper.loadPrivateKeyFromPref(context);
            if (privateKey == null) {
                KeyPair rsaKeyPair = helper.generateKeyPair(2048);
                helper.saveKeyPairToPref(context, rsaKeyPair);
                privateKey = rsaKeyPair.getPrivate();
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * A null key returns "" without calling QCL_RSA; otherwise the data is decrypted with PKCS#1
     * v1.5 padding, and exceptions from QCL_RSA are not caught here.
     */
    public String decrypt(PrivateKey privateKey,String encryptedData) {
        String decryptedString="";
        if(privateKey == null) {
            return "";
        }else{
            QCL_RSA helper = new QCL_RSA();
            decryptedString = helper.decrypt(privateKey, encryptedData, "RSA/ECB/PKCS1Padding");
        }
        return decryptedString;
    }
}
