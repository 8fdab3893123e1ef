package com.lanmetro.base.ui.activity.qid.weixin;

import java.util.concurrent.atomic.AtomicReference;

/**
 * WeChat configuration and shared state holder.
 */
public class QBU_QidWechatConfig {
    // WeChat OAuth app id used by the shared login flow.
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    // Scope used when requesting authorization from WeChat.
    public static final String WECHAT_SCOPE = "snsapi_userinfo";

    // State value sent with the WeChat authorization request.
    public static final String WECHAT_STATE = "qid_wechat_login";

    // In-process holder for authorization code from QBU_WXEntryActivity.
    private static final AtomicReference<String> sPendingCode = new AtomicReference<>(null);

    // Log prefix for WeChat login messages.
    public static final String DEBUG_WECHAT_TAG = "[QidLogin][Wechat]";

    /**
     * Returns whether a WeChat app id is configured.
     */
    public static boolean isWeChatLoginEnabled() {
        return !WECHAT_APP_ID.isEmpty();
    }

    /**
     * Stores the authorization code received from QBU_WXEntryActivity for the login page to consume.
     */
    public static void setPendingWeChatCode(String code) {
        // Overwrites any code not yet taken, so only the latest authorization is kept.
        sPendingCode.set(code);
    }

    /**
     * Consumes the authorization code stored by QBU_WXEntryActivity; returns null if none present.
     * The value is cleared after retrieval to prevent double-use.
     */
    public static String takePendingWeChatCode() {
        // getAndSet reads and clears in one atomic step, so among concurrent callers only one
        // receives a given code.
        return sPendingCode.getAndSet(null);
    }

    /**
     * Returns whether a given <b>QID</b> code signals an account-level problem
     * rather than a transient transport or payload issue.
     *
     * @param errorCode QID response error code.
     * @return {@code true} for account-level errors; {@code false} for transient / unknown errors.
     */
    public static boolean isAccountLevelError(int errorCode) {
        // Only these five codes are account-level; -1, 0 and every other value return false.
        switch (errorCode) {
            case 1012007:
            case 1019011:
            case 1050012:
            case 1050023:
            case 1050025:
                return true;
            default:
                return false;
        }
    }
}
