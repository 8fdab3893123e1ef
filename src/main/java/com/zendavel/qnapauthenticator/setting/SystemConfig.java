/*
 * Holds process-wide settings: two mutable flags that the settings screen reads and writes
 * directly, and the preferences file name with its keys.
 */
package com.zendavel.qnapauthenticator.setting;

public class SystemConfig {
    public static boolean PASSCODE_LOCK = false;
    /**
     * The settings screen flips this flag and then saves it under PREFERENCES_SCREEN_CAPTURE.
     */
    public static boolean SCREEN_CAPTURE = false;

    public static final String PREFERENCES_NAME = "qnap_authenticator_preferences";
    public static final String PREFERENCES_THEME_MODE = "theme_mode";
    public static final String PREFERENCES_PASSCODE_LOCK = "passcode_lock";
    public static final String PREFERENCES_SCREEN_CAPTURE = "screen_capture";
    public static final String PREFERENCES_SHOW_QRCODE_GUIDE = "show_qrcode_guide";
    public static final String PREFERENCES_SHOW_OTP_GUIDE = "show_otp_guide";
    public static final String PREFERENCES_FIX_QID_DB_ERROR = "fix_qid_db_error";
    public static final String PREFERENCES_OTP_RSA_KEY_CREATED_INFO = "otp_rsa_key_create_info";
    public static final String PREFERENCES_BOUND_ACCOUNT_UNIQUE_ID_LIST = "bound_account_unique_id_list";
}
