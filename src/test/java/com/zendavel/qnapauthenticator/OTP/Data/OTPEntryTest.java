/*
 * Checks OTPEntry's code generation against the RFC test vectors, its Base32 key decoding, and the
 * round trip of an account through its otpauth URI and its JSON stored form. The helper code()
 * builds an entry from a URI and returns its current code. An hotp URI with a fixed counter gives
 * the same code at any moment, so most assertions do not depend on the clock.
 */
package com.zendavel.qnapauthenticator.OTP.Data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The code rules of an account: RFC 4226 / 6238 codes, Base32 keys, otpauth:// URIs. */
@RunWith(RobolectricTestRunner.class)
public class OTPEntryTest {
    /** Base32 of RFC 6238's test keys (20, 32 and 64 bytes of "1234567890..."). */
    private static final String SHA1_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    /**
     * A 32-byte key is 256 bits, which is 51.2 five-bit groups, so it takes 52 Base32 characters,
     * unpadded.
     */
    private static final String SHA256_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA";
    /**
     * A 64-byte key is 512 bits, which makes 103 characters: 64 on this line and 39 on the next.
     */
    private static final String SHA512_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
            + "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA";

    private static String code(String uri) throws Exception {
        return new OTPEntry(uri).getCurrentOTP();
    }

    @Test
    public void codesFollowRfc4226AndRfc6238() throws Exception {
        // RFC 4226 appendix D: HOTP of counters 0 and 9.
        assertEquals("755224", code("otpauth://hotp/a?secret=" + SHA1_KEY + "&counter=0"));
        assertEquals("520489", code("otpauth://hotp/a?secret=" + SHA1_KEY + "&counter=9"));
        // RFC 6238 appendix B, T = 1111111109 s (time step 37037036), 8 digits, each algorithm.
        String step = "&digits=8&counter=37037036";
        // Each RFC 6238 time-based vector is checked as an hotp code at the matching step, because
        // 1111111109 / 30 rounds down to 37037036, so no clock is needed.
        assertEquals("07081804", code("otpauth://hotp/a?secret=" + SHA1_KEY + step));
        assertEquals("68084774", code("otpauth://hotp/a?algorithm=SHA256&secret=" + SHA256_KEY + step));
        assertEquals("25091201", code("otpauth://hotp/a?algorithm=SHA512&secret=" + SHA512_KEY + step));
        // A time-based code is the counter code of the current 30 s step.
        long before = System.currentTimeMillis() / 30000;
        String now = code("otpauth://totp/a?digits=8&secret=" + SHA1_KEY);
        long after = System.currentTimeMillis() / 30000;
        // Either step is accepted because a 30 s boundary can fall between the two clock reads.
        // For example, reads at 29999 ms and 30000 ms give steps 0 and 1.
        assertTrue(now.equals(code("otpauth://hotp/a?digits=8&secret=" + SHA1_KEY + "&counter=" + before))
                || now.equals(code("otpauth://hotp/a?digits=8&secret=" + SHA1_KEY + "&counter=" + after)));
    }

    @Test
    public void base32KeysWithOrWithoutPadding() throws Exception {
        // "foob" is 32 bits, which fills seven Base32 characters with 3 spare bits, so the padded
        // form ends in one '='.
        byte[] foob = "foob".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(foob, new OTPEntry("otpauth://totp/a?secret=MZXW6YQ=").getSecret());
        assertArrayEquals(foob, new OTPEntry("otpauth://totp/a?secret=MZXW6YQ").getSecret());
        // The name-and-secret constructor takes the raw key, and lower case decodes to the same
        // bytes.
        assertArrayEquals(foob, new OTPEntry("name", "mzxw6yq").getSecret());
        // Characters outside the alphabet are skipped; a key of none but those is refused.
        assertArrayEquals(foob, new OTPEntry("otpauth://totp/a?secret=MZ1XW86YQ").getSecret());
        // Each of 0, 1, 8 and 9 lies outside A–Z and 2–7, so no key bits remain.
        assertThrows(Exception.class, () -> new OTPEntry("otpauth://totp/a?secret=0189"));
    }

    @Test
    public void uriAndStoredFormRoundTrip() throws Exception {
        // The percent-encoded label splits at the colon into issuer and account, with %20 and %40
        // decoded.
        OTPEntry entry = new OTPEntry("otpauth://totp/ACME%20Co:john.doe%40example.com?secret=HXDMVJECJJWSRB3HWIZR4IFUGFTMXBOZ"
                + "&issuer=ACME%20Co&algorithm=SHA256&digits=8&period=60");
        assertEquals("ACME Co", entry.getIssuer());
        assertEquals("john.doe@example.com", entry.getLabel());
        assertEquals(60, entry.getPeriod());
        // Each copy is rebuilt once from the URI string and once from the JSON form. Equal URIs
        // and equal codes show that the algorithm, digit count, period and key all survive the
        // trip.
        for (OTPEntry copy : new OTPEntry[]{new OTPEntry(entry.toUri().toString()), new OTPEntry(entry.toJSON())}) {
            assertEquals(entry.toUri(), copy.toUri());
            assertEquals(entry.getCurrentOTP(), copy.getCurrentOTP());
        }
        OTPEntry counter = new OTPEntry("otpauth://hotp/Bank:bob?secret=" + SHA1_KEY + "&issuer=Bank&counter=3");
        // 969429 is the RFC 4226 code for counter 3, so this also shows that the counter survives
        // toUri.
        assertEquals("969429", new OTPEntry(counter.toUri().toString()).getCurrentOTP());
    }
}
