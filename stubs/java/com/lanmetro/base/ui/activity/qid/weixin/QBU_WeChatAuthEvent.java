// Stand-in for the maker's library class QBU_WeChatAuthEvent (not available): written from its callers.
package com.lanmetro.base.ui.activity.qid.weixin;

/**
 * EventBus event for a WeChat authorisation that did not give a code: cancelled by the user, or
 * failed with WeChat's error code and message.
 */
public class QBU_WeChatAuthEvent {
    private final boolean mCancelled;
    private final int mErrorCode;
    private final String mErrorMessage;

    private QBU_WeChatAuthEvent(boolean cancelled, int errorCode, String errorMessage) {
        mCancelled = cancelled;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public static QBU_WeChatAuthEvent cancelled() {
        return new QBU_WeChatAuthEvent(true, 0, null);
    }

    public static QBU_WeChatAuthEvent failed(int errorCode, String errorMessage) {
        return new QBU_WeChatAuthEvent(false, errorCode, errorMessage);
    }
}
