package com.lanmetro.base.ui.activity.qid.weixin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.debugtools.DebugLog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * QBU_QidWechatHelper
 *
 * WeChat login helper.
 *
 * <p>Caller responsibilities:</p>
 * <ol>
 *   <li>Implement {@link Callback} on the calling Activity / Fragment.</li>
 *   <li>Call {@link #callNativeWeChatLogin()} when the user taps the WeChat button.</li>
 *   <li>Pass the received WeChat authorization code to {@link #exchangeWeChatCodeForToken(String)}.</li>
 * </ol>
 */
public class QBU_QidWechatHelper {

    // ── Callback interface ────────────────────────────────────────────────

    /** Interface the calling Activity / Fragment must implement. */
    public interface Callback {
        /** Return the current Activity (used for runOnUiThread). */
        Activity getActivity();

        /** Return the current account origin URL. */
        String getAccOrigin();

        /** Return the QID app identifier used by the host application for WeChat login. */
        String getAppId();

        /** Called on the UI thread when the login returned an access token. */
        void onLoginSuccess(String accessToken, String refreshToken);

        /** Called on the UI thread when login fails with a QID error code (-1 = no usable error code). */
        void onLoginError(int errorCode);

        /**
         * Shows or hides the loading indicator; may be called from a background thread.
         */
        void showLoadingCursor(boolean show);

        /** Called when WeChat is not installed on the device. */
        void onWeChatNotInstalled();
    }

    // ── Fields ────────────────────────────────────────────────────────────

    private final Callback callback;
    /**
     * Created on the first login request and reused afterwards.
     */
    private IWXAPI iwxapi;

    // ── Constructor ───────────────────────────────────────────────────────

    public QBU_QidWechatHelper(Callback callback) {
        this.callback = callback;
    }

    // ── WeChat SDK init ───────────────────────────────────────────────────

    private void initWeChat(Context context) {
        // The application context keeps the API object from holding a reference to the calling
        // activity.
        iwxapi = WXAPIFactory.createWXAPI(
                context.getApplicationContext(), QBU_QidWechatConfig.WECHAT_APP_ID, true);
        iwxapi.registerApp(QBU_QidWechatConfig.WECHAT_APP_ID);
    }

    // ── Native SDK login ──────────────────────────────────────────────────

    /**
     * Launches the WeChat authorization page (native SDK).
     * The result is delivered to {@link QBU_WXEntryActivity}.
     */
    public void callNativeWeChatLogin() {
        Activity activity = callback.getActivity();
        if (activity == null) {
            DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "callNativeWeChatLogin: activity is null, abort");
            return;
        }

        if (iwxapi == null) {
            initWeChat(activity);
        }

        // Checked before building the request; the callback is told and nothing is sent.
        if (!iwxapi.isWXAppInstalled()) {
            callback.onWeChatNotInstalled();
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = QBU_QidWechatConfig.WECHAT_SCOPE;
        req.state = QBU_QidWechatConfig.WECHAT_STATE;
        // The result arrives later in QBU_WXEntryActivity, not here; a false return is only
        // logged.
        boolean sent = iwxapi.sendReq(req);
        DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "native WeChat auth request sent: " + sent);
    }


    // ── Token exchange ────────────────────────────────────────────────────

    /**
     * Sends the WeChat {@code code} to the QID social-signin endpoint and delivers
     * the resulting tokens to the callback.
     *
     * <p>Runs a background thread and calls {@link Callback#showLoadingCursor(boolean)}
     * to hide the loading indicator before delivering the result to the UI thread.</p>
     *
     * @param code WeChat authorization code.
     */
    public void exchangeWeChatCodeForToken(String code) {
        // Origin and app id are read on the calling thread before the worker starts. An empty
        // origin fails with -1 without ever showing the loading indicator.
        final String accOrigin = callback.getAccOrigin();
        if (TextUtils.isEmpty(accOrigin)) {
            DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "exchangeWeChatCodeForToken: invalid accOrigin, abort");
            callback.onLoginError(-1);
            return;
        }

        callback.showLoadingCursor(true);

        final String appId = callback.getAppId();

        // Network work runs on a plain thread. showLoadingCursor is called from it, as the
        // callback contract allows, but results are posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                String       accessToken  = null;
                String       refreshToken = null;
                // Stays -1 when the request throws or the body is empty; 0 marks a parsed token.
                int          errorCode    = -1;
                try {
                    String endpoint = accOrigin + "/oauth/social_signin";
                    JSONObject payload = new JSONObject();
                    payload.put("platform",     "weixin");
                    payload.put("social_token", code);
                    payload.put("action",       "signin");
                    payload.put("app_id",       appId);

                    URL url = new URL(endpoint);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    // 15000 ms each, so connect and read can each wait up to 15 seconds.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);

                    byte[] bodyBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                    // Closing the stream completes the body before getResponseCode is read.
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bodyBytes);
                    }

                    int    httpCode = conn.getResponseCode();
                    boolean success = httpCode >= 200 && httpCode < 300;
                    // Non-2xx responses carry their body on the error stream, which may be null.
                    String body    = readStream(success ? conn.getInputStream() : conn.getErrorStream());
                    DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "social_signin endpoint=" + endpoint
                            + " http=" + httpCode);
                    if (TextUtils.isEmpty(body)) {
                        DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "social_signin empty response body, http=" + httpCode);
                    } else {
                        JSONObject json = new JSONObject(body);
                        // A token counts only with a 2xx status and a non-null access_token.
                        // Otherwise the body's "code" is used, then "error", then -1.
                        if (success && !json.isNull("access_token")) {
                            accessToken  = json.optString("access_token",  null);
                            if (!json.isNull("refresh_token")) {
                                refreshToken = json.optString("refresh_token", null);
                            }
                            errorCode = 0;
                        }
                        else errorCode = json.optInt("code", json.optInt("error", -1));
                    }

                } catch (Exception e) {
                    DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "exchangeWeChatCodeForToken error: " + e);
                } finally {
                    if (conn != null) conn.disconnect();
                }

                // Hidden on every path before the result is delivered.
                callback.showLoadingCursor(false);

                final Activity activity = callback.getActivity();
                // If the activity is gone the result is dropped and neither result callback runs.
                if (activity == null) return;
                final String fAccess  = accessToken;
                final String fRefresh = refreshToken;
                final int    fErr     = errorCode;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success is judged by a non-empty access token; the refresh token may be
                        // null.
                        if (!TextUtils.isEmpty(fAccess)) {
                            callback.onLoginSuccess(fAccess, fRefresh);
                        } else {
                            callback.onLoginError(fErr);
                        }
                    }
                });
            }
        }).start();
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private String readStream(InputStream is) throws IOException {
        // getErrorStream can return null when there is no error body; that reads as an empty
        // string.
        if (is == null) return "";
        // Lines are joined without separators, which does not change the meaning of a JSON body.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        } finally {
            reader.close();
        }
        return sb.toString();
    }
}
