package com.zendavel.qnapauthenticator.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthBindingResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginSetting;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthServerInfo;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;

import org.json.JSONObject;

/**
 * The authenticator commands sent to a NAS (wire format in QBW_AuthenticationAPI). This device is
 * known to the NAS by the qtoken it got when bound ("qtoken"); a request or binding by its
 * "sessionId". A binding QR's sessionId is also the account's sign-in ticket: it is kept as the
 * password, and the NAS takes it as one while that binding is open or its authenticator is bound.
 */
public class QNAPAuthenticatorAPI extends QBW_AuthenticationAPI {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public QNAPAuthenticatorAPI(Context context) {
        super(context);
    }

    /** The account a decrypted NAS QR code describes; unreadable text gives an empty LOGIN account. */
    public static NasAccount parseQrCodeResult(String decryptedQrCode) {
        NasAccount account = new NasAccount();
        QAuthPushNotification data = new QAuthHelper().parsePushNotification(TextUtils.isEmpty(decryptedQrCode) ? "" : decryptedQrCode);
        if (data.errorCode != 0) {
            account.setOperationType(NasAccount.OperationType.LOGIN);
            return account;
        }
        account.update(data);
        account.setCuid(data.cuid);
        account.setMAC0(data.mac0);
        account.setUsername(data.userName);
        if (account.getOperationType() == NasAccount.OperationType.BINDING) {
            account.setPassword(data.sessionId);
        }
        return account;
    }

    /** True when the NAS answers with a valid session; the result holds the error code. */
    public boolean checkAccountAvailable(NasAccount account, QtsHttpCancelController cancel) {
        JSONObject reply = request(account, "getServerInfo", null, cancel);
        return reply != null && reply.optInt("errorCode", -1) == 0;
    }

    /** Logs in again, dropping the cached session. */
    public boolean forceRefreshSession(NasAccount account, QtsHttpCancelController cancel) {
        return !login(account, cancel).getSid().isEmpty();
    }

    public QAuthServerInfo getServerInfo(NasAccount account, QtsHttpCancelController cancel) {
        return readReply(request(account, "getServerInfo", null, cancel), QAuthServerInfo.class);
    }

    /** The pending request for this device (errorCode 0 and op "" when there is none). */
    public QAuthPushNotification getPushNotification(NasAccount account, QtsHttpCancelController cancel) {
        return readReply(send(account, "getPushNotification", cancel,
                "qtoken", account.getQtoken(), "sessionId", account.getSessionId()), QAuthPushNotification.class);
    }

    public QAuthLoginResult acceptLogin(NasAccount account, QtsHttpCancelController cancel) {
        return acceptLogin(account, null, cancel);
    }

    public QAuthLoginResult acceptLogin(NasAccount account, String verifyCode, QtsHttpCancelController cancel) {
        return readReply(send(account, "acceptLogin", cancel, "qtoken", account.getQtoken(),
                "sessionId", account.getSessionId(), "verifyCode", verifyCode), QAuthLoginResult.class);
    }

    /** The NAS's error code (0 denied, 4 no such request), or -1 when it gave no reply. */
    public int cancelLogin(NasAccount account, QtsHttpCancelController cancel) {
        return errorCode(send(account, "cancelLogin", cancel,
                "qtoken", account.getQtoken(), "sessionId", account.getSessionId()));
    }

    public int cancelBinding(NasAccount account, QtsHttpCancelController cancel) {
        return errorCode(send(account, "cancelBinding", cancel, "sessionId", account.getSessionId()));
    }

    /** The code to show for a verification-code request, or "". */
    public String getVerificationCode(NasAccount account, QtsHttpCancelController cancel) {
        JSONObject reply = send(account, "getVerificationCode", cancel,
                "qtoken", account.getQtoken(), "sessionId", account.getSessionId());
        return reply == null || reply.optInt("errorCode", -1) != 0 ? "" : reply.optString("verifyCode");
    }

    public void removeAuthenticatorFromQTS(NasAccount account, QtsHttpCancelController cancel) {
        send(account, "removeAuthenticatorFromQTS", cancel, "qtoken", account.getQtoken());
    }

    /** The NAS login settings; a flag stays null when they could not be read. */
    public QAuthLoginSetting getLoginSetting(NasAccount account, QtsHttpCancelController cancel) {
        return readReply(request(account, "getLoginSetting", null, cancel), QAuthLoginSetting.class);
    }

    /** Writes the non-null fields; the NAS's error code, or -1 when it gave no reply. */
    public int setLoginSetting(NasAccount account, QAuthLoginSetting setting, QtsHttpCancelController cancel) {
        JSONObject params;
        try {
            params = new JSONObject(MAPPER.writeValueAsString(setting));
        } catch (Exception e) {
            return -1;
        }
        return errorCode(request(account, "setLoginSetting", params, cancel));
    }

    /** Binds this device to the signed-in user at once. */
    public QAuthBindingResult bindingManually(NasAccount account, QtsHttpCancelController cancel) {
        return bindingReply(account, send(account, "bindingManually", cancel, "deviceName", Build.MODEL));
    }

    /** Binds this device through the QR code's binding session. */
    public QAuthBindingResult binding(NasAccount account, QtsHttpCancelController cancel) {
        return binding(account, null, cancel);
    }

    /** Binds through the binding session, confirming the code of its request. */
    public QAuthBindingResult binding(NasAccount account, String verifyCode, QtsHttpCancelController cancel) {
        return bindingReply(account, send(account, "binding", cancel, "sessionId", account.getSessionId(),
                "verifyCode", verifyCode, "deviceName", Build.MODEL));
    }

    /** Asks the NAS for the binding session's request (isBinded 2: wait for it). */
    public QAuthBindingResult register(NasAccount account, QtsHttpCancelController cancel) {
        return bindingReply(account, send(account, "register", cancel, "sessionId", account.getSessionId(),
                "authType", Integer.toString(account.getAuthType()), "deviceName", Build.MODEL));
    }

    /** isBinded 1 once the code shown here was entered on the NAS. */
    public QAuthBindingResult pollingBindingVerifyCodeStatus(NasAccount account, QtsHttpCancelController cancel) {
        return bindingReply(account, send(account, "pollingBindingVerifyCodeStatus", cancel,
                "sessionId", account.getSessionId(), "deviceName", Build.MODEL));
    }

    /** Tells the NAS this bound device's name and push token. */
    public boolean updateNasInfo(NasAccount account, QtsHttpCancelController cancel) {
        return errorCode(send(account, "updateNasInfo", cancel, "qtoken", account.getQtoken(),
                "deviceName", Build.MODEL, "pushToken", CloudMessagingService.getTokenFromPrefs(mContext))) == 0;
    }

    /** Sends a command with string parameters (name, value pairs; null values are left out). */
    private JSONObject send(NasAccount account, String command, QtsHttpCancelController cancel, String... pairs) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    params.put(pairs[i], pairs[i + 1]);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return request(account, command, params, cancel);
    }

    private static int errorCode(JSONObject reply) {
        return reply == null ? -1 : reply.optInt("errorCode", -1);
    }

    /** A reply that came marks status 200; a bound device keeps its qtoken. */
    private static QAuthBindingResult bindingReply(NasAccount account, JSONObject reply) {
        QAuthBindingResult result = readReply(reply, QAuthBindingResult.class);
        if (reply != null && result.status == 0) {
            result.status = 200;
        }
        if (result.errorCode == 0 && result.isBinded == 1 && !TextUtils.isEmpty(result.qtoken)) {
            account.setQtoken(result.qtoken);
        }
        return result;
    }
}
