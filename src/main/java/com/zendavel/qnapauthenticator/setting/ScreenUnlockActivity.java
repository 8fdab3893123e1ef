/*
 * Handles the accept and deny buttons of a login-approval push notification, whose encrypted
 * "data" extra describes the request. Nothing is handled while the keyguard is locked: a receiver
 * waits for ACTION_USER_PRESENT and then resumes. An accept also goes through passcode
 * verification when the passcode is enabled. The payload is then deduplicated, decrypted and
 * routed to a NAS account if it contains "SESSION", or to a cloud account if it contains
 * "\"qid\"". Each request runs on a new single-thread executor, and its outcome is posted back to
 * the main looper as a toast. Handled session or request ids are appended to
 * CommonResource.finishedApproveRequestSessionIdList.
 */
package com.zendavel.qnapauthenticator.setting;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudApi;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudAuthHelper;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudVerifyResult;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;
import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenUnlockActivity extends FragmentActivity {
    
    /**
     * At most one receiver is registered at a time; it is replaced for each intent that arrives
     * while locked and unregistered in onDestroy.
     */
    private ScreenOffBroadcastReceiver mScreenOffBroadcastReceiver = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is ever set, so the activity only shows through this theme while it
        // handles the intent.
        setTheme(R.style.Transparent);


        Handler handler = new Handler(Looper.getMainLooper());
        // The first intent is handled on the main thread 100 ms after onCreate; later ones come
        // through onNewIntent without a delay.
        handler.postDelayed(()-> onReceiveIntent(getIntent()),100);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap that reaches a running instance takes the same path, replacing any
        // pending receiver and the intent it holds.
        onReceiveIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mScreenOffBroadcastReceiver!= null){
            unregisterReceiver(mScreenOffBroadcastReceiver);
            mScreenOffBroadcastReceiver =null;
        }
    }

    private void onReceiveIntent(Intent intent){
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if( keyguardManager.isKeyguardLocked()) {
            // Processing is deferred until the user unlocks the device; the activity stays open
            // meanwhile.
            IntentFilter screenOffFilter = new IntentFilter();
            screenOffFilter.addAction(Intent.ACTION_USER_PRESENT);
            if (mScreenOffBroadcastReceiver != null) {
                // Dropping the old receiver discards its stored intent, so after unlock only the
                // newest notification action is handled.
                unregisterReceiver(mScreenOffBroadcastReceiver);
            }
            mScreenOffBroadcastReceiver = new ScreenOffBroadcastReceiver(intent);
            registerReceiver(mScreenOffBroadcastReceiver, screenOffFilter);
        }else {
            // Only an accept needs the passcode; a deny is processed directly. In the passcode
            // branch, finish is left to the passcode callbacks.
            if(intent.getAction().equals("push_notification_btn_action_approve_accept") && PasscodeController.isEnabled(ScreenUnlockActivity.this)){
                verifyPasscode(intent);
            }else {
                processReceivedIntent(this, intent);
                finish();
            }
        }
    }

    private void processReceivedIntent(Context context, Intent intent){
        String encryptedData = intent.getStringExtra("data");
        // A repeated payload stops here; checkProcessedData has then already opened MainActivity
        // and finished.
        if (checkProcessedData(encryptedData)) {
            return;
        }

        QAuthHelper helper = new QAuthHelper();

        // Decryption always uses this activity as its context, even when the caller passed a
        // different one.
        String data = helper.decryptAesEncryptionString(encryptedData, this);
        //QNAP NAS data
        if (data.contains("SESSION")) {
            // The NAS account is matched by cuid, mac0 and user name; when nothing matches,
            // processing ends with only a log entry and no toast.
            QAuthPushNotification pushNotificationInfo = new QAuthHelper().parsePushNotification(data);
            NasAccountController nasAccountController = new NasAccountController(context);
            NasAccount nasAccount = nasAccountController.getMatchingNasAccount(pushNotificationInfo.cuid, pushNotificationInfo.mac0, pushNotificationInfo.userName);
            if (nasAccount == null) {
                DebugLog.log("No matching account from notification");
                return;
            }
            // The notification's details are applied to the matched account before it is handed to
            // the accept or deny request.
            nasAccount.update(pushNotificationInfo);
            if (intent.getAction().equals("push_notification_btn_action_approve_accept")) {
                tryAcceptApproveLogin(context, nasAccount, pushNotificationInfo.verifyCode);
            } else if (intent.getAction().equals("push_notification_btn_action_approve_deny")) {
                cancelLogin(context, nasAccount);
            } else {
                DebugLog.log("Notification action should support Approve Login only");
            }
        }else if (data.contains("\"qid\"")) { //QNAP Account data
            // The payload is parsed as a cloud event. A payload that contains neither marker is
            // silently ignored.
            QCloudEvent event = QCloudApi.Companion.parseQrCodeResult(data);
            if (intent.getAction().equals("push_notification_btn_action_approve_accept")) {
                tryAcceptApproveLogin(context, event);
            } else if (intent.getAction().equals("push_notification_btn_action_approve_deny")) {
                cancelLogin(context, event);
            } else {
                DebugLog.log("Notification action should support Approve Login only");
            }
        }
    }

    /**
     * Returns true when encryptedData equals the stored "processed_data"; in that case it has
     * already started MainActivity and finished. A null or empty payload is never treated as
     * processed and is not stored. Any other payload is stored as the latest one before returning
     * false.
     */
    private boolean checkProcessedData(String encryptedData){
        if(TextUtils.isEmpty(encryptedData)){
            return false;
        }
        SharedPreferences sp = getSharedPreferences("qnap_authenticator_preferences", MODE_PRIVATE);
        // Only the latest payload is remembered: tapping payload A twice opens MainActivity the
        // second time, but the sequence A, B, A processes A twice because B overwrote the stored
        // value.
        if(encryptedData.equals(sp.getString("processed_data", ""))){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return true;
        }else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("processed_data", encryptedData);
            editor.apply();
            return false;
        }
    }

    /**
     * Removes the notification at once, then checks the account, sends the accept, retries once
     * when needed and posts a toast with the outcome.
     */
    private void tryAcceptApproveLogin(final Context context, final NasAccount nasAccount, final String verifyCode) {
        if (nasAccount == null) {
            return;
        }
        CloudMessagingService.cancelNotification(context, CloudMessagingService.generateNotificationId(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName()));
        final Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            QNAPAuthenticatorAPI api = new QNAPAuthenticatorAPI(context);
            QtsHttpCancelController cancelController = new QtsHttpCancelController();

            api.checkAccountAvailable(nasAccount, cancelController);

            boolean isSuccess = false;
            QAuthLoginResult approveLoginResult = api.acceptLogin(nasAccount, verifyCode, cancelController);

            // When the first accept returns errorCode 1 and the push-notification lookup reports a
            // push-notification error, the session is force-refreshed and the accept is sent once
            // more. Any other code skips the retry.
            if (approveLoginResult.errorCode == 1) {
                QAuthPushNotification authPushNotification = api.getPushNotification(nasAccount, cancelController);
                if (authPushNotification.hasPnError()) {
                    api.forceRefreshSession(nasAccount, cancelController);
                    approveLoginResult = api.acceptLogin(nasAccount, verifyCode, cancelController);
                }
            }

            // Success needs all three conditions: isAuthPass true, isPermissionDeny false and
            // errorCode 0. For example, isAuthPass true with errorCode 1 after the retry still
            // counts as a failure.
            if (approveLoginResult.isAuthPass && approveLoginResult.isPermissionDeny == false && approveLoginResult.errorCode == 0) {
                DebugLog.log("Login Accepted");
                isSuccess = true;
                NasAccountController nasAccountController = new NasAccountController(context);
                // The updated account, including its refreshed session, is saved under its unique
                // id only on success.
                nasAccountController.updateServer(nasAccount.getUniqueID(), nasAccount);
                CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
            } else {
                DebugLog.log("Login denied. isAuthPass:" + approveLoginResult.isAuthPass + ", isDeny:" + approveLoginResult.isPermissionDeny + ", error:" + approveLoginResult.errorCode);
            }

            // Java lambdas can capture only effectively final locals, and both isSuccess and
            // approveLoginResult may be reassigned above, so final copies are taken.
            final boolean isSuccessCopy = isSuccess;
            final QAuthLoginResult approveLoginResultCopy = approveLoginResult;
            handler.post(()->{
                if (context == null) {
                    return;
                }
                if (isSuccessCopy) {
                    DebugLog.log("Login Accepted from notification");
                    Toast.makeText(context, R.string.request_approved, Toast.LENGTH_LONG).show();
                } else if(approveLoginResultCopy.errorCode == -1){
                    DebugLog.log("Login failed from notification. Connection failed");
                    Toast.makeText(context, R.string.failed_accept_login_message, Toast.LENGTH_LONG).show();
                }else {
                    DebugLog.log("Login Accepted from notification. Invalid login request.");
                    Toast.makeText(context, R.string.failed_login_no_match_account_msg, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Same flow as the NAS accept, but for a cloud event. The account is looked up by the event's
     * uid in the Room database on the executor thread.
     */
    private void tryAcceptApproveLogin(final Context context, QCloudEvent event) {
        if (event == null) {
            return;
        }
        CloudMessagingService.cancelNotification(context, CloudMessagingService.generateNotificationId(event.getUid(), event.getQid()));

        final QCloudAuthHelper qCloudAuthHelper = new QCloudAuthHelper();

        final Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            QAuthRoomDb dbClient = QAuthRoomDb.Companion.invoke(context);
            QCloudAccount cloudAccount = dbClient.qCloudAccounts().getAccount(event.getUid());
            if (cloudAccount == null) {
                DebugLog.log("No matching account from notification");
                // Returns without posting anything, so the user sees no toast when no local cloud
                // account matches.
                return;
            }
            cloudAccount.update(event);
            // approvalAuth is run through JavaCoroutineAgent with VALUE_VERIFY_VALID, and its
            // result is then used synchronously on this thread.
            QCloudVerifyResult qCloudVerifyResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> qCloudAuthHelper.approvalAuth(event, QCloudApi.Companion.getVALUE_VERIFY_VALID(), continuation));
            handler.post(() -> {
                if (qCloudVerifyResult != null) {
                    if (context == null) {
                        return;
                    }
                    if (qCloudVerifyResult.getCode() == QCloudResult.CODE_SUCCESS) {
                        DebugLog.log("Login Accepted from notification");
                        Toast.makeText(context, R.string.request_approved, Toast.LENGTH_LONG).show();
                        // The login request UUID, rather than a session id, marks this cloud
                        // request as finished.
                        CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
                    } else {
                        DebugLog.log("Approval accept failed. Error:" + qCloudVerifyResult.getCode() + ", msg:" + qCloudVerifyResult.getMessage());
                        Toast.makeText(context, R.string.failed_login_no_match_account_msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A null result is only logged, with no toast.
                    DebugLog.log("Approval accept failed. Null result");
                }

            });
        });
    }

    /**
     * processReceivedIntent returns before reaching this when no account matched, so nasAccount is
     * non-null here.
     */
    private void cancelLogin(final Context context, final NasAccount nasAccount) {
        CloudMessagingService.cancelNotification(context, CloudMessagingService.generateNotificationId(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName()));
        final QNAPAuthenticatorAPI api = new QNAPAuthenticatorAPI(context);
        Executors.newSingleThreadExecutor().execute(() -> {
            final Handler handler = new Handler(Looper.getMainLooper());
            QtsHttpCancelController cancelController = new QtsHttpCancelController();
            api.checkAccountAvailable(nasAccount, cancelController);
            // A result of 0 means the deny went through, -1 means the connection failed, and any
            // other value is treated as an invalid request.
            int result = api.cancelLogin(nasAccount, cancelController);
            handler.post(()->{
                if (context == null) {
                    return;
                }
                if (result == 0) {
                    DebugLog.log("cancelLogin success:");
                    // Success shows the denied message, and only success records the session id as
                    // finished.
                    Toast.makeText(context, R.string.failed_denied_title, Toast.LENGTH_LONG).show();
                    CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
                } else if(result == -1) {
                    DebugLog.log("Login failed from notification. Connection failed");
                    Toast.makeText(context, R.string.failed_accept_login_message, Toast.LENGTH_LONG).show();
                }else {
                    DebugLog.log("Login Accepted from notification. Invalid login request.");
                    Toast.makeText(context, R.string.failed_login_no_match_account_msg, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Sends a reject for a cloud event through the same approvalAuth call, passing
     * VALUE_VERIFY_REJECT instead of the approve value.
     */
    private void cancelLogin(final Context context, QCloudEvent event) {
        if (event == null) {
            return;
        }

        CloudMessagingService.cancelNotification(context, CloudMessagingService.generateNotificationId(event.getUid(), event.getQid()));

        final QCloudAuthHelper qCloudAuthHelper = new QCloudAuthHelper();

        ExecutorService es = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        es.execute(() -> {
            QAuthRoomDb dbClient = QAuthRoomDb.Companion.invoke(context);
            QCloudAccount cloudAccount = dbClient.qCloudAccounts().getAccount(event.getUid());
            if (cloudAccount == null) {
                DebugLog.log("No matching account from notification");
                return;
            }
            QCloudResult denyResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> qCloudAuthHelper.approvalAuth(event, QCloudApi.Companion.getVALUE_VERIFY_REJECT(), continuation));
            handler.post(() -> {
                // Unlike the accept path, a null deny result still shows a toast here, before the
                // context check.
                if (denyResult == null) {
                    DebugLog.log("denyResult is null");
                    Toast.makeText(context, R.string.failed_login_no_match_account_msg, Toast.LENGTH_LONG).show();
                } else {
                    if (context == null) {
                        return;
                    }
                    DebugLog.log("deny result:" + denyResult);
                    if (denyResult.getCode() == QCloudResult.CODE_SUCCESS) {
                        Toast.makeText(context, R.string.failed_denied_title, Toast.LENGTH_LONG).show();
                        CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
                    } else if (QCloudResult.CODE_INVALID_TOKEN == denyResult.getCode()) {
                        CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
                        Toast.makeText(context, R.string.failed_login_no_match_account_msg, Toast.LENGTH_LONG).show();
                    } else {
                        DebugLog.log("Login Accepted from notification. Invalid login request.");
                        Toast.makeText(context, R.string.failed_login_no_match_account_msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        });
    }

    /**
     * A passcode error or failure finishes the activity without processing, which drops the
     * notification action. Only success runs the request.
     */
    private void verifyPasscode(final Intent intent){
        (new PasscodeController(this, new PasscodeController.Callback() {
            @Override
            public void onSuccess() {
                // The base context is passed on for the account lookups and toasts, while
                // decryption keeps using the activity.
                processReceivedIntent(ScreenUnlockActivity.this.getBaseContext(), intent);
                finish();
            }

            @Override
            public void onError() {
                finish();
            }

            @Override
            public void onFailed() {
                finish();
            }
        })).verifyIfEnabled(this);
    }

    private class ScreenOffBroadcastReceiver extends BroadcastReceiver {

        /**
         * The intent captured while the device was locked; it is consumed once and then set to
         * null.
         */
        private Intent processingIntent;
        
        public ScreenOffBroadcastReceiver(Intent intent){
            processingIntent = intent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                if(processingIntent != null){
                    // Mirrors the unlocked branch of onReceiveIntent, but uses the receiver's
                    // context for processing.
                    if(processingIntent.getAction().equals("push_notification_btn_action_approve_accept") && PasscodeController.isEnabled(ScreenUnlockActivity.this)){
                        verifyPasscode(processingIntent);
                    }else {
                        processReceivedIntent(context, processingIntent);
                        finish();
                    }
                    // Clearing the intent makes later ACTION_USER_PRESENT broadcasts do nothing,
                    // while the receiver stays registered until it is replaced or onDestroy runs.
                    processingIntent = null;
                }
            }
        }
    };
}
