/*
 * Static helpers shared by the app's screens. Some gate an activity behind the device screen lock
 * and the app passcode by starting an unlock screen. Others build connection objects from a saved
 * QCL_Server record: generateQtsHttpServerInfo produces the QtsHttpServerInfo that
 * generateQtsHttpServer then wraps with port, forwarded IP and timeout. The rest store string
 * lists as Gson JSON in one private preferences file, launch the ZXing scanner, show dialogs and
 * format dates. The only state held here is the static open-file limit cache and a public static
 * session-id list.
 */
package com.zendavel.qnapauthenticator.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qnapauthenticator.InitialSplash;
import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.ui.OTPActivity;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.about.TutorialWithCommActivity;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualNasAccountActivity;
import com.zendavel.qnapauthenticator.qid.QidLoginActivity;
import com.zendavel.qnapauthenticator.qrcode.ScanQRcodeActivity;
import com.zendavel.qnapauthenticator.setting.PasscodeUnlockActivity;
import com.zendavel.qnapauthenticator.setting.ScreenUnlockActivity;
import com.zendavel.qnapauthenticator.setting.SystemConfig;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.screenlock.QBU_ScreenLockActivity;
import com.lanmetro.base.ui.activity.startupwizard.privacy.QBU_NewPrivacyActivity;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommonResource {
    /**
     * Cache for getMaxOpenFileNum: -1 means not read yet, and 0 means the read failed or found no
     * value. Once it leaves -1 the limits file is never read again.
     */
    private static int mAppMaxOpenFileNum = -1;

    public static List<String> finishedApproveRequestSessionIdList = new ArrayList<>();

    /**
     * Stored under the "theme_mode" preference by setThemeMode, which maps each value to an
     * AppCompat night mode.
     */
    public static final int THEME_MODE_SYSTEM_DEFAULT = 0;
    public static final int THEME_MODE_LIGHT = 1;
    public static final int THEME_MODE_DARK = 2;

    /**
     * Returns true when the device has a screen lock. When it has none, a tutorial, splash,
     * privacy or lock screen still returns true so first-run setup can finish. Any other screen
     * starts QBU_ScreenLockActivity and returns false, so the caller can stop its own setup. A
     * null activity returns false without starting anything.
     */
    public static boolean checkScreenLockSetting(Activity activity) {
        if (activity == null) {
            DebugLog.log("activity must not be null while checkScreenLockSetting");
            return false;
        }
        if (QCL_AndroidDevice.isScreenLockEnable(activity)) {
            return true;
        } else {
            // check if it is in tutorial
            if (!(activity instanceof InitialSplash) &&
                    !(activity instanceof TutorialWithCommActivity) &&
                    !(activity instanceof QBU_NewPrivacyActivity) &&
                    !(activity instanceof QBU_ScreenLockActivity)) {
                Intent intent = new Intent();
                intent.setClass(activity, com.lanmetro.base.ui.activity.screenlock.QBU_ScreenLockActivity.class);
                activity.startActivity(intent);
                return false;
            }
        }
        return true;
    }

    /**
     * Requires both the device screen lock and the app passcode to be enabled, and only acts while
     * the passcode is neither unlocked nor suppressed.
     */
    public static void checkPasscode(Activity activity) {
        if (activity == null) {
            DebugLog.log("activity must not be null while checkPasscode");
            return;
        }
        if (QCL_AndroidDevice.isScreenLockEnable(activity) && PasscodeController.isEnabled(activity)) {
            if (!PasscodeController.isUnlocked() && !PasscodeController.isSuppressed()) {
                String curClassName = activity.getClass().getName();
                // The unlock, splash and screen-unlock screens are skipped, so the passcode screen
                // is never pushed on top of itself or of another gate.
                if (PasscodeUnlockActivity.class.getName().equals(curClassName) ||
                        InitialSplash.class.getName().equals(curClassName) ||
                        ScreenUnlockActivity.class.getName().equals(curClassName)) {
                    DebugLog.log("Ignore Passcode at " + curClassName);
                    return;
                }
                Intent intent = new Intent(activity, PasscodeUnlockActivity.class);
                intent.setAction("action_verify_now");
                // SINGLE_TOP reuses an unlock screen already on top instead of stacking a second
                // one, and NO_ANIMATION makes the switch immediate.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_ANIMATION |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                );

                // Launches coming from another app forward their flag and use
                // startActivityForResult, so the caller's onActivityResult receives the unlock
                // outcome under REQUEST_CODE_PASSCODE_UNLOCK. This branch skips the top-activity
                // check below.
                if(activity.getIntent() != null && activity.getIntent().hasExtra("Open from other app")){
                    intent.putExtra("Open from other app",activity.getIntent().getBooleanExtra("Open from other app",false));
                    activity.startActivityForResult(intent,PasscodeUnlockActivity.REQUEST_CODE_PASSCODE_UNLOCK);
                }else {
                    // Also checks the activities reported on top of the task, so the unlock screen
                    // is not started again while one of the gate screens is showing there.
                    List<String> classNameList = QCL_HelperUtil.getTopActivityListClassName(activity);
                    if (classNameList.contains(PasscodeUnlockActivity.class.getName()) ||
                            classNameList.contains(InitialSplash.class.getName()) ||
                            classNameList.contains(ScreenUnlockActivity.class.getName())) {
                        DebugLog.log("Ignore Passcode at " + classNameList);
                        return;
                    }

                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * When SystemConfig.SCREEN_CAPTURE is on, FLAG_SECURE is cleared on every activity. Otherwise
     * it is set only on the listed screens, which blocks screenshots and recording of their
     * windows, and all other activities are left unchanged.
     */
    public static void setScreenCapture(Activity activity) {
        if (activity != null) {
            if (SystemConfig.SCREEN_CAPTURE) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else if (activity instanceof MainActivity ||
                    activity instanceof ScanQRcodeActivity ||
                    activity instanceof ManualAddAccountActivity ||
                    activity instanceof ManualNasAccountActivity ||
                    activity instanceof QidLoginActivity ||
                    activity instanceof OTPActivity ||
                    activity instanceof PasscodeUnlockActivity) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }


    /**
     * Serializes the list with Gson and stores it under tag in the private
     * "qnap_authenticator_preferences" file. For example, a list of "a" and "b" is stored as the
     * string ["a","b"]. apply() writes asynchronously, and the application context keeps the
     * preferences from holding the activity.
     */
    public static void saveArrayListToPref(Context context, ArrayList<String> addedList, String tag) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String jsonString = gson.toJson(addedList);
        editor.putString(tag, jsonString);
        editor.apply();
    }

    /**
     * Reverses saveArrayListToPref on the same preferences file. The anonymous TypeToken keeps the
     * ArrayList<String> element type for Gson. When nothing is stored under tag, Gson is given
     * null and the method returns null, so callers must check for it.
     */
    public static ArrayList<String> getArrayListFromPref(Context context, String tag) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(tag, null);
        return gson.fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    /**
     * Builds a cancelable single-choice dialog with preSelectIndex checked and only a Cancel
     * button, so the choice is reported through singleChoiceClickListener.
     */
    public static void showCustomSingleChoiceDialog(Context context, String titleString, String checkStrArr[], int preSelectIndex, DialogInterface.OnClickListener singleChoiceClickListener) {
        QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.SingleChoiceDialog)
                .setTitle(titleString)
                .setMessageList(checkStrArr)
                .setSelectIndex(preSelectIndex)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setSingleChoiceClickListener(singleChoiceClickListener)
                .setNegativeBtnStringResId(R.string.cancel)
                .setShowPositiveBtn(false)
                .setShowNegativeBtn(true).show();
    }

    /**
     * A null SharedPreferences does nothing at all. commit() writes synchronously before the night
     * mode changes. A value outside the three constants is still saved but leaves the current
     * night mode unchanged.
     */
    public static void setThemeMode(SharedPreferences sp, int whichMode) {
        if (sp != null) {
            sp.edit().putInt("theme_mode", whichMode).commit();
            switch (whichMode) {
                case CommonResource.THEME_MODE_SYSTEM_DEFAULT:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                case CommonResource.THEME_MODE_LIGHT:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case CommonResource.THEME_MODE_DARK:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        }
    }

    public static QtsHttpServerInfo generateQtsHttpServerInfo(String connectAddr, QCL_Server nasItem) {
        // Convenience overload that uses an empty quid and tvremote set to false.
        return generateQtsHttpServerInfo(connectAddr, "", false, nasItem);
    }

    /**
     * Resolves connectAddr through transferHostNameToIP and copies the credentials, SSL settings
     * and unique ID from nasItem. Any exception yields null, so callers must null-check. That
     * includes a null nasItem or a null remember-password value.
     */
    public static QtsHttpServerInfo generateQtsHttpServerInfo(String connectAddr, String quid, boolean tvremote, QCL_Server nasItem) {
        QtsHttpServerInfo qtsHttpServerInfo;
        try {
            qtsHttpServerInfo = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(connectAddr),
                    nasItem.getUsername(),
                    nasItem.getPassword(),
                    nasItem.isSSL(),
                    quid,
                    nasItem.getUniqueID(),
                    nasItem.isSslCertificatePass(),
                    tvremote);

            // Remember is set only when the stored flag is exactly the string "1".
            if (nasItem.getDoRememberPassword().equals("1")) {
                qtsHttpServerInfo.setRemember(true);
            }
            // An empty or null token is not copied, so the server info keeps its own default.
            if (!TextUtils.isEmpty(nasItem.getQtoken())) {
                qtsHttpServerInfo.setQtoken(nasItem.getQtoken());
            }
        } catch (Exception e) {
            e.printStackTrace();
            qtsHttpServerInfo = null;
        }
        return qtsHttpServerInfo;
    }

    /**
     * The QtsHttpServer is built outside the try, so constructor failures reach the caller. A
     * portNum that is not an integer makes the try fail and the method returns null.
     */
    public static QtsHttpServer generateQtsHttpServer(Context context, QtsHttpServerInfo qtsHttpServerInfo, QCL_Server nasItem, String connectAddr, String portNum, VlinkController1_1 vlinkController) {
        QtsHttpServer qtsHttpServer = new QtsHttpServer(qtsHttpServerInfo, context);
        try {
            // A single port string feeds either the SSL port or the plain port, chosen by
            // nasItem.isSSL.
            if (nasItem.isSSL()) {
                qtsHttpServer.setSystemSSLPortNum(Integer.valueOf(portNum));
            } else {
                qtsHttpServer.setSystemPortNum(Integer.valueOf(portNum));
            }
            qtsHttpServer.setXForwardIp(connectAddr.equalsIgnoreCase("127.0.0.1") && vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null ? vlinkController.getCloudDeviceConnectionInfo().getClientPublicIp() : "");
            // Loopback connections get 120000 instead of 30000, four times the normal timeout.
            qtsHttpServer.setTimeout(connectAddr.equals("127.0.0.1") ? 120000 : 30000);
            return qtsHttpServer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts the ZXing scan with orientation locked, no beep and ScanQRcodeActivity as the capture
     * screen, and the result returns to the activity's onActivityResult. A non-empty inputString
     * is passed as the "qrcode_string" extra.
     */
    public static void gotoScanQRcodePage(Activity activity, String inputString) {
        if (activity != null) {
            IntentIntegrator intentIntegrator = new IntentIntegrator(activity)
                    .setOrientationLocked(true)
                    .setBeepEnabled(false)
                    .setCaptureActivity(ScanQRcodeActivity.class);
            if (!TextUtils.isEmpty(inputString)) {
                intentIntegrator.addExtra("qrcode_string", inputString);
            }
            intentIntegrator.initiateScan();
        }
    }

    public static void gotoScanQRcodePageWithData(Activity activity, Map<String, String> intentDataMap) {
        if (activity != null) {
            IntentIntegrator intentIntegrator = new IntentIntegrator(activity)
                    .setOrientationLocked(true)
                    .setBeepEnabled(false)
                    .setCaptureActivity(ScanQRcodeActivity.class);
            if (intentDataMap != null && !intentDataMap.isEmpty()) {
                // Each map entry becomes one string extra, and a null or empty map adds none.
                intentDataMap.forEach(intentIntegrator::addExtra);
            }
            intentIntegrator.initiateScan();
        }
    }

    public static void gotoScanQRcodePageWithData(Fragment fragment, Map<String, String> intentDataMap) {
        if (fragment != null) {
            // forSupportFragment routes the scan result to the fragment's onActivityResult rather
            // than the host activity's.
            IntentIntegrator intentIntegrator = IntentIntegrator.forSupportFragment(fragment)
                    .setOrientationLocked(true)
                    .setBeepEnabled(false)
                    .setCaptureActivity(ScanQRcodeActivity.class);
            if (intentDataMap != null && !intentDataMap.isEmpty()) {
                intentDataMap.forEach(intentIntegrator::addExtra);
            }
            intentIntegrator.initiateScan();
        }
    }


    /**
     * Starts from the host, and a non-empty last connect address overrides it. The loopback
     * address returns a cloud-link connect-type string instead of an address. A TV-remote-by-auto
     * server on a TAS device that last connected to QTS_HOST is shown as QTS_HOSTIP. On an
     * exception, the value reached so far is returned.
     */
    public static String getDisplayConnect(Context ct, QCL_Server server) {
        String connectDisplay = (server != null) ? server.getHost() : "";
        try {// for tas address
            if (server != null && server.getLastConnectAddr() != null && !server.getLastConnectAddr().isEmpty()) {
                connectDisplay = server.getLastConnectAddr();
                if (connectDisplay != null && !connectDisplay.isEmpty()) {
                    if (connectDisplay.equals("127.0.0.1")) {
                        return QCL_CloudLinkUtil.getConnectTypeDisplayString(server.getMyQNAPcloudLinkVersion(), server.getMyQNAPcloudLinkConnectType());
                    } else if (server.isTVRemoteByAuto() && QCL_BoxServerUtil.isTASDevice() && connectDisplay.equals(QCL_Server.QTS_HOST)) {
                        connectDisplay = QCL_BoxServerUtil.QTS_HOSTIP;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return connectDisplay;
    }

    /**
     * Glide loads an icon keyed on both the model name and the current style color, so a color
     * change yields a different bitmap. The disk cache is off while the memory cache stays on, and
     * no downsampling is applied. Load errors and exceptions fall back to, or only log, the
     * generic NAS drawable.
     */
    public static void showDeviceIcon(Context context, ImageView iv, String modelName) {
        try {
            String currentColor = QnapDeviceIcon.getCurrentStyleColorString();
            DeviceIconModelNameWrapper wrapper = new DeviceIconModelNameWrapper(modelName, currentColor);
            GlideApp.with(context).as(BitmapDrawable.class)
                    .placeholder(R.drawable.ic_nas_0b_t1)
                    .error(R.drawable.ic_nas_0b_t1)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .downsample(DownsampleStrategy.NONE)
                    .load(wrapper)
                    .into(iv);
        } catch (Exception ex) {
            DebugLog.log(ex);
        }

    }

    /**
     * ct must be an Activity; any other Context fails the cast, the exception is logged and no
     * dialog appears. The caller's EditText is placed inside the dialog, and both button labels
     * fall back to OK and Cancel when their strings are empty.
     */
    public static void showEditTextDialog(final Context ct, String title, String message, final EditText et, String editTextString, final String positiveBtnString, final String negativeBtnString,
                                          final DialogInterface.OnClickListener pbtnal, final DialogInterface.OnClickListener nbtnal) {
        if (ct != null) {
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = ct.getApplicationContext();
                        if (context == null) {
                            return;
                        }

                        // Side margin is the dialog padding dimension minus 2dp, applied to both
                        // start and end of the field.
                        int DialogPaddingStartEnd = ct.getResources().getDimensionPixelSize(R.dimen.qbu_edit_text_dialog_padding_start) -
                                QCL_ScreenUtil.convertDipToPixels(ct, 2);
                        FrameLayout container = new FrameLayout(ct);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(DialogPaddingStartEnd, 0, DialogPaddingStartEnd, 0);
                        et.setLayoutParams(params);
                        // Replaces any filters already on et with a 64-character cap.
                        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
                        container.addView(et);
                        // The text is set after the filter, so a preset string longer than 64
                        // characters is cut to 64.
                        et.setText(editTextString);
                        // A theme id of 0 makes the builder use the default alert dialog theme.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ct, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
                        builder.setCancelable(true);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setView(container);
                        builder.setPositiveButton(!TextUtils.isEmpty(positiveBtnString) ?
                                positiveBtnString :
                                context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Hides the keyboard before dismissing, while the field still has
                                // a window token, then calls the caller's listener if it is not
                                // null.
                                QCL_ScreenUtil.hideSoftInput(ct, et.getWindowToken());
                                dialog.dismiss();
                                if (pbtnal != null) {
                                    pbtnal.onClick(dialog, which);
                                }
                            }
                        });
                        builder.setNegativeButton(!TextUtils.isEmpty(negativeBtnString) ?
                                negativeBtnString :
                                context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() fires the cancel listener registered below, which hides
                                // the keyboard; the caller's listener runs afterwards.
                                dialog.cancel();
                                dialog.dismiss();
                                if (nbtnal != null) {
                                    nbtnal.onClick(dialog, which);
                                }
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        // Also covers back-press and outside-touch cancels, since the dialog is
                        // cancelable.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                QCL_ScreenUtil.hideSoftInput(ct, et.getWindowToken());
                            }
                        });

                        // getButton returns a button only after show(), which is why this runs
                        // after show. The original color is saved so it can be restored once text
                        // exists; for example, an empty preset string starts the button grey and
                        // disabled.
                        final Button posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        final int defaultPosBtnColor = posBtn.getCurrentTextColor();
                        posBtn.setTextColor((et.getText().length() != 0) ? defaultPosBtnColor : Color.GRAY);
                        posBtn.setEnabled((et.getText().length() != 0 ? true : false));
                        et.requestFocus();
                        // The keyboard is requested 200 ms later, after the dialog is shown and
                        // the field has focus.
                        et.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(et, 0);
                            }
                        }, 200);

                        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                boolean handled = false;
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    if (btn != null) {
                                        btn.performClick();
                                    }
                                    handled = true;
                                }
                                return handled;
                            }
                        });

                        et.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void afterTextChanged(Editable s) {
                                // Re-applies the empty or non-empty rule after every edit, keeping
                                // the button state in step with the text.
                                int color = (et.getText().length() != 0) ? defaultPosBtnColor : Color.GRAY;
                                posBtn.setTextColor(color);
                                posBtn.setEnabled((et.getText().length() != 0 ? true : false));
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }
                        });

                        // The Done key submits only when the field has text, and the key press is
                        // consumed either way.
                        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                boolean handled = false;
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (et.getText().length() != 0) {
                                        posBtn.performClick();
                                    }
                                    handled = true;
                                }
                                return handled;
                            }
                        });
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }

        }
    }

    /**
     * Formats with MEDIUM date and time styles in the locale of the given resources'
     * configuration.
     */
    public static String getReceivedTimeString(Resources resources, Date receivedDate) {
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, resources.getConfiguration().locale);
        return formatter.format(receivedDate);
    }

    /**
     * Locale.US keeps the digits and pattern fixed whatever the device locale is, so getDate can
     * parse the result back.
     */
    public static String getCurrentDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    public static Date getDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Date currentDate;
        try {
            // Expects the exact "yyyy-MM-dd HH:mm:ss" pattern written by getCurrentDateTime, and
            // an unparseable string yields null.
            currentDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            currentDate = null;
        }
        return currentDate;
    }


    public static void saveMigrateRecordToDb(Context context, OTPMigrateRecordEntry.Action action, int accountCount) {
        // Loads the whole record list, appends one entry stamped with getCurrentDateTime, and
        // saves the whole list back. A null or empty load starts a new list.
        ArrayList<OTPMigrateRecordEntry> migrateRecordList = OTPDatabaseHelper.loadMigrateRecordDb(context);
        if (migrateRecordList == null || migrateRecordList.isEmpty()) {
            migrateRecordList = new ArrayList<>();
        }
        migrateRecordList.add(new OTPMigrateRecordEntry(action, accountCount, getCurrentDateTime()));
        OTPDatabaseHelper.saveMigrateRecordDb(context, migrateRecordList);
    }

    /**
     * An empty or null address gives the generic connecting text; otherwise the address is
     * formatted into str_connect_to.
     */
    public static String genConnectingString(Context ct, String connect) {
        if (TextUtils.isEmpty(connect)) {
            return ct.getString(R.string.connecting);
        } else {
            return ct.getString(R.string.str_connect_to, connect);
        }
    }

    /**
     * Reads this process's /proc limits file once and returns the first number on its "Max open
     * files" line, which is the soft limit column.
     */
    public static int getMaxOpenFileNum() {
        if(mAppMaxOpenFileNum<0){
            // Set to 0 before reading, so a failed read is cached and not retried.
            mAppMaxOpenFileNum = 0;
            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile("/proc/"+android.os.Process.myPid()+"/" + "limits", "r");
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("Max open files")) {
                        String key = "Max open files";
                        // For example, "Max open files  1024  4096  files" becomes "1024  4096"
                        // after stripping. Splitting on single spaces leaves empty tokens between
                        // the numbers, so the first non-empty token, 1024, is taken. A non-numeric
                        // value such as "unlimited" makes parseInt throw, and the cached value
                        // stays 0.
                        String[] values = line.replace(key,"").replace("files","").trim().split(" ");
                        for(String value:values){
                            if(!TextUtils.isEmpty(value)){
                                mAppMaxOpenFileNum = Integer.parseInt(value);
                                return mAppMaxOpenFileNum;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("getMaxOpenFiles", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mAppMaxOpenFileNum;
    }
}
