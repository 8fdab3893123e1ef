/*
 * Supplies one stored RSA key pair: either getter loads its half from preferences, and if it is
 * missing, generates and saves a 2048-bit pair, so whichever runs first creates the pair the other
 * later loads. The public key is returned as PEM text, and decrypt uses the private key with PKCS1
 * padding.
 */
package com.zendavel.qnapauthenticator.NasAccount.utility;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_RSA;
import com.lanmetro.debugtools.DebugLog;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public class RsaHelper {
    public String getRsaPublicKeyString(Context context){
        try {
            QCL_RSA qcl_rsa=new QCL_RSA();
            PublicKey publickey=qcl_rsa.loadPublicKeyFromPref(context);
            if(publickey==null){
                KeyPair keyPair=qcl_rsa.generateKeyPair(2048);
                qcl_rsa.saveKeyPairToPref(context,keyPair);
                publickey=keyPair.getPublic();
            }
            String rsakeystring=qcl_rsa.bytesToEncodedString(publickey.getEncoded());
            char[] keylist = rsakeystring.toCharArray();
            StringBuilder keyString=new StringBuilder();
            // PEM body: break the encoded key into lines of 64 characters
            for(int index=0;index<keylist.length;index++){
                keyString.append(keylist[index]);
                // A newline follows every 64th character; for example, 130 characters give lines
                // of 64, 64 and 2.
                if(index%64==63){
                    keyString.append('\n');
                }
            }
            return "-----BEGIN PUBLIC KEY-----\n"+keyString+"\n-----END PUBLIC KEY-----";
        }catch (Exception e){
            DebugLog.log(e.toString());
            e.printStackTrace();
        }
        // Any failure gives an empty string rather than a PEM block.
        return "";
    }

    public PrivateKey getRsaPrivateKey(Context context){
        try{
            QCL_RSA qcl_rsa=new QCL_RSA();
            PrivateKey privatekey=qcl_rsa.loadPrivateKeyFromPref(context);
            if(privatekey==null){
                KeyPair keyPair=qcl_rsa.generateKeyPair(2048);
                qcl_rsa.saveKeyPairToPref(context,keyPair);
                privatekey=keyPair.getPrivate();
            }
            return privatekey;
        }catch (Exception e){
            DebugLog.log(e.toString());
            e.printStackTrace();
        }
        // Returns null on failure, which decrypt turns into an empty result.
        return null;
    }
    public String decrypt(PrivateKey privatekey,String encodedString) {
        if(privatekey==null)
            return "";
        QCL_RSA qcl_rsa=new QCL_RSA();
        return qcl_rsa.decrypt(privatekey,encodedString,"RSA/ECB/PKCS1Padding");
    }
}
