package com.zendavel.qnapauthenticator.OTP.Data;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.io.BaseEncoding;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPEntryThumbnail.EntryThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One OTP account: parsed from an otpauth:// URI, stored as JSON, and able to compute its current
 * TOTP (RFC 6238) or HOTP (RFC 4226) code.
 */
public class OTPEntry {
    private enum OTPType { TOTP, HOTP }

    private enum Algorithm {
        SHA1("HmacSHA1"), SHA256("HmacSHA256"), SHA512("HmacSHA512");

        private final String macName;

        Algorithm(String macName) {
            this.macName = macName;
        }
    }

    private static final String JSON_SECRET = "secret";
    private static final String JSON_ISSUER = "issuer";
    private static final String JSON_LABEL = "label";
    private static final String JSON_TYPE = "type";
    private static final String JSON_ALGORITHM = "algorithm";
    private static final String JSON_DIGITS = "digits";
    private static final String JSON_PERIOD = "period";
    private static final String JSON_COUNTER = "counter";
    private static final String JSON_THUMBNAIL = "thumbnail";
    private static final String JSON_TAGS = "tags";
    private static final String JSON_LAST_USED = "last_used";

    private static final int DEFAULT_DIGITS = 6;
    private static final int DEFAULT_PERIOD = 30;
    /**
     * The code turns to the warning colour for the last 5 seconds of its period.
     */
    private static final int WARNING_SECONDS = 5;
    private static final int COLOR_DEFAULT = 0;
    private static final int COLOR_WARNING = 1;

    private static final AtomicLong NEXT_LIST_ID = new AtomicLong();

    private final long listId = NEXT_LIST_ID.incrementAndGet();
    private OTPType type = OTPType.TOTP;
    private Algorithm algorithm = Algorithm.SHA1;
    private byte[] secret;
    private String issuer = "";
    private String label = "";
    private int digits = DEFAULT_DIGITS;
    private int period = DEFAULT_PERIOD;
    private long counter = 0;
    private EntryThumbnails thumbnail = EntryThumbnails.Unknown;
    private final List<String> tags = new ArrayList<>();
    private long lastUsed = 0;

    private String currentOTP = null;
    private long lastStep = -1;
    private int color = COLOR_DEFAULT;
    private boolean colorChanged = false;

    /**
     * Parses otpauth://TYPE/[ISSUER:]LABEL?secret=...&issuer=...&algorithm=...&digits=...
     * &period=...&counter=...&thumbnail=... Throws on a wrong scheme or type, a missing or bad
     * secret, or a bad number.
     */
    public OTPEntry(String contents) throws Exception {
        Uri uri = Uri.parse(contents.trim());
        if (!"otpauth".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Not an otpauth URI");
        }
        String typeText = uri.getAuthority();
        if ("totp".equalsIgnoreCase(typeText)) {
            type = OTPType.TOTP;
        } else if ("hotp".equalsIgnoreCase(typeText)) {
            type = OTPType.HOTP;
        } else {
            throw new IllegalArgumentException("Unknown OTP type: " + typeText);
        }

        String secretText = uri.getQueryParameter("secret");
        if (TextUtils.isEmpty(secretText)) {
            throw new IllegalArgumentException("Missing secret");
        }
        secret = decodeBase32(secretText);

        String rawLabel = uri.getPath() == null ? "" : uri.getPath();
        if (rawLabel.startsWith("/")) {
            rawLabel = rawLabel.substring(1);
        }
        String issuerParam = uri.getQueryParameter("issuer");
        String newLabel = rawLabel;
        String newIssuer = issuerParam == null ? "" : issuerParam;
        int colon = rawLabel.indexOf(':');
        if (!newIssuer.isEmpty() && rawLabel.startsWith(newIssuer + ":")) {
            newLabel = rawLabel.substring(newIssuer.length() + 1);
        } else if (colon >= 0) {
            if (newIssuer.isEmpty()) {
                newIssuer = rawLabel.substring(0, colon);
            }
            newLabel = rawLabel.substring(colon + 1);
        }
        label = newLabel.trim();
        issuer = newIssuer.trim();

        String algorithmText = uri.getQueryParameter("algorithm");
        if (!TextUtils.isEmpty(algorithmText)) {
            algorithm = Algorithm.valueOf(algorithmText.trim().toUpperCase(Locale.ROOT));
        }
        String digitsText = uri.getQueryParameter("digits");
        if (!TextUtils.isEmpty(digitsText)) {
            digits = Integer.parseInt(digitsText.trim());
        }
        String periodText = uri.getQueryParameter("period");
        if (!TextUtils.isEmpty(periodText)) {
            period = Integer.parseInt(periodText.trim());
        }
        String counterText = uri.getQueryParameter("counter");
        if (!TextUtils.isEmpty(counterText)) {
            counter = Long.parseLong(counterText.trim());
        }
        checkNumbers();

        String thumbnailText = uri.getQueryParameter("thumbnail");
        thumbnail = thumbnailByName(thumbnailText);
        if (thumbnail == null) {
            thumbnail = thumbnailFor(issuer);
        }
        updateOTP(true);
    }

    /**
     * Reads an entry written by toJSON. Only the secret is required.
     */
    public OTPEntry(JSONObject json) throws Exception {
        secret = decodeBase32(json.getString(JSON_SECRET));
        issuer = json.optString(JSON_ISSUER, "");
        label = json.optString(JSON_LABEL, "");
        type = OTPType.valueOf(json.optString(JSON_TYPE, OTPType.TOTP.name()));
        algorithm = Algorithm.valueOf(json.optString(JSON_ALGORITHM, Algorithm.SHA1.name()));
        digits = json.optInt(JSON_DIGITS, DEFAULT_DIGITS);
        period = json.optInt(JSON_PERIOD, DEFAULT_PERIOD);
        counter = json.optLong(JSON_COUNTER, 0);
        lastUsed = json.optLong(JSON_LAST_USED, 0);
        checkNumbers();
        JSONArray tagArray = json.optJSONArray(JSON_TAGS);
        if (tagArray != null) {
            for (int i = 0; i < tagArray.length(); i++) {
                tags.add(tagArray.getString(i));
            }
        }
        thumbnail = thumbnailByName(json.optString(JSON_THUMBNAIL, null));
        if (thumbnail == null) {
            thumbnail = thumbnailFor(issuer);
        }
        updateOTP(true);
    }

    /**
     * A TOTP entry (SHA1, 6 digits, 30 s) with no issuer, from an account name and a Base32 key.
     */
    public OTPEntry(String label, String secret) {
        this.label = label == null ? "" : label.trim();
        this.secret = decodeBase32(secret);
        updateOTP(true);
    }

    /**
     * A TOTP entry (SHA1, 6 digits, 30 s) from a migration item. type names the thumbnail, with
     * spaces for underscores (for example "QNAP QTS"); the issuer is set afterwards.
     */
    public OTPEntry(String secret, String type, String label) {
        this.secret = decodeBase32(secret);
        this.label = label == null ? "" : label.trim();
        this.thumbnail = thumbnailFor(type);
        updateOTP(true);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_SECRET, encodeBase32(secret));
        json.put(JSON_ISSUER, issuer);
        json.put(JSON_LABEL, label);
        json.put(JSON_TYPE, type.name());
        json.put(JSON_ALGORITHM, algorithm.name());
        json.put(JSON_DIGITS, digits);
        json.put(JSON_PERIOD, period);
        json.put(JSON_COUNTER, counter);
        json.put(JSON_THUMBNAIL, thumbnail.name());
        json.put(JSON_LAST_USED, lastUsed);
        JSONArray tagArray = new JSONArray();
        for (String tag : tags) {
            tagArray.put(tag);
        }
        json.put(JSON_TAGS, tagArray);
        return json;
    }

    /**
     * The label is written as "issuer:label" when there is an issuer. The thumbnail is written
     * too, so new OTPEntry(toUri().toString()) gives back the same account.
     */
    public Uri toUri() {
        String path = issuer.isEmpty() ? label : issuer + ":" + label;
        Uri.Builder builder = new Uri.Builder()
                .scheme("otpauth")
                .authority(type.name().toLowerCase(Locale.ROOT))
                .path("/" + path)
                .appendQueryParameter("secret", encodeBase32(secret));
        if (!issuer.isEmpty()) {
            builder.appendQueryParameter("issuer", issuer);
        }
        builder.appendQueryParameter("algorithm", algorithm.name())
                .appendQueryParameter("digits", String.valueOf(digits));
        if (type == OTPType.TOTP) {
            builder.appendQueryParameter("period", String.valueOf(period));
        } else {
            builder.appendQueryParameter("counter", String.valueOf(counter));
        }
        builder.appendQueryParameter("thumbnail", thumbnail.name());
        return builder.build();
    }

    /**
     * Recomputes the code. A TOTP code is recomputed when its time step has moved on (or always
     * when force is true), and its colour is refreshed. Returns true when the code changed.
     */
    public boolean updateOTP(boolean force) {
        String newOTP;
        if (type == OTPType.TOTP) {
            long seconds = System.currentTimeMillis() / 1000;
            long step = seconds / period;
            if (!force && currentOTP != null && step == lastStep) {
                newOTP = currentOTP;
            } else {
                newOTP = generateCode(step);
                lastStep = step;
            }
            long remaining = period - (seconds % period);
            int newColor = remaining <= WARNING_SECONDS ? COLOR_WARNING : COLOR_DEFAULT;
            if (newColor != color) {
                color = newColor;
                colorChanged = true;
            }
        } else {
            newOTP = generateCode(counter);
        }
        boolean changed = !newOTP.equals(currentOTP);
        currentOTP = newOTP;
        return changed;
    }

    public String getCurrentOTP() {
        return currentOTP;
    }

    /**
     * 1 during the last seconds of a TOTP period, else 0.
     */
    public int getColor() {
        return color;
    }

    /**
     * Whether the colour changed in an updateOTP call since the last time this was asked.
     */
    public boolean hasColorChanged() {
        boolean changed = colorChanged;
        colorChanged = false;
        return changed;
    }

    public boolean hasNonDefaultPeriod() {
        return period != DEFAULT_PERIOD;
    }

    public boolean isTimeBased() {
        return type == OTPType.TOTP;
    }

    public int getPeriod() {
        return period;
    }

    public String getIssuer() {
        return issuer;
    }

    /**
     * With updateThumbnail the thumbnail is chosen again from the new issuer.
     */
    public void setIssuer(String issuer, boolean updateThumbnail) {
        this.issuer = issuer == null ? "" : issuer;
        if (updateThumbnail) {
            thumbnail = thumbnailFor(this.issuer);
        }
    }

    public String getLabel() {
        return label;
    }

    public byte[] getSecret() {
        return secret;
    }

    public EntryThumbnails getThumbnail() {
        return thumbnail;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Unique per entry object in this process; used as the list's stable row id.
     */
    public long getListId() {
        return listId;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    private void checkNumbers() {
        if (digits < 1 || digits > 10) {
            throw new IllegalArgumentException("Bad digits: " + digits);
        }
        if (period < 1) {
            throw new IllegalArgumentException("Bad period: " + period);
        }
    }

    /**
     * RFC 4226: HMAC of the 8-byte big-endian counter, dynamic truncation, then modulo
     * 10^digits, left-padded with zeros.
     */
    private String generateCode(long movingFactor) {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance(algorithm.macName);
            mac.init(new SecretKeySpec(secret, algorithm.macName));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(movingFactor).array());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        int offset = hash[hash.length - 1] & 0xf;
        long binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        long code = binary % (long) Math.pow(10, digits);
        StringBuilder result = new StringBuilder(Long.toString(code));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    /**
     * Base32 (RFC 4648) with or without '=' padding; case, spaces and dashes are ignored, and
     * leftover bits at the end are dropped.
     */
    private static byte[] decodeBase32(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Missing secret");
        }
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // Lenient, as the batch keys need: characters outside the alphabet (spaces, dashes, padding,
        // digits 0, 1, 8, 9) are skipped.
        String clean = text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z2-7]", "");
        byte[] out = new byte[clean.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (int i = 0; i < clean.length(); i++) {
            int value = alphabet.indexOf(clean.charAt(i));
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[index++] = (byte) (buffer >> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        if (out.length == 0) {
            throw new IllegalArgumentException("Empty secret");
        }
        return out;
    }

    private static String encodeBase32(byte[] data) {
        return BaseEncoding.base32().omitPadding().encode(data);
    }

    private static EntryThumbnails thumbnailByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (EntryThumbnails value : EntryThumbnails.values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Picks a thumbnail for an issuer or migration type: a name match with spaces read as
     * underscores ("QNAP QTS"), then with spaces removed ("Amazon Web Services"), then the first
     * brand named as a word in the text, else Unknown.
     */
    private static EntryThumbnails thumbnailFor(String text) {
        if (TextUtils.isEmpty(text)) {
            return EntryThumbnails.Unknown;
        }
        String trimmed = text.trim();
        for (EntryThumbnails value : EntryThumbnails.values()) {
            if (value.name().equalsIgnoreCase(trimmed.replace(" ", "_"))) {
                return value;
            }
        }
        try {
            return EntryThumbnails.valueOfIgnoreCase(trimmed);
        } catch (IllegalArgumentException e) {
            // no exact match, try a word match
        }
        try {
            return EntryThumbnails.valueOfFuzzy(trimmed);
        } catch (IllegalArgumentException e) {
            return EntryThumbnails.Unknown;
        }
    }
}
