/*
 * Shared constants for URI prefixes, issuer names, push-notification actions and account limits.
 * MAX_BOUND_ACCOUNT_NUM is computed once when the class loads, which reads the process open-file
 * limit through CommonResource.
 */
package com.zendavel.qnapauthenticator.common;

public class DefineValue {
    public static final String QNAP_PREFIX = "qnapauthenticator";
    public static final String QNAP_ACCOUNT_PREFIX = "qnapauthenticator://qnapaccount";
    public static final String QNAP_EXPORT_PREFIX = "qnapauthenticator://Export/";
    public static final String OTP_PREFIX = "otpauth";
    public static final String ISSUER_QNAP_NAS_PREFIX = "qnap";
    public static final String ISSUER_SYNOLOGY_DSM = "Synology DSM";
    public static final int MAX_BOUND_ACCOUNT_NUM = getMaxBoundAccountNum();

    public static final String PN_ACTION_BINDING = "push_notification_action_binding";
    public static final String PN_ACTION_LOGIN = "push_notification_action_login";
    public static final String PN_ACTION_APPROVE_ACCEPT = "push_notification_btn_action_approve_accept";
    public static final String PN_ACTION_APPROVE_DENY = "push_notification_btn_action_approve_deny";

    // Fewer bound accounts when the process has a low open-file limit
    private static int getMaxBoundAccountNum(){
        int maxOpenFileNum = CommonResource.getMaxOpenFileNum();
        // A 0 means the limit could not be read, so that case gets the larger cap. For example, a
        // limit of 1024 gives 20 and a limit of 32768 gives 100.
        if(maxOpenFileNum!=0 && maxOpenFileNum<=30000){
            return 20;
        }else{
            return 100;
        }
    }

    public static final int LOGIN_REQUEST_TIME_OUT = 3*60;

    public static final int MAX_OTP_ACCOUNT_NUM = 500;
}
