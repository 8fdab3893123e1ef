/*
 * Seals a small JSON plaintext with a key made from 32 bytes, then checks three things. The sealed
 * bytes must hide the secret. Decryption with the same key must return the plaintext. A key
 * differing in one byte, or sealed bytes with one bit flipped, must make decryption throw.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/** The OTP file's AES/GCM: the right key reads it back; a wrong key or a changed byte is refused. */
public class EncryptionHelperTest {
    @Test
    public void onlyTheRightKeyOpensUnchangedData() throws Exception {
        byte[] keyBytes = new byte[32];
        Arrays.fill(keyBytes, (byte) 7);
        SecretKey key = EncryptionHelper.generateSymmetricKey(keyBytes);
        // The first byte goes from 7 to 8, so otherKey's bytes differ from key's in that one
        // position only.
        keyBytes[0] = 8;
        SecretKey otherKey = EncryptionHelper.generateSymmetricKey(keyBytes);
        byte[] plain = "[{\"secret\":\"JBFHX9CSUMMI2IFV\"}]".getBytes(StandardCharsets.UTF_8);

        byte[] sealed = EncryptionHelper.encrypt(key, plain);
        // ISO-8859-1 maps each byte to one char, so the base32 secret would show as a substring if
        // the sealed form held it in plain text.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("JBFHX9CSUMMI2IFV"));
        assertArrayEquals(plain, EncryptionHelper.decrypt(key, sealed));
        assertThrows(GeneralSecurityException.class, () -> EncryptionHelper.decrypt(otherKey, sealed));
        // Flips the lowest bit of the last byte; the assertion that follows requires this to be
        // detected, not decrypted into altered data.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> EncryptionHelper.decrypt(key, sealed));
    }
}
