/*
 * Prepares process-wide state before any activity runs: it stores the application context in a
 * static field, turns on logging if the reporter allows it, starts the OTP key manager, registers
 * a connectivity receiver, applies theme and toolbar defaults, and on some devices installs
 * Conscrypt as the preferred security provider. Two one-time migrations then move stored data, one
 * from shared preferences and one between databases. A foreground listener asks for the passcode
 * when the app returns and manages CloseCloudLinkWorker as the app moves between foreground and
 * background. The worker waits up to a minute, calling CloudAPIController and QBW_SessionManager
 * at fixed points, unless WorkManager stops it first.
 */
package com.zendavel.qnapauthenticator;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.system.OsConstants;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.boundaccount.ui.BoundAccountAdapter;
import com.zendavel.qnapauthenticator.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.CustomDefaultUncaughtHandler;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.passcode.QBU_ForegroundCallbacks;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_NewPrivacyUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.customerportallibrary.qid.QCP_Toolbar;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.Level0Logger;
import com.lanmetro.debugtools.LogReporter;

import dagger.assisted.Assisted;
import dagger.assisted.AssistedInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.conscrypt.Conscrypt;

public class UILApplication extends MultiDexApplication implements Configuration.Provider {

    /**
     * Null until onCreate assigns it; the static getter, both listeners and the migrations all
     * read it.
     */
    private static Context applicationContext;

    /**
     * Holds the top activity class name captured each time the app goes to background. It is empty
     * until the first such event, so the permission-dialog checks and the ManualAddAccountActivity
     * skip cannot match before then.
     */
    private static String mLastTopActivity = "";

    private ConnectivityChangeBroadcastReceiver mConnectivityReceiver = null;
    /**
     * Only onActivityResumed does work: CommonResource.setScreenCapture is applied to every
     * activity each time it resumes, not just when it is created.
     */
    private Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            CommonResource.setScreenCapture(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
    @Override
    public void onCreate() {
        // Assigned first because the callbacks registered next, and every later step, read this
        // static field.
        applicationContext = getApplicationContext();
        registerActivityLifecycleCallbacks(mLifecycleCallback);
        registerForegroundListener();

        Level0Logger.init(applicationContext);
        // Debug logging is only ever switched on here, never off, so a disabled reporter leaves
        // DebugLog in its default state.
        boolean isEnabled = LogReporter.isLogReorterEnabled(applicationContext, getString(R.string.DEBUG_LOG_FILTER));
        if(isEnabled) {
            DebugLog.setEnable(true);
        }

        QnapDeviceIcon.initContext(this);

        /*INITIALIZE OTP*/
        OtpAesKeyManager.getInstance().init(applicationContext);

        IntentFilter connectivityChanged = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mConnectivityReceiver = new ConnectivityChangeBroadcastReceiver();
        // Registered on the application and never unregistered in this class, so it stays active
        // for the life of the process.
        registerReceiver(mConnectivityReceiver, connectivityChanged);
        //UI Setting
        setThemeMode();
        enableUX_2();
        try {
            long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
            DebugLog.log("pageSize = " + pageSize);

            // Conscrypt is inserted only when SDK_INT is at most Q (API 29) and the page size is
            // at most 4096 bytes. For example, API 28 with 4096-byte pages installs it, while API
            // 30 or 16384-byte pages skip it. Position 1 makes it the first provider consulted for
            // every algorithm.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && pageSize <= 4096) {
                // Install Conscrypt as the highest-priority security provider
                java.security.Security.insertProviderAt(Conscrypt.newProvider(), 1);
                Conscrypt.Version version = Conscrypt.version();
                DebugLog.log("Conscrypt provider loaded" + " (v" + version.major() + "." + version.minor() + "." + version.patch() + ")");

            } else {
                // Newer platform or 16KB page-size: do NOT insert Conscrypt; rely on platform provider
                DebugLog.log("Skip Conscrypt: system provider already TLS 1.3 / or 16KB page-size");
            }
        } catch (Exception e) {
            // Any failure, including a failure to load the provider, is caught, so startup
            // continues with the platform providers.
            e.printStackTrace();
        }
        // The LogReporter listener is attached only once the user accepts the privacy terms. Until
        // then, changing the log setting neither starts nor stops CloudAPIController recording.
        QCL_NewPrivacyUtil.setUserAcceptListener(applicationContext, isAccept -> {
            if (isAccept) {
                LogReporter.setStateChangeListener(new LogReporter.StateChangeListener() {
                    @Override
                    public void onSettingChange(boolean isEnabled) {
                        if (isEnabled) {
                            CloudAPIController.getInstance().startRecordLog(applicationContext);
                        } else {
                            CloudAPIController.getInstance().stopRecordLog();
                        }
                    }

                    @Override
                    public void onAfterCleanLog() {
                        // After logs are cleaned, recording restarts only if the reporter is still
                        // enabled, so a disabled reporter stays off.
                        if (LogReporter.getLogReorterEnabled(applicationContext)) {
                            CloudAPIController.getInstance().startRecordLog(applicationContext);
                        }
                    }
                });
            }

        });

        // Both migrations run before the default uncaught-exception handler is replaced, so a
        // crash inside them reaches whichever handler was installed earlier.
        onFixQidDbError();
        onConvertToBoundAccountOrderList();
        Thread.setDefaultUncaughtExceptionHandler(new CustomDefaultUncaughtHandler());
        super.onCreate();
    }

    private void onConvertToBoundAccountOrderList() {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        ArrayList<String> list = new ArrayList<>();
        String prefKey = "bound_account_id_list";
        String json = sharedPreferences.getString("nas_account_id_list", null);
        // The older nas_account_id_list (numeric IDs) takes precedence over bound_account_id_list.
        // Both old keys are removed at the end, so the stale one is not converted again on the
        // next launch. Once both are gone, this returns early on each launch.
        if (json != null) {
            //change Nas Account orderList by using the old nas_account_id_list key
            prefKey = "nas_account_id_list";
            // Numeric IDs become strings so that both stored formats feed the same lookup by
            // QCL_Server.getID(). A null or empty list returns here without removing the key.
            ArrayList<Long> numericIdList = gson.fromJson(json, new TypeToken<ArrayList<Long>>() {
            }.getType());
            if (numericIdList == null || numericIdList.isEmpty()) {
                return;
            }
            for (Long value : numericIdList) {
                list.add(Long.toString(value));
            }

        } else {
            //change Nas Account orderList by using the old bound_account_id_list key
            json = sharedPreferences.getString("bound_account_id_list", null);
            if (json == null) {
                return;
            }
            // Gson yields null for a JSON null, and the check below catches that.
            list = gson.fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        if (list == null || list.isEmpty()) {
            return;
        }

        //acquire all Nas Account
        NasAccountController nasAccountController = new NasAccountController(applicationContext);
        List<QCL_Server> accountList = nasAccountController.getServerList();
        Map<String, QCL_Server> map = new HashMap<>();
        // Maps each server ID to its server; if an ID repeats, the last server in getServerList
        // order wins.
        for (QCL_Server qcl_server : accountList) {
            map.put(qcl_server.getID(), qcl_server);
        }
        ArrayList<String> newList = new ArrayList<>();
        // Order is kept: each old ID is replaced by its server's unique ID, and unknown IDs pass
        // through unchanged. For example, the old list ["7", "9"], with only server 7 present and
        // unique ID "u7", yields ["u7", "9"].
        for (String userId : list) {
            //if in old account order list cannot find the user NAS account, add its ID to list directly.
            QCL_Server nasAccount = map.get(userId);
            if (nasAccount != null) {
                newList.add(nasAccount.getUniqueID());
            } else {
                newList.add(userId);
            }
        }

        //save new user list
        CommonResource.saveArrayListToPref(applicationContext, newList, "bound_account_unique_id_list");
        //remove old key of account order in preference
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(prefKey);
        editor.remove("bound_account_id_list");
        editor.apply();
    }

    /**
     * One-time copy of every row from the QID table in the database opened by the first manager
     * into the default database. A stored boolean flag guards it.
     */
    private void onFixQidDbError() {
        SharedPreferences sharedPreferences = getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        boolean isDone = sharedPreferences.getBoolean("fix_qid_db_error", false);
        if (!isDone) {
            QCL_QidInfoDatabaseManager oldQidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(applicationContext, "qnap_db", null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(applicationContext));
            QCL_QidInfoDatabaseManager newQidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(applicationContext, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(applicationContext), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(applicationContext));
            Cursor cursor = null;
            try {
                cursor = oldQidInfoDatabaseManager.query();
                // getCount() > 0 guarantees moveToFirst lands on a row, so the do/while reads that
                // row before advancing.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, values);
                        newQidInfoDatabaseManager.insert(values);
                    }
                    while (cursor.moveToNext());

                    // The cursor is closed and nulled before deleteAll so the finally block does
                    // not close it twice. Old rows are deleted only if every insert finished
                    // without an exception.
                    cursor.close();
                    cursor = null;
                    oldQidInfoDatabaseManager.deleteAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Both managers are closed whether the copy succeeded, threw, or found no rows.
                oldQidInfoDatabaseManager.close();
                newQidInfoDatabaseManager.close();
            }

            // The flag is written after the try even when the copy threw, so the copy is not
            // attempted again on later launches.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("fix_qid_db_error", true);
            editor.apply();
        }

    }

    private void setThemeMode() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
            int defThemeManual;
            // The fallback is MODE_NIGHT_NO on API 26 and below and 0 on newer versions; a stored
            // theme_mode value overrides either.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                defThemeManual = AppCompatDelegate.MODE_NIGHT_NO;
                defThemeManual = sharedPreferences.getInt("theme_mode", defThemeManual);
            } else {
                defThemeManual = 0;
                defThemeManual = sharedPreferences.getInt("theme_mode", defThemeManual);
            }
            CommonResource.setThemeMode(sharedPreferences, defThemeManual);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void enableUX_2() {
        // Both toolbar libraries get the same header background and menu icon, so their screens
        // share one layout, and rounded UI is then enabled for the whole device helper.
        QBU_Base.setToolbarDefaultLayout(new QBU_Base.ToolbarDefaultLayout(true, R.drawable.bg_slide_menu_header, R.drawable.icon_nav_menu));
        QCP_Toolbar.setToolbarDefaultLayout(new QCP_Toolbar.ToolbarDefaultLayout(true, R.drawable.bg_slide_menu_header, R.drawable.icon_nav_menu));
        QCL_AndroidDevice.setSupportUIRounded(true);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getGlobalApplicationContext() {
        return applicationContext;
    }

    private void registerForegroundListener() {
        try {
            QBU_ForegroundCallbacks.init(this);
            QBU_ForegroundCallbacks.get().addListener(new QBU_ForegroundCallbacks.Listener() {
                @Override
                public void onForegroundActivitySwitch(Activity activity) {
                    // The passcode is requested when screen lock is on, unless the last recorded
                    // top activity name contains GrantPermissionsActivity. This means returning
                    // from that permission screen does not prompt.
                    boolean isUsePasscode = CommonResource.checkScreenLockSetting(activity);
                    if (isUsePasscode && !mLastTopActivity.contains("GrantPermissionsActivity")) {
                        CommonResource.checkPasscode(activity);
                    }
                }

                @Override
                public void onBecameForeground(Activity activity) {
                    boolean isUsePasscode = CommonResource.checkScreenLockSetting(activity);
                    if (isUsePasscode && !mLastTopActivity.contains("GrantPermissionsActivity")) {
                        CommonResource.checkPasscode(activity);
                    }

                    // Reaching MainActivity or InitialSplash resets the static
                    // BoundAccountAdapter.mIsFirstLoad flag to true.
                    if ((activity instanceof MainActivity) || (activity instanceof InitialSplash)) {
                        BoundAccountAdapter.mIsFirstLoad = true;
                    }

                    // Called with false, so any pending close worker is cancelled and none is
                    // scheduled while the app is visible.
                    handleCloseCloudLinkWorker(false);
                }

                @Override
                public void onBecameBackground() {
                    // Captured before handleCloseCloudLinkWorker(true) so that call sees the
                    // activity that was on top when the app left the foreground.
                    mLastTopActivity = QCL_HelperUtil.getTopActivityClassName(getGlobalApplicationContext());
                    CommonResource.finishedApproveRequestSessionIdList.clear();

                    handleCloseCloudLinkWorker(true);
                    PasscodeController.lockIfEnable(applicationContext);
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    // WorkManager sets itself up from this on first use.
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * Acts only when QCL_AndroidVersion.isTiramisuOrLatter() holds and at least one QID entry and
     * one server exist. Work tagged with the worker's simple name is cancelled first, so repeated
     * background transitions replace the pending worker rather than stacking new ones.
     */
    private void handleCloseCloudLinkWorker(boolean isBackground) {
        if (QCL_AndroidVersion.isTiramisuOrLatter()) {
            QidController qidController = new QidController(applicationContext);
            int qidInfoCount = qidController.getQidInfoCount();

            QBW_ServerController serverController = new QBW_ServerController(applicationContext);
            int severListCount = serverController.getSeverListCount();

            if (qidInfoCount != 0 && severListCount != 0) {
                WorkManager workManager = WorkManager.getInstance(applicationContext);
                workManager.cancelAllWorkByTag(CloseCloudLinkWorker.class.getSimpleName());

                // Leaving the app from ManualAddAccountActivity cancels the worker without
                // rescheduling it, so no close worker runs after that transition.
                if (ManualAddAccountActivity.class.getName().equals(mLastTopActivity)) {
                    DebugLog.log("skip closing cloudLink");
                    return;
                }

                if (isBackground) {
                    OneTimeWorkRequest closeCloudLinkWork = new OneTimeWorkRequest.Builder(CloseCloudLinkWorker.class)
                            .addTag(CloseCloudLinkWorker.class.getSimpleName())
                            .setInitialDelay(1, TimeUnit.SECONDS).build();
                    WorkManager.getInstance(UILApplication.this).enqueue(closeCloudLinkWork);
                }
            }
        }

    }

    /**
     * A Worker built through Dagger assisted injection, where the context and parameters are
     * supplied when WorkManager creates it. It sleeps in 5-second steps for up to 60 seconds and
     * checks isStopped() after each sleep.
     */
    public static class CloseCloudLinkWorker extends Worker {
        @AssistedInject
        public CloseCloudLinkWorker(
                @Assisted @NonNull Context context,
                @Assisted @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            DebugLog.log("CloseCloudLinkWorker start");
            int count = 0;
            int maxCount = 60;
            // count goes 5, 10, …, 60. At 20 and 40, removeAllSessionConcurrently(1) runs. At 60
            // the %60 branch wins over the %20 branch, so the full close and session removal run,
            // and the loop then ends because 60 is not below maxCount. With the 1-second initial
            // delay, this finishes about 61 seconds after the app goes to background.
            while (count < maxCount) {
                try {
                    Thread.sleep(5000);
                    count += 5;
                    DebugLog.log("Waiting QUTK disconnect event... at count: " + count);
                    // A stop from WorkManager, such as the cancel made when the app returns to the
                    // foreground, is seen only after the current sleep ends. It then skips every
                    // remaining step.
                    if (!isStopped()) {
                        if (count % 60 == 0) {
                            DebugLog.log("20230111 - CloseCloudLinkWorker in background!! checkStateMode:0");
                            CloudAPIController.getInstance().closePreparedConnection();
                            QBW_SessionManager.getSingletonObject().removeAllQUTK();
                            DebugLog.log("20230111 - removeAllTUTK finished");
                            CloudAPIController.getInstance().removeAllSessionConcurrently(0);
                            DebugLog.log("20230111 - removeAllSessionConcurrently in background!! checkStateMode:0");
                            DebugLog.log("20230111 - TutckConnection released");
                        } else if (count % 20 == 0) {
                            DebugLog.log("20230111 - CloseCloudLinkWorker in background!! checkStateMode:1");
                            CloudAPIController.getInstance().removeAllSessionConcurrently(1);
                            DebugLog.log("20230111 - removeAllSessionConcurrently in background!! checkStateMode:1");
                        }
                    } else {
                        DebugLog.log("CloseCloudLinkWorker cancelled at count: " + count);
                        break;
                    }
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                    break;
                }
            }

            DebugLog.log("CloseCloudLinkWorker end at count:" + count);
            // Success is returned however the loop ended, so WorkManager never retries this work.
            return Result.success();
        }
    }
}
