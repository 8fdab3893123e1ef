/*
 * Shared names and tuning values for the OTP storage code: file names under the app's files
 * directory, secure preference and keystore alias keys, cipher transformation strings, PBKDF2
 * parameters and size limits.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

public class Constants {

    public static final String PREF_ESP_FILE_NAME = "qnap_secure_prefs";
    public static final String KEY_ESP_AES = "qnap_aes_key_base64";
    public static final String FILENAME_DATABASE = "qnap_otp_db";
    public static final String FILENAME_DATABASE_BACKUP = "qnap_otp_db_bck";
    public static final String FILENAME_MIGRATE_RECORD_DATABASE = "qnap_otp_migrate_record_db";
    public static final String FILENAME_ENCRYPTED_KEY = "qnap_magic_otp_key";
    public static final String KEYSTORE_ALIAS_WRAPPING = "settings";
    public static final String KEYSTORE_ALIAS_PASSWORD = "password";

    /**
     * These settings are package-private, so only classes in this Utility package can read them.
     * The strings are standard Java cryptography transformation and algorithm names.
     */
    static final String ALGORITHM_ASYMMETRIC = "RSA/ECB/PKCS1Padding";
    static final String ALGORITHM_SYMMETRIC = "AES/GCM/NoPadding";
    static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";
    static final int PBKDF2_SALT_LENGTH = 16;
    static final int PBKDF2_LENGTH = 256;

    static final int PBKDF2_MIN_AUTH_ITERATIONS = 30000;
    static final int PBKDF2_TARGET_AUTH_TIME = 1000;
    static final int PBKDF2_BENCHMARK_ITERATIONS = 50000;
    static final int PBKDF2_MIN_BACKUP_ITERATIONS = 140000;
    static final int PBKDF2_MAX_BACKUP_ITERATIONS = 160000;

    static final int ENCRYPTION_KEY_LENGTH = 16;
    /**
     * Twelve bytes is the IV size normally paired with the GCM transformation above. INT_LENGTH is
     * the byte size of a Java int.
     */
    public static final int ENCRYPTION_IV_LENGTH = 12;
    public static final int INT_LENGTH = 4;
    /**
     * OTPDatabaseHelper.saveMigrateRecordDb enforces this cap, keeping only this many records once
     * the list grows past it.
     */
    public static final int MIGRATE_RECORD_MAX_COUNT = 30;

    public enum EncryptionType
    {
        KEYSTORE,
        PASSWORD
    }
}
