/*
 * Receives Firebase Cloud Messaging pushes and turns them into approval, verification-code or
 * plain notifications, and offers static helpers for the messaging token and for the app's active
 * notifications. handleIntent sends every intent except a new-token intent to onMessageReceived,
 * which reads the plain fields and the encrypted data field and passes them to sendNotification.
 * sendNotification decrypts the data and picks the QAuth session path, the cloud event path or the
 * plain fallback by the text it contains. It then either broadcasts locally to a matching
 * foreground screen or posts a notification. The token is kept in default shared preferences under
 * PREFS_FCM, written by onNewToken and by the async fetch in getTokenFromPrefs, and the lazily
 * fetched mNotificationManager is shared by both posting methods.
 */
package com.zendavel.qnapauthenticator.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.WakeLocker;
import com.zendavel.qnapauthenticator.component.ForegroundCallbacks;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudApi;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.zendavel.qnapauthenticator.qrcode.ScanQRcodeActivity;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.qnapauthenticator.setting.ScreenUnlockActivity;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.Level0Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class CloudMessagingService extends FirebaseMessagingService {
    /**
     * Payload and extras keys. The data key holds the encrypted session text and is also put into
     * notification extras, where getNewestActiveNotification looks for it to pick out request
     * notifications.
     */
    public static final String FCM_SERVICE_KEY_DATA = "data";
    public static final String FCM_SERVICE_KEY_PAIR_ID = "pair_id";
    public static final String FCM_SERVICE_KEY_EVENT_LEVEL = "event_level";
    public static final String FCM_SERVICE_KEY_SOURCE_ID = "source_id";
    public static final String FCM_SERVICE_KEY_MESSAGE = "message";
    public static final String FCM_SERVICE_KEY_TITLE = "title";
    public static final String FCM_SERVICE_KEY_LOGIN_VERIFY_CODE = "login_verify_code";


    /**
     * Used by both builders and by the channel that is recreated before every post; recreating
     * with the same id updates the existing channel instead of adding a second one.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "notification_channel_primary";
    public static final String NOTIFICATION_CHANNEL_NAME = "Request";
    /**
     * Every notification posted here joins this group and is marked as its summary.
     */
    public static final String NOTIFICATION_DEFAULT_GROUP_ID = "notification_group_id";
    /**
     * Returned by generateNotificationId when the id part or the username is empty, so all such
     * requests share id 0 and each replaces the previous one.
     */
    public static final int NOTIFICATION_DEFAULT_ID = 0;
    /**
     * Preference key under which the messaging token is stored in default shared preferences.
     */
    public static final String PREFS_FCM = "fcm_registration_id";
    /**
     * Limit applied by removeExcessPushNotification just before a new request notification is
     * posted.
     */
    public static final int MAX_PACKAGE_NOTIFICATIONS = 24;
    /**
     * Fetched on the first post by either sending method and reused after that.
     */
    private NotificationManager mNotificationManager = null;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DebugLog.log("Firebase Token:" + token);
        Level0Logger.log("New Firebase Token:" + token, Level0Logger.LogFormatStyle.TIME_ONLY);
        // Stored so getTokenFromPrefs can return it without another fetch; an empty token is
        // skipped by saveTokenToPrefs.
        saveTokenToPrefs(this, token);
    }

    @Override
    public void handleIntent(Intent intent) {
        // A new-token intent goes to the base class's own handling, which calls onNewToken. Every
        // other intent is wrapped and passed straight to onMessageReceived.
        if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            super.handleIntent(intent);
            return;
        }
        RemoteMessage remoteMessage = new RemoteMessage(intent.getExtras());
        onMessageReceived(remoteMessage);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.log("From: " + remoteMessage);

        // A push with no data fields posts nothing, so notification-only payloads end here.
        if (remoteMessage.getData().isEmpty()) {
            return;
        }

        String pairID = remoteMessage.getData().get(FCM_SERVICE_KEY_PAIR_ID);
        String eventLevel = remoteMessage.getData().get(FCM_SERVICE_KEY_EVENT_LEVEL);
        String message = remoteMessage.getData().get(FCM_SERVICE_KEY_MESSAGE);
        String title = remoteMessage.getData().get(FCM_SERVICE_KEY_TITLE);

        DebugLog.log("Message data payload: " + remoteMessage.getData());
        // Only the data field is decrypted later; pair id, level, message and title travel as
        // plain text and are used unchanged by the fallback path.
        sendNotification(remoteMessage.getData().get(FCM_SERVICE_KEY_DATA), pairID, eventLevel, message, title);
    }

    /**
     * Writes asynchronously with apply. Null or empty tokens are skipped, so an empty value does
     * not overwrite a stored token, and any exception is logged and dropped.
     */
    public static void saveTokenToPrefs(Context context, String registrationId) {
        try {
            if (!TextUtils.isEmpty(registrationId)) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREFS_FCM, registrationId);
                editor.apply();
            }
        } catch (Exception e) {
            Level0Logger.log(e);
        }
    }

    /**
     * Returns the stored token, or an empty string when none is stored. In the empty case it also
     * starts an async fetch whose listener saves the result, so this call still returns empty and
     * a later call sees the token.
     */
    public static String getTokenFromPrefs(final Context context) {
        String registrationId = "";

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            registrationId = prefs.getString(PREFS_FCM, "");
            DebugLog.log("getTokenFromPrefs  from PREFS_FCM:"+ registrationId);
            if (TextUtils.isEmpty(registrationId)) {
                // The listener runs after this method has returned, so its result reaches callers
                // only through the preferences.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the error is logged and nothing is stored, so the next call
                        // with an empty preference starts another fetch.
                        if (!task.isSuccessful()) {
                            DebugLog.log("Fetching FCM registration token failed :" + task.getException());
                            Level0Logger.log("Fetching FCM registration token failed :" + task.getException(), Level0Logger.LogFormatStyle.TIME_ONLY);
                            return;
                        }else{
                            try {
                                String fcmToken = task.getResult();
                                DebugLog.log("Fetching FCM registration token ok:" + fcmToken );
                                Level0Logger.log("Fetching FCM registration token ok:" + fcmToken, Level0Logger.LogFormatStyle.TIME_ONLY);
                                CloudMessagingService.saveTokenToPrefs(context, fcmToken);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return registrationId;
    }

    /**
     * Cloud event variant: the uid takes the cuid place and the qid the username place, with an
     * empty mac0 so there is no fallback id.
     */
    public static int generateNotificationId(String uid, String qid) {
        return generateNotificationId(uid, "", qid);
    }

    /**
     * Prefers cuid and falls back to mac0, appends the lowercased username and hashes the joined
     * string. For example cuid empty, mac0 "m1" and username "Bob" hash "m1bob"; if both cuid and
     * mac0 are empty, or the username is empty, the result is NOTIFICATION_DEFAULT_ID. Because of
     * the lowercasing, "Bob" and "BOB" give the same id, so a new request for that account
     * replaces the earlier notification.
     */
    public static int generateNotificationId(String cuid, String mac0, String username) {
        String lowerUsername = username.toLowerCase(Locale.ROOT);
        String id = TextUtils.isEmpty(cuid) ? mac0 : cuid;
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(lowerUsername) ?
                (id + lowerUsername).hashCode() : NOTIFICATION_DEFAULT_ID;
    }

    /**
     * A null context is ignored; otherwise the notification with this id is removed.
     */
    public static void cancelNotification(Context context, int notifyId) {
        if (context == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    public static void cancelAllNotification(Context context) {
        if (context == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Scans the app's active notifications, keeps those whose extras carry the data key, and
     * returns the one with the largest when timestamp. Returns null if none match, the context is
     * null or the lookup throws. Plain fallback notifications set no such extras and are not
     * returned.
     */
    public static Notification getNewestActiveNotification(Context context) {
        if (context == null) {
            return null;
        }

        Notification latestNotification = null;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
                if (statusBarNotification.getPackageName().equals(context.getPackageName())) {
                    Notification notification = statusBarNotification.getNotification();
                    if (notification.extras != null && notification.extras.containsKey(FCM_SERVICE_KEY_DATA)) {
                        if (latestNotification == null || latestNotification.when < notification.when) {
                            latestNotification = notification;
                        }
                        DebugLog.log("sas");
                    }
                }
            }
        }catch (Exception e){
            DebugLog.log("getNewestActiveNotification has exception");
            DebugLog.log(e);
        }
        return latestNotification;
    }

    /**
     * Sorts the active notifications newest first and cancels every entry from index
     * MAX_PACKAGE_NOTIFICATIONS - 1 on. With 30 active, indices 23 to 29 go and 23 remain, so the
     * post that follows brings the count back to 24. Below 24 active, nothing is cancelled.
     */
    public static void removeExcessPushNotification(Context context) {
        if (context== null) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification []notifications = notificationManager.getActiveNotifications();
        // Once MAX_PACKAGE_NOTIFICATIONS is reached, keep only the newest ones and cancel the older notifications
        if (notifications.length >= MAX_PACKAGE_NOTIFICATIONS) {
            List<StatusBarNotification> notificationsList = new ArrayList<StatusBarNotification>(Arrays.asList(notifications));
            // Descending by when: the comparator subtracts the first item's time from the
            // second's.
            notificationsList.sort((someNotification, otherNotification) -> (int) (otherNotification.getNotification().when - someNotification.getNotification().when));
            for (int i = MAX_PACKAGE_NOTIFICATIONS - 1; i < notificationsList.size(); i++) {
                CloudMessagingService.cancelNotification(context, notificationsList.get(i).getId());
                DebugLog.log("Old notification " + notificationsList.get(i).getNotification().when + " was removed");
            }
        }
    }

    /**
     * Decrypts the data field, then chooses a path by its text: a QAuth session message when it
     * contains SESSION, a cloud event when it contains a quoted qid key, otherwise the plain
     * fallback with the still-encrypted field. The first two paths each set a notification id, a
     * binding flag, an approval flag, a message and a timeout, which the shared delivery steps
     * below then use. Exceptions inside the try are logged and end the method.
     */
    private void sendNotification(String sessionData, String pairID, String eventLevel, String message, String title) {
        String sessionDataStr = new QAuthHelper().decryptAesEncryptionString(sessionData, getApplicationContext());
        // Drop the notification when notification permission is not granted
        if(!QCL_NotificationHelper.isNotificationPermissionEnable(getApplicationContext())){
            DebugLog.log("Push notification data is received. But no Notification permission.");
            return;
        }

        try {
            Bundle extras = new Bundle();
            String authMsg;
            int id;
            int timeout;
            boolean isBinding;
            boolean hasApproval = false;
            if(sessionDataStr.contains("SESSION")) {
                QAuthPushNotification pushNotification = new QAuthHelper().parsePushNotification(sessionDataStr);
                if(CommonResource.finishedApproveRequestSessionIdList.contains(pushNotification.sessionId)){
                    // request has already been handled
                    return;
                }
                // The same account and user give the same id, so this request replaces an earlier
                // notification for that account and reuses its PendingIntent request code.
                id = generateNotificationId(pushNotification.cuid, pushNotification.mac0, pushNotification.userName);
                isBinding = pushNotification.op.equals("binding");
                // Only these two authType values turn on the approval flag; other values use the
                // verify-code messages and get no buttons.
                if (pushNotification.authType == 4 || pushNotification.authType == 32) {
                    hasApproval = true;
                }
                // remain is in seconds; -1 falls back to 3 minutes
                timeout = (int) (pushNotification.remain == -1 ? 180 * 1000 : pushNotification.remain * 1000);
                if (pushNotification.op.equals("binding")) {
                    if (hasApproval) {
                        authMsg = getString(R.string.notification_request_binding_approvel_msg, pushNotification.verifyCode);
                    } else {
                        authMsg = getString(R.string.notification_request_binding_verify_code_msg);
                    }
                } else if (pushNotification.op.equals("login") || pushNotification.op.equals("auth")) {
                    // Login and auth requests must match a bound NAS account by cuid, mac0 and
                    // username, because the message names that account; without a match nothing is
                    // posted.
                    NasAccountController nasAccountController = new NasAccountController(this);
                    NasAccount correspondingAccount = nasAccountController.getMatchingNasAccount(pushNotification.cuid, pushNotification.mac0, pushNotification.userName);

                    if (correspondingAccount == null) {
                        DebugLog.log("No match NasAccount is found");
                        return;
                    }
                    // The matched account is updated from the push before its name and username
                    // are read for the text.
                    correspondingAccount.update(pushNotification);
                    if (hasApproval) {
                        authMsg = getString(R.string.notification_request_login_approvel_msg, correspondingAccount.getName(), correspondingAccount.getUsername(), pushNotification.verifyCode);
                    } else {
                        authMsg = getString(R.string.notification_request_login_verify_code_msg, correspondingAccount.getName(), correspondingAccount.getUsername());
                    }
                } else {
                    // Any other op value posts nothing.
                    DebugLog.log("Undefined Push notification, op:" + pushNotification.op);
                    return;
                }
            }else if(sessionDataStr.contains("\"qid\"")) {
                // Cloud event path: the passcode plays the part of the verify code and the login
                // request UUID that of the session id.
                QCloudEvent cloudEvent = QCloudApi.Companion.parseQrCodeResult(sessionDataStr);
                if(CommonResource.finishedApproveRequestSessionIdList.contains(cloudEvent.getLoginRequestUUID())){
                    // request has already been handled
                    return;
                }

                id = generateNotificationId(cloudEvent.getUid(), cloudEvent.getQid());
                isBinding = cloudEvent.isBinding();
                if(cloudEvent.getVerifyType() == QCloudEvent.VerifyType.Approval){
                    hasApproval = true;
                }
                if (isBinding) {
                    if (hasApproval) {
                        authMsg = getString(R.string.notification_request_binding_approvel_msg, cloudEvent.getPasscode());
                    } else {
                        authMsg = getString(R.string.notification_request_binding_verify_code_msg);
                    }
                } else {
                    // Non-binding cloud events need a stored cloud account with the event's uid in
                    // the local database; without one nothing is posted.
                    QCloudAccount correspondingAccount = QAuthRoomDb.Companion.invoke(getApplicationContext()).qCloudAccounts().getAccount(cloudEvent.getUid());

                    if (correspondingAccount == null) {
                        DebugLog.log("No match NasAccount is found");
                        return;
                    }
                    correspondingAccount.update(cloudEvent);
                    if (hasApproval) {
                        authMsg = getString(R.string.notification_request_login_approvel_msg, correspondingAccount.getAccountLabel(), correspondingAccount.getAccountUserName(), cloudEvent.getPasscode());
                    } else {
                        authMsg = getString(R.string.notification_request_login_verify_code_msg, correspondingAccount.getAccountLabel(), correspondingAccount.getAccountUserName());
                    }
                }
                // Cloud events carry no remaining time here, so they get a fixed timeout of 300000
                // ms, five minutes.
                timeout = 5 * 60 * 1000;

            }else{
                // Neither marker was found: the raw data field is passed as both data arguments
                // and the plain title and message are shown as sent.
                sendRoughNotification(sessionData, sessionData, pairID, eventLevel, message, title);
                return;
            }

            String deviceName = getString(R.string.app_name);
            Intent notificationIntent = new Intent();
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            PendingIntent pendingIntentDeny = null;
            PendingIntent pendingIntentAccept = null;
            // Binding requests open the QR scan screen and login requests open the main screen;
            // both carry the encrypted data, not the decrypted text.
            if (isBinding) {
                notificationIntent.setClass(this, ScanQRcodeActivity.class);
                notificationIntent.setAction("push_notification_action_binding");
                extras.putString(FCM_SERVICE_KEY_DATA, sessionData);
            } else {
                notificationIntent.setClass(this, MainActivity.class);
                notificationIntent.setAction("push_notification_action_login");
                extras.putString(FCM_SERVICE_KEY_DATA, sessionData);

                // Approve and deny buttons exist only for non-binding approval requests. Both
                // target ScreenUnlockActivity with request code id; their distinct actions keep
                // them as two separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes their
                // extras when the same id comes again.
                if(hasApproval) {
                    Intent intentApprove = new Intent(this, ScreenUnlockActivity.class);
                    Intent intentDeny = new Intent(this, ScreenUnlockActivity.class);
                    intentApprove.setAction("push_notification_btn_action_approve_accept");
                    intentDeny.setAction("push_notification_btn_action_approve_deny");
                    intentApprove.putExtras(extras);
                    intentDeny.putExtras(extras);
                    pendingIntentAccept = PendingIntent.getActivity(this, id, intentApprove, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    pendingIntentDeny = PendingIntent.getActivity(this, id, intentDeny, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
            }

            //Let the screen lit up for a while
            WakeLocker.acquire(this);

            // These puts come after the approve and deny intents copied the extras above, so
            // those intents carry only the data key. Moving these lines above them would also
            // add pair id, level, message and title to the button intents.
            extras.putString(FCM_SERVICE_KEY_PAIR_ID, pairID);
            extras.putString(FCM_SERVICE_KEY_EVENT_LEVEL, eventLevel);
            extras.putString(FCM_SERVICE_KEY_MESSAGE, authMsg);
            extras.putString(FCM_SERVICE_KEY_TITLE, deviceName);
            notificationIntent.putExtras(extras);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            // When the device is unlocked and the app is in the foreground on the screen that
            // matches the action, the intent goes to that screen as a local broadcast and no
            // notification is posted. A locked device, a background app or any other screen falls
            // through to posting.
            if (km != null && !km.isKeyguardLocked() && ForegroundCallbacks.get().isForeground()) {
                String lastActivityName = ForegroundCallbacks.get().getLastActivityName();
                // Send local broadcast when app is on the foreground and correct activity is shown
                if((MainActivity.class.getName().equals(lastActivityName) && notificationIntent.getAction().equals("push_notification_action_login")) ||
                        ScanQRcodeActivity.class.getName().equals(lastActivityName) && notificationIntent.getAction().equals("push_notification_action_binding")) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
                    return;
                }
            }

            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // Generic binding text used for the lock-screen copy, so the account name and code
            // appear only in the private version.
            String mockAuthMsg = getString(R.string.notification_request_binding_verify_code_msg);
            // Uses the notification id as request code, so a repeat for the same account updates
            // this intent's extras instead of adding another one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //The public version is used when device is locked
            Notification publicNotification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.appicon_nobg)
                    .setColor(ContextCompat.getColor(this, R.color.qbu_ActionBarColor))
                    .setContentTitle(deviceName)
                    .setContentText(mockAuthMsg)
                    .setContentIntent(pendingIntent)
                    .setExtras(extras)
                    .setGroup(NOTIFICATION_DEFAULT_GROUP_ID)
                    .setGroupSummary(true)
                    .setTimeoutAfter(timeout)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setStyle(new Notification.BigTextStyle().bigText(mockAuthMsg))
                    .setShowWhen(true).build();

            // Full private notification: its text and big text hold authMsg, it expires after
            // timeout, and the lock screen shows publicNotification instead.
            Notification.Builder singleNotificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.appicon_nobg)
                    .setColor(ContextCompat.getColor(this, R.color.qbu_ActionBarColor))
                    .setContentTitle(deviceName)
                    .setContentText(authMsg)
                    .setContentIntent(pendingIntent)
                    .setExtras(extras)
                    .setGroup(NOTIFICATION_DEFAULT_GROUP_ID)
                    .setGroupSummary(true)
                    .setTimeoutAfter(timeout)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicNotification)
                    .setStyle(new Notification.BigTextStyle().bigText(authMsg))
                    .setShowWhen(true);

            // Deny is added before allow, which sets the order of the two buttons.
            if (pendingIntentAccept != null && pendingIntentDeny != null) {
                Notification.Action denyAction = new Notification.Action.Builder(null, getString(R.string.approve_login_dialog_deny), pendingIntentDeny).build();
                singleNotificationBuilder.addAction(denyAction);
                Notification.Action allowAction = new Notification.Action.Builder(null, getString(R.string.approve_login_dialog_accpet), pendingIntentAccept).build();
                singleNotificationBuilder.addAction(allowAction);
            }
            Notification notification = singleNotificationBuilder.build();

            // The channel is recreated with high importance and vibration before each post, and
            // its description becomes the latest message.
            String channelName = getString(R.string.notification_channel_name);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setDescription(authMsg);
            mNotificationManager.createNotificationChannel(channel);

            // A disabled channel is only logged; the post still goes ahead.
            if (!QCL_NotificationHelper.isNotificationChannelEnabled(getApplicationContext(), NOTIFICATION_CHANNEL_ID)) {
                DebugLog.log("Notification channel is not enabled");
            }

            // Tapping the notification dismisses it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Runs before notify, so the new notification is not among those cancelled.
            removeExcessPushNotification(getApplicationContext());
            mNotificationManager.notify(id, notification);
        }catch (Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Fallback for pushes whose data is not a request: shows the plain title and message under a
     * random id, so one fallback post does not replace another. It has no tap intent, no buttons
     * and no timeout, and returns early without notification permission or when both title and
     * message are empty.
     */
    private void sendRoughNotification(String sessionDataStr, String sessionData, String pairID, String eventLevel, String message, String title) {
        if(!QCL_NotificationHelper.isNotificationPermissionEnable(getApplicationContext())){
            DebugLog.log("Push notification data is received. But no Notification permission. Data:" + sessionData + ", title:" + title + ", msg:" + message);
            return;
        }

        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
            DebugLog.log("RoughNotification with no title & message");
            return;
        }

        try {
            //Let the screen lit up for a while
            WakeLocker.acquire(this);

            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            //The public version is used when device is locked
            Notification mockNotification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.appicon_nobg)
                    .setColor(ContextCompat.getColor(this, R.color.qbu_ActionBarColor))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setGroup(NOTIFICATION_DEFAULT_GROUP_ID)
                    .setGroupSummary(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setShowWhen(true).build();

            Notification.Builder singleNotificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.appicon_nobg)
                    .setColor(ContextCompat.getColor(this, R.color.qbu_ActionBarColor))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setGroup(NOTIFICATION_DEFAULT_GROUP_ID)
                    .setGroupSummary(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(mockNotification)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setShowWhen(true);
            Notification notification = singleNotificationBuilder.build();
            // Same channel id as sendNotification, so both paths share one channel and its
            // settings.
            String channelName = getString(R.string.notification_channel_name);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setDescription(message);
            mNotificationManager.createNotificationChannel(channel);

            if (!QCL_NotificationHelper.isNotificationChannelEnabled(getApplicationContext(), NOTIFICATION_CHANNEL_ID)) {
                DebugLog.log("Notification channel is not enabled");
            }
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(new Random().nextInt(), notification);
        }catch (Exception e){
            DebugLog.log(e);
        }
    }
}
