// Stand-in for the maker's library class QCL_MD5 (not available): written from its callers.
package com.lanmetro.common.library.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QCL_MD5 {
    /** MD5 of the bytes, as lower-case hex (32 characters). */
    public static String getMD5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
