/*
 * Receives WeChat's reply to an authorization request and passes it on: onCreate and onNewIntent
 * hand the incoming intent to the SDK, which calls back onResp. A successful reply leaves its code
 * in the shared holder of QBU_QidWechatConfig, where the login page takes it and clears it. A
 * cancellation or failure is posted as a sticky event instead. The activity closes itself after
 * each response.
 */
package com.lanmetro.base.ui.activity.qid.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetro.debugtools.DebugLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * QBU_WXEntryActivity
 *
 * WeChat callback entry.
 *
 * <p>On a successful authorization the code is stored via
 * {@link QBU_QidWechatConfig#setPendingWeChatCode(String)}; cancellation and
 * failures are posted as sticky {@link QBU_WeChatAuthEvent}s on EventBus.</p>
 */
public class QBU_WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, QBU_QidWechatConfig.WECHAT_APP_ID, false);
        // handleIntent parses the WeChat intent and calls onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the latest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Not used.
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "onResp: errCode=" + authResp.errCode + ", errStr=" + authResp.errStr);

            if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
                QBU_QidWechatConfig.setPendingWeChatCode(authResp.code);
            } else if (authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // A sticky post keeps the event for a subscriber that registers after this
                // activity has closed.
                EventBus.getDefault().postSticky(QBU_WeChatAuthEvent.cancelled());
            } else {
                DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "WeChat auth failed, errCode=" + authResp.errCode);
                EventBus.getDefault().postSticky(
                        QBU_WeChatAuthEvent.failed(authResp.errCode, authResp.errStr));
            }
        }
        // Runs for every response, including responses that are not SendAuth replies.
        finish();
    }
}
