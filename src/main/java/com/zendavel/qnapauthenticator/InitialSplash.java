/*
 * Runs the app's startup screen. onCreate may start a software update check, drops a duplicate
 * launcher start, and sets debug logging and toasts from the build flags and the diagnostic
 * setting. It then reads the messaging token, starts server controller setup on a worker thread,
 * and loads saved settings and certificates. The constructor sets the inherited mainRunnable,
 * which runs mainTask and, when that succeeds, may ask about diagnostic logging before
 * gotoNextPage. getNextPageIntent picks the tutorial on first run and the main screen otherwise.
 */
package com.zendavel.qnapauthenticator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.Setting;
import com.zendavel.qnapauthenticator.about.TutorialWithCommActivity;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;
import com.zendavel.qnapauthenticator.setting.SystemConfig;
import com.lanmetro.base.ui.activity.splash.QBU_Splash;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.LogReporter;

public class InitialSplash extends QBU_Splash {
    // send fromSplash flag when launch MainActivity
    public static final String EXTRA_KEY_FROM_SPLASH = "fromSplash";
    private static final int TIME_JUMPTONEXTPAGE = 500;
    private SharedPreferences mPreferences;
    private QBW_ServerController mServerController;

    public InitialSplash() {
        super();
        // Assigned in the constructor, so it is set before onCreate runs. Through short-circuit
        // evaluation, mainTask is not called at all once the activity is finishing or destroyed.
        mainRunnable = () -> {
            try{
                if (!this.isFinishing() && !this.isDestroyed() && (mainTask())) {
                    // Check Diagnostic Logging whether enabled or not.
                    if (LogReporter.getLogReorterEnabled(getApplicationContext())) {
                        {
                            // The dialog cannot be cancelled and both buttons lead to
                            // gotoNextPage, so the user must pick one for the splash to move on.
                            // Only Disable turns off diagnostic logging and the device icon debug
                            // mode.
                            AlertDialog.Builder diagnosticDialog =
                                    new AlertDialog.Builder(InitialSplash.this,
                                            QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : R.style.qbu_AlertDialogStyle);
                            diagnosticDialog
                                    .setTitle(R.string.qbu_diagnostic_logging)
                                    .setMessage(
                                            R.string.qbu_message_diagnostic)
                                    .setPositiveButton(
                                            R.string.qbu_disable,
                                            (dialog, which) -> {
                                                LogReporter.setLogReorter(
                                                        InitialSplash.this,
                                                        false);
                                                Setting.changeNASIconDebugMode(
                                                        InitialSplash.this, false);
                                                gotoNextPage();
                                            })
                                    .setNegativeButton(
                                            R.string.qbu_no_thanks,
                                            (dialog, which) -> gotoNextPage())
                                    .setCancelable(false).show();
                        }
                    } else {
                        gotoNextPage();
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so nothing propagates out of the
                // runnable.
                DebugLog.log(e);
            }
        };
    }

    @Override
    protected int getIDimgLandscapeSplash() {
        return 0;
    }

    @Override
    protected int getIDimgProtraitSplash() {
        return 0;
    }

    @Override
    protected Intent getNextPageIntent() {
        Intent intent = new Intent();
        // On first run the tutorial opens without the fromSplash extra. Later runs go to
        // MainActivity with fromSplash set to true.
        boolean isFirstTimeRun = QBU_Tutorial.isFirstTimeRunMode(this);
        if (isFirstTimeRun) {
            intent.setClass(getApplicationContext(), TutorialWithCommActivity.class);
        }
        else {
            intent.putExtra(EXTRA_KEY_FROM_SPLASH, true);
            intent.setClass(getApplicationContext(), MainActivity.class);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The update check runs before super.onCreate, and its failures are caught and logged,
            // so a problem there never stops the rest of onCreate.
            if (QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(InitialSplash.this) == true) {
                setTimeout(TIME_JUMPTONEXTPAGE);
                QBW_SoftwareUpdateManager.setAppInitLaunch();
                QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(InitialSplash.this, "");
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        super.onCreate(savedInstanceState);
        getIntent();
        QnapDeviceIcon.setChina(QCL_RegionUtil.isInChina(this));
        // Finish when relaunched from the launcher while the task already exists
        if (!isTaskRoot()) {
            Intent intentTask = getIntent();
            String action = intentTask.getAction();
            // Only a MAIN action with the LAUNCHER category counts, so other intents that reach a
            // non-root splash continue. Returning here skips all setup below.
            if (intentTask.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        //DebugLog decide
        boolean isDebug = false;
        // DebugLog turns on for a debuggable build or when diagnostic logging is enabled.
        // DebugToast below depends on the debuggable flag alone.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {//Debug Mode
            isDebug = true;
        }
        if (LogReporter.getLogReorterEnabled(this)) {//Diagnostic Logging
            isDebug = true;
        }

        DebugLog.setEnable(this, isDebug);

        //DebugToast decide
        boolean isToastDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        DebugToast.setEnable(isToastDebug);

        Log.d("DebugLog", "DebugLog enable: " + isDebug);

        // The stored messaging token is read only when Google Play services are available on the
        // device.
        if (QCL_AndroidDevice.isGooglePlayServicesAvailable(this)) {
            CloudMessagingService.getTokenFromPrefs(this);
        }

        // Controller construction and init run on a separate thread, so onCreate does not wait for
        // them. mServerController stays null until that thread assigns it.
        Thread serverControllerInitThread = new Thread(() -> {
            mServerController = new QBW_ServerController(getApplicationContext());
            mServerController.init();
        });
        serverControllerInitThread.start();

        initSystemConfig();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getIdContentLayout() {
        return R.layout.layout_splash;
    }


    private void initSystemConfig() {
        // Both flags default to false when the preference file lacks the key, and their values are
        // copied into static SystemConfig fields.
        mPreferences = getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        SystemConfig.PASSCODE_LOCK = mPreferences.getBoolean("passcode_lock", false);
        SystemConfig.SCREEN_CAPTURE = mPreferences.getBoolean("screen_capture", false);

        // The helper receives the application context before it loads certificates from the
        // database.
        CertificateHelper.setContext(getApplicationContext());
        CertificateHelper.loadCertificateFromDB(this);
    }
}
