/*
 * Wraps and unwraps an AES SecretKey with an RSA key pair, using PKCS#1 padding.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Abstracts wrapping and unwrapping of {@link SecretKey} using an RSA key pair.
 */
public class SecretKeyWrapper
{
    /**
     * One Cipher serves both directions; each call re-initializes it with the matching public or
     * private key, so wrap and unwrap may alternate in any order.
     */
    private final Cipher mCipher;
    private final KeyPair mPair;

    public SecretKeyWrapper(KeyPair pair) throws java.security.GeneralSecurityException,
            IOException
    {
        mCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        mPair = pair;
    }

    public byte[] wrap(SecretKey key) throws GeneralSecurityException
    {
        mCipher.init(Cipher.WRAP_MODE, mPair.getPublic());
        return mCipher.wrap(key);
    }

    public SecretKey unwrap(byte[] blob) throws GeneralSecurityException
    {
        mCipher.init(Cipher.UNWRAP_MODE, mPair.getPrivate());
        return (SecretKey) mCipher.unwrap(blob, "AES", Cipher.SECRET_KEY);
    }
}
