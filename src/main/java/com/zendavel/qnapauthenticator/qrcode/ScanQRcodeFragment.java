/*
 * Runs a camera QR scanner and turns each decoded string into one of several flows, finishing the
 * host activity with a result when a flow completes. An otpauth string is returned as-is; an
 * export string starts a multi-page OTP migration that is decrypted with a user-entered code and
 * accumulated page by page; a NAS account string either binds the account or accepts a pending
 * login; a cloud account string does the same through the cloud API. Network work runs on
 * single-thread executors and scheduled pollers, and results are posted back to the main looper.
 * All flows share one cancel controller, one reused dialog, at most one tracked poller future, and
 * maps keyed by session id that link push notifications to the accounts waiting for them.
 */
package com.zendavel.qnapauthenticator.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.view.PreviewView;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthBindingResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthServerInfo;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPTransferHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.LoginRequestDetail;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.boundaccount.utility.RsaHelper;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.DefineValue;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.common.PingIpHandler;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.zendavel.qnapauthenticator.main.BaseTabFragment;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudApi;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudAuthHelper;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudBindResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEventResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudGetCodeResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudVerifyResult;
import com.zendavel.qnapauthenticator.qid.QidLoginHelper;
import com.zendavel.qnapauthenticator.qrcode.mlkit.CameraXSource;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccountDao;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_AesEncryptionDecryption;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.Level0Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The public methods onNotificationReceived, onNotificationSettingFinished, restartScanner and
 * searchAvailableConnection can be driven from outside the fragment. Permission handling assumes
 * the host activity is a QBU_Toolbar; with any other host the camera is never started and
 * notification checks are skipped.
 */
public class ScanQRcodeFragment extends QBU_BaseFragment {
    /**
     * When the launching intent carries this extra, init processes its value directly instead of
     * waiting for the camera. For KEY_QRCODE_MIGRATE_IMPORT only the presence of the extra
     * matters, never its value; it hides the manual-add link, the guide and the options menu.
     */
    public static final String KEY_QRCODE_STRING = "qrcode_string";
    public static final String KEY_QRCODE_MIGRATE_IMPORT = "qrcode_migrate_import";

    /**
     * Result extra holding the raw otpauth string, returned unparsed with RESULT_OK.
     */
    public static final String RESULT_DATA_QRCODE_CONTENT = "qrcode_content";

    /**
     * Result extras that carry a Parcelable account or event: an accepted login, a denied binding,
     * or a binding that created a new stored account.
     */
    public static final String RESULT_DATA_ACCOUNT_LOGIN_ACCEPTED = "account_login_accepted";
    public static final String RESULT_DATA_ACCOUNT_DENIED = "account_denied";
    public static final String RESULT_DATA_ACCOUNT_BOUND = "account_bound";

    /**
     * Used instead of RESULT_DATA_ACCOUNT_BOUND when the binding matched an account already stored
     * and overwrote it.
     */
    public static final String RESULT_DATA_ACCOUNT_UPDATED = "account_updated";

    /**
     * Set in init. getActionBarTitleString and every dialog call read it, so none of them may run
     * before init.
     */
    private Context mContext = null;
    private ViewGroup mRootView;

    private TextView mTvNoCameraPermission;
    private TextView mTvAddManually;
    private TextView mTvMigrateResult;
    private CameraXSource mCameraXSource;

    /**
     * The guide's visibility is persisted under "show_qrcode_guide" (default true), so a guide the
     * user closed stays hidden on later launches.
     */
    private View mGuideDialog;
    private SharedPreferences mPref;
    private SharedPreferences.Editor mPrefEditor;

    /**
     * Tracks at most one active poller. cancelWaitingFuture cancels it and sets it to null, and
     * running pollers test for null to find out that another path has already handled the request.
     */
    private ScheduledFuture<?> mWaitingFuture = null;
    /**
     * Shared by every network flow. Each flow resets it at its start, and the restart and cancel
     * buttons set it. When a background result fails, its isCancelled state decides between
     * silently restarting the scanner and showing an error dialog.
     */
    private final QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    /**
     * A single dialog instance that is reused for loading, error, approve and verification
     * screens. onResume checks whether it is showing so the camera does not restart under an open
     * dialog.
     */
    private final QAuthDialog mQAuthDialog = new QAuthDialog();
    /**
     * Server info stored by session id after the ping step. The push poller accepts a notification
     * only when its session id is present here.
     */
    private final HashMap<String, QAuthServerInfo> mSessionServerInfoMap = new HashMap<>();
    /**
     * Accounts waiting on a push or a verification code, keyed by session id.
     * onNotificationReceived resolves incoming pushes through this map, and the cancel and deny
     * paths clear it.
     */
    private final HashMap<String, NasAccount> mSessionAccountMap = new HashMap<>();

    /**
     * Migration state. The code is entered once and reused for every later page. The transfer id
     * comes from the first page. mMigratedPage counts accepted pages, and mTotalMigrationPage is
     * taken from the first accepted page.
     */
    private boolean mIsMigrateImport = false;
    private String mMigrationCode = "";
    private String mMigrationTransferId = "";
    private int mMigratedPage = 0;
    private int mTotalMigrationPage = 0;
    private final ArrayList<OTPEntry> mMigratedOtpEntryList = new ArrayList<>();

    /**
     * Allows one silent retry per failure run. For example, a first unrecognised scan just
     * restarts the camera and sets this flag; a second one shows the invalid-code dialog and
     * clears it again, and any success clears it too.
     */
    private boolean mAlreadyTryScanAgain = false;

    /**
     * Opens manual entry. Its result comes back through onActivityResult, which forwards the data
     * to this activity's caller.
     */
    private final View.OnClickListener mOnClickAddManually = view -> {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), ManualAddAccountActivity.class);
        startActivityForResult(intent, BaseTabFragment.REQUEST_CODE_MANUAL_ADD);
    };

    /**
     * The same callback instance is also invoked by onNotificationSettingFinished, so a listener
     * stored before opening the system settings is run when the user comes back.
     */
    private final RequirePermissionCallback mRequirePermissionCallback = new RequirePermissionCallback();
    /**
     * AndroidX requires registerForActivityResult to be called while the fragment is being
     * created, which is why it sits in a field initializer rather than in init.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    mRequirePermissionCallback);

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_qrcode_decorated_view;
    }

    @Override
    protected boolean init(ViewGroup vg) {
        if (getActivity() != null) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Migrate-import mode is decided here from the extra's presence, and can also be switched
        // on later by inputMigrationCode.
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra(KEY_QRCODE_MIGRATE_IMPORT)) {
            mIsMigrateImport = true;
        }
        mContext = getContext();
        mRootView = vg;
        // Must run after mRootView is assigned, because it looks up the preview and pause views
        // inside it.
        createCameraXSource();

        mTvMigrateResult = mRootView.findViewById(R.id.tv_qrcode_migrate_result);
        mTvNoCameraPermission = mRootView.findViewById(R.id.tv_no_camera_permission);
        mTvAddManually = mRootView.findViewById(R.id.tv_qrcode_add_manually);
        mTvAddManually.setOnClickListener(mOnClickAddManually);
        if (mIsMigrateImport) {
            mTvAddManually.setVisibility(View.GONE);
        }

        // The permission is only requested when it is missing. When it is already granted, the
        // camera is started by onResume.
        if (!hasCameraPermission(getActivity())) {
            checkCameraPermission();
        }

        mGuideDialog = mRootView.findViewById(R.id.layout_qrcode_guide);
        mRootView.findViewById(R.id.iv_qrcode_close_guide).setOnClickListener(v -> setGuideDialogVisibility(false));
        mPref = mContext.getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        mPrefEditor = mPref.edit();
        // The guide is hidden when the user closed it on an earlier run, or whenever
        // migrate-import mode is on.
        if (!mPref.getBoolean("show_qrcode_guide", true) || mIsMigrateImport) {
            mGuideDialog.setVisibility(View.GONE);
        }

        // A string handed in by the intent goes straight to processQrCodeString, so it skips the
        // otpauth branch and the retry logic of the camera callback, and its return value is
        // ignored. The camera is paused so it does not decode another code while this one is being
        // handled.
        if (intent.hasExtra(KEY_QRCODE_STRING)) {
            processQrCodeString(intent.getStringExtra(KEY_QRCODE_STRING));
            pauseCameraXSource();
        }
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration configuration) {
    }

    @Override
    public String getActionBarTitleString() {
        return mContext.getString(R.string.qr_code_scan);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * No menu is inflated in migrate-import mode, so the help action is unavailable while
     * migrating.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!mIsMigrateImport) {
            inflater.inflate(R.menu.menu_qrcode_scanner, menu);
        }
    }

    /**
     * Needed in addition to doCreateOptionsMenu because migrate mode can switch on after the menu
     * already exists; inputMigrationCode then calls invalidateOptionsMenu, and the existing menu
     * is cleared here.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        if (mIsMigrateImport) {
            menu.clear();
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Shows the guide, or shakes it if it is already visible.
        if (item.getItemId() == R.id.action_help) {
            setGuideDialogVisibility(true);
            return true;
        }
        return false;
    }

    /**
     * Returning false leaves back handling to the default behaviour.
     */
    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * Handles a push for a pending binding. Once the cancel controller is set, pushes are ignored.
     * An unknown session id shows the connection-failed dialog. Otherwise the account is updated
     * from the push and dispatched on its auth type: 8 goes to the verification-code dialog and
     * polling, 4 and 32 go to the approve dialog, and any other type does nothing.
     */
    public void onNotificationReceived(QAuthPushNotification pnData) {
        if (mCancelController.isCancelled()) {
            return;
        }

        NasAccount nasAccount = mSessionAccountMap.get(pnData.sessionId);
        if (nasAccount == null) {
            DebugLog.log("Push notification is invalid");
            mQAuthDialog.showConnectionFailedDialog(mContext, mOnRestartScanClicked);
            return;
        }

        LoginRequestDetail loginRequestDetail = new LoginRequestDetail(pnData);
        // The push supersedes waitingBindingPushNotification polling for the same request, so that
        // poller is stopped first and the request is not handled twice.
        cancelWaitingFuture();
        nasAccount.update(pnData);

        switch (nasAccount.getAuthType()) {
            case 8:
                showAndWaitVerificationCodeBinding(nasAccount, loginRequestDetail);
                break;
            case 4:
            case 32:
                showApproveBinding(nasAccount, loginRequestDetail);
                break;
            default:
                break;
        }
    }

    /**
     * Called after returning from the notification settings page. The callback ignores the Boolean
     * and runs the stored listener whether or not permission was granted, so the binding flow
     * always continues.
     */
    public void onNotificationSettingFinished() {
        boolean hasPermission = QCL_NotificationHelper.isNotificationPermissionEnable(mContext);
        mRequirePermissionCallback.onActivityResult(hasPermission);
    }

    /**
     * Creates the scanner only once; later calls do nothing. Missing views are logged but still
     * passed to CameraXSource.
     */
    private void createCameraXSource() {
        if (mCameraXSource == null) {
            PreviewView previewView = mRootView.findViewById(R.id.preview_view);
            if (previewView == null) {
                DebugLog.log("Preview is null");
            }

            ImageView imageViewPause = mRootView.findViewById(R.id.iv_pause_preview);
            if (imageViewPause == null) {
                DebugLog.log("Pause preview is null");
            }

            // Decode callback. It pauses the camera first so that no further decodes arrive while
            // this string is being handled; every exit path either finishes the activity, shows a
            // dialog whose button restarts scanning, or restarts directly.
            mCameraXSource = new CameraXSource(previewView, imageViewPause, qrCodeString -> {
                if (TextUtils.isEmpty(qrCodeString)) {
                    return;
                }

                pauseCameraXSource();
                // An otpauth string is returned to the caller without parsing. It is only blocked
                // when the stored OTP count is already at or above the maximum, meaning one more
                // entry would exceed it.
                if (qrCodeString.startsWith("otpauth")) {
                    // Check the OTP entry limit
                    int entryNum = OTPDatabaseHelper.entryNum(mContext);
                    if (entryNum >= DefineValue.MAX_OTP_ACCOUNT_NUM) {
                        String title = mContext.getString(R.string.qcl_fail);
                        String msg = mContext.getString(R.string.account_limit_exceeded_msg, mContext.getString(R.string.main_tab_otp), DefineValue.MAX_OTP_ACCOUNT_NUM);
                        mQAuthDialog.showMessageDialog(mContext, title, msg, R.string.ok, mOnRestartScanClicked);
                        return;
                    }
                    finishActivity(qrCodeString);
                    return;
                }

                // processQrCodeString returns false only when the prefix is unknown or a
                // cloud-account payload decrypts to empty. Network problems and limit dialogs
                // return true, so they never trigger the retry.
                boolean success = processQrCodeString(qrCodeString);
                if (success) {
                    mAlreadyTryScanAgain = false;
                } else {
                    if (!mAlreadyTryScanAgain) {
                        restartScanner();
                        mAlreadyTryScanAgain = true;
                    } else {
                        mQAuthDialog.showMessageDialog(mContext, R.string.failed_invalid_qr_code_title, 0, R.string.ok, mOnRestartScanClicked);
                        mAlreadyTryScanAgain = false;
                    }
                }
            });
        }
    }

    private void startCameraXSource() {
        if (mCameraXSource == null) {
            DebugLog.log("CameraXSource is null");
            return;
        }
        mCameraXSource.startCamera(this);
    }

    private void pauseCameraXSource() {
        if (mCameraXSource == null) {
            DebugLog.log("CameraXSource is null");
            return;
        }
        mCameraXSource.pauseCamera();
    }

    /**
     * Routes on prefix. The order matters: the export prefix and the account prefix both begin
     * with the generic "qnapauthenticator" prefix, so they must be tested before it or they would
     * be parsed as NAS codes. Export strings always return true, because their own dialogs report
     * errors.
     */
    private boolean processQrCodeString(String qrCodeString) {
        DebugLog.log("qr code length:" + qrCodeString.length());
        if (qrCodeString.startsWith("qnapauthenticator://Export/")) {
            DebugLog.log("");
            // Only the first export page prompts for the code; later pages reuse the stored
            // mMigrationCode.
            if (mMigrationCode.isEmpty()) {
                inputMigrationCode(qrCodeString);
            } else {
                processMigrateExportQrCode(qrCodeString, false);
            }
            return true;
        }
        if (qrCodeString.startsWith("qnapauthenticator://qnapaccount")) {
            return processQnapAccountQrCode(qrCodeString);
        }
        if (qrCodeString.startsWith("qnapauthenticator")) {
            return processNasAccountQrCode(qrCodeString);
        }
        return false;
    }

    /**
     * Prompts for the migration code. The field accepts digits only, up to 4 characters, and
     * HideReturnsTransformationMethod shows them unmasked despite the password variation.
     */
    private void inputMigrationCode(String qrCodeString) {
        String title = mContext.getString(R.string.migration_code_col1_title);
        EditText edittext = new EditText(mContext);
        edittext.setInputType(
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        edittext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        QBU_DialogManagerV2.showEditTextDialog(requireActivity(), title, "", edittext, "",
                mContext.getString(R.string.ok), mContext.getString(R.string.cancel),
                (dialog, action) -> {
                    // The first page is decoded with userInput true so its transfer id is
                    // captured. On success the fragment enters migrate-import mode and hides the
                    // menu, the manual link and the guide. On failure both the code and the
                    // transfer id are cleared so the next export scan prompts again.
                    mMigrationCode = edittext.getText().toString();
                    boolean success = processMigrateExportQrCode(qrCodeString, true);
                    if (success) {
                        mIsMigrateImport = true;
                        requireActivity().invalidateOptionsMenu();
                        mTvAddManually.setVisibility(View.GONE);
                        mGuideDialog.setVisibility(View.GONE);
                    } else {
                        mMigrationCode = "";
                        mMigrationTransferId = "";
                    }
                }, (dialog, action) -> restartScanner());
    }

    private boolean processNasAccountQrCode(String qrCodeString) {
        String[] arrayParseQrCode = qrCodeString.split("\\?");
        if (arrayParseQrCode.length > 1) {
            qrCodeString = arrayParseQrCode[1];
        }

        // With no network a dialog is shown and true is returned, so the camera callback does not
        // count this as an invalid code.
        if (!QCL_NetworkCheck.isNetworkAvailable(mContext)) {
            mQAuthDialog.showNoNetworkDialog(mContext, mOnRestartScanClicked);
            return true;
        }

        QAuthHelper helper = new QAuthHelper();
        String decryptedQrCode = helper.decryptAesEncryptionString(qrCodeString, mContext);
        // The cancel controller is reset so that a cancel left over from a previous flow does not
        // abort this one.
        mCancelController.reset();
        NasAccount nasAccount = QNAPAuthenticatorAPI.parseQrCodeResult(decryptedQrCode);
        // Binding gets a fresh random unique id, which onBindingSuccess replaces with the stored
        // id when the account already exists. Auth types 4, 8 and 32 pass true to the permission
        // check, so the prompt is shown even when the permission was permanently denied. An AUTH
        // operation accepts a login instead, and any other operation type does nothing but still
        // returns true.
        boolean isBinding = nasAccount.getOperationType() == NasAccount.OperationType.BINDING;
        if (isBinding) {
            if (checkAccountMaxNum()) return true;
            nasAccount.setUniqueID(UUID.randomUUID().toString());
            DebugLog.log("OP:" + nasAccount.getOperationType() + ", AUTH_TYPE:" + nasAccount.getAuthType());
            switch (nasAccount.getAuthType()) {
                case 4:
                case 8:
                case 32:
                    checkNotificationPermission(true, () -> checkQidLoggedIn(nasAccount));
                    break;
                default:
                    checkNotificationPermission(false, () -> checkQidLoggedIn(nasAccount));
                    break;
            }
        } else if (nasAccount.getOperationType() == NasAccount.OperationType.AUTH) {
            tryAcceptQrcodeLogin(nasAccount);
        }
        return true;
    }

    /**
     * Same payload split and network check as the NAS variant. Unlike it, an empty decryption
     * returns false, which lets the camera callback retry once and then show the invalid-code
     * dialog.
     */
    private boolean processQnapAccountQrCode(String qrCodeString) {
        String[] arrayParseQrCode = qrCodeString.split("\\?");
        if (arrayParseQrCode.length > 1) {
            qrCodeString = arrayParseQrCode[1];
        }

        if (!QCL_NetworkCheck.isNetworkAvailable(mContext)) {
            mQAuthDialog.showNoNetworkDialog(mContext, mOnRestartScanClicked);
            return true;
        }

        QAuthHelper helper = new QAuthHelper();
        String decryptedQrCode = helper.decryptAesEncryptionString(qrCodeString, mContext);
        if (TextUtils.isEmpty(decryptedQrCode)) {
            return false;
        }

        QCloudEvent qCloudEvent = QCloudApi.Companion.parseQrCodeResult(decryptedQrCode);
        mCancelController.reset();
        boolean isBinding = qCloudEvent.isBinding();
        if (isBinding) {
            if (checkAccountMaxNum()) return true;
            boolean hasPushNotification = false;
            // Approval and Verification binding rely on push notifications, so for them the
            // permission prompt is shown even when the permission was permanently denied.
            switch (qCloudEvent.getVerifyType()) {
                case Approval:
                case Verification:
                    hasPushNotification = true;
                    break;
                default:
                    break;
            }

            checkNotificationPermission(hasPushNotification, () -> bindingQnapAccount(qCloudEvent));
        } else {
            tryAcceptQrcodeLogin(qCloudEvent);
        }
        return true;
    }

    /**
     * Calls listener.onFinished to continue the flow once the notification-permission question is
     * settled. Below API 33 (TIRAMISU), or with a non-QBU_Toolbar host, it continues at once. When
     * the permission was permanently denied and no push is needed, it also continues without
     * asking.
     */
    private void checkNotificationPermission(boolean hasPushNotification, CheckPermissionListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && (getActivity() instanceof QBU_Toolbar)) {
            try {
                QBU_Toolbar activity = (QBU_Toolbar) getActivity();
                if (activity.getQbuDynamicPermission().getPermanentDeniedPref(Manifest.permission.POST_NOTIFICATIONS)
                        && !hasPushNotification) {
                    listener.onFinished();
                    return;
                }

                // Replaces the activity's single QBU_DynamicPermission, so this callback stays in
                // effect until another check installs its own. A denial continues the flow only
                // when it is not permanent; in the permanent case the dialog buttons below
                // continue it instead.
                activity.setQbuDynamicPermission(new QBU_DynamicPermission(getActivity(), new QBU_DynamicPermissionCallback() {

                    @Override
                    public void onPermissionsGranted() {
                        listener.onFinished();
                    }

                    @Override
                    public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                        if (!activity.getQbuDynamicPermission().getPermanentDeniedPref(Manifest.permission.POST_NOTIFICATIONS)) {
                            listener.onFinished();
                        }
                    }
                }));

                // The list holds one permission id in QBU_DynamicPermission's own numbering.
                ArrayList<Integer> permissionRequestList = new ArrayList<>(Collections.singletonList(220));
                String title = getString(R.string.need_permission_title);
                String message = getString(R.string.qr_code_no_push_notification_permission_msg);
                activity.getQbuDynamicPermission().checkPermission(permissionRequestList, null, title, message, title, message,
                        getString(R.string.settings), (dialog, which) -> {
                            // The listener is parked in RequirePermissionCallback before the
                            // settings page opens, and onNotificationSettingFinished runs it
                            // later. Cancel continues the flow straight away.
                            mRequirePermissionCallback.setCheckPermissionListener(listener);
                            QCL_NotificationHelper.gotoNotificationSettingPage(getActivity() == null ? mContext : getActivity());
                        }, getString(R.string.cancel), (dialog, which) -> listener.onFinished());
            } catch (Exception e) {
                DebugLog.log(e);
            }
        } else {
            listener.onFinished();
        }
    }

    /**
     * Returns true, after showing a limit dialog, when NAS servers plus cloud accounts already
     * reach the bound-account maximum. The cloud count comes from a blocking call to a suspend DAO
     * method, and a null count is treated as 0. For example, with a maximum of 10, 7 servers plus
     * 3 cloud accounts blocks, while 7 plus 2 passes.
     */
    private boolean checkAccountMaxNum() {
        QBW_ServerController controller = new QBW_ServerController(mContext);
        int nasAccountCount = controller.getSeverListCount();
        QCloudAccountDao qCloudAccountDao = QAuthRoomDb.Companion.invoke(mContext).qCloudAccounts();
        Integer qCloudAccountCount = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> qCloudAccountDao.getCountSuspend(continuation));
        if (nasAccountCount + (qCloudAccountCount == null ? 0 : qCloudAccountCount) >= DefineValue.MAX_BOUND_ACCOUNT_NUM) {
            String title = mContext.getString(R.string.qcl_fail);
            String msg = mContext.getString(R.string.account_limit_exceeded_msg, mContext.getString(R.string.main_tab_account), DefineValue.MAX_BOUND_ACCOUNT_NUM);
            mQAuthDialog.showMessageDialog(mContext, title, msg, R.string.ok, mOnRestartScanClicked);
            return true;
        }
        return false;
    }

    /**
     * Binds a cloud account through the cloud API. The first call for an approval or verification
     * event usually fails with a passcode or verification-code error; that failure starts polling,
     * and a later approval calls this again with the passcode now present on the event.
     */
    private void bindingQnapAccount(QCloudEvent qCloudEvent) {
        showLoadingDialog(qCloudEvent);

        QCloudApi qCloudApi = new QCloudApi(mContext);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.submit(() -> {
            QCloudBindResult result = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> {
                // The overload is chosen by whether the event already carries a passcode, which it
                // gets from the event polled in waitingBindingEvent.
                if (qCloudEvent.getPasscode().isEmpty()) {
                    return qCloudApi.bind(qCloudEvent.getRegion(), qCloudEvent.getUid(), qCloudEvent.getToken(), continuation);
                } else {
                    return qCloudApi.bind(qCloudEvent.getRegion(), qCloudEvent.getUid(), qCloudEvent.getToken(), qCloudEvent.getPasscode(), continuation);
                }
            });

            if (result != null) {
                // For a verification binding the code to show the user is fetched, RSA-decrypted
                // with the app's private key and kept only if it is exactly 6 characters;
                // otherwise an empty code is stored on the event for the dialog.
                if (QCloudResult.CODE_INVALID_VERIFICATION_CODE == result.getCode()) {
                    QCloudGetCodeResult verifyResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> {
                        return qCloudApi.getCode(qCloudEvent.getRegion(), qCloudEvent.getUid(), qCloudEvent.getToken(), continuation);
                    });
                    if (verifyResult != null && verifyResult.getCode() == 0 && verifyResult.getResult() != null) {
                        String verifyCode = verifyResult.getResult().getVerifyCode();
                        RsaHelper rsaHelper = new RsaHelper();
                        verifyCode = rsaHelper.decrypt(rsaHelper.getRsaPrivateKey(mContext), verifyCode);
                        verifyCode = verifyCode.length() == 6 ? verifyCode : "";
                        qCloudEvent.setVerifyCode(verifyCode);
                    }
                }
            }
            // Result handling runs on the main looper because it touches dialogs and may finish
            // the activity.
            handler.post(() -> {
                if (result == null) {
                    DebugLog.log("Bind unexpected error");
                    restartScanner();
                    return;
                }

                QCloudBindResult.Response response = result.getResult();
                int resultCode = result.getCode();
                QCloudEvent.VerifyType verifyType = qCloudEvent.getVerifyType();
                if (resultCode == 0 && response != null) {
                    DebugLog.log("Bind " + verifyType + " success");
                    onBindingSuccess(qCloudEvent, response.getRegId(), response.getRegKey());
                } else {
                    // A cancel set by the loading dialog's button turns any failure into a quiet
                    // restart, so no error dialog appears after the user has backed out.
                    if (mCancelController.isCancelled()) {
                        DebugLog.log("Binding approve cancelled");
                        restartScanner();
                    } else {
                        if (QCloudResult.CODE_EXCEPTION == resultCode) {
                            DebugLog.log("Bind " + verifyType + " failed:" + resultCode + ", msg:" + result.getMessage());
                            mQAuthDialog.showMessageDialog(mContext, 0, R.string.qid_signin_failed_server_error_message, R.string.ok, mOnRestartScanClicked);
                            return;
                        }
                        // These failure codes are expected first steps, not errors: approval waits
                        // for the approve event, and verification shows the code and waits for
                        // completion. Both poll through waitingBindingEvent.
                        if (QCloudEvent.VerifyType.Approval == qCloudEvent.getVerifyType()) {
                            if (QCloudResult.CODE_INVALID_PASSCODE == resultCode) {
                                waitingBindingEvent(qCloudEvent);
                                return;
                            }
                        } else if (QCloudEvent.VerifyType.Verification == qCloudEvent.getVerifyType()) {
                            if (QCloudResult.CODE_INVALID_VERIFICATION_CODE == resultCode) {
                                // The dialog's cancel button stops the poller, clears pending
                                // sessions and restarts scanning.
                                mQAuthDialog.showVerificationCodeDialog(mContext, qCloudEvent, qCloudEvent.getIssuer(), v -> {
                                    cancelWaitingFuture();
                                    mQAuthDialog.dismiss();
                                    mSessionAccountMap.clear();
                                    restartScanner();
                                });
                                waitingBindingEvent(qCloudEvent);
                                return;
                            }
                        }

                        DebugLog.log("Bind " + verifyType + " failed:" + resultCode + ", msg:" + result.getMessage());
                        mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, mOnRestartScanClicked);
                    }
                }
            });
        });
    }

    /**
     * Before connecting to the NAS during binding, decides whether an ID sign-in is offered first.
     * With no device name the user is told the NAS has no ID and the flow then connects anyway. If
     * stored cloud devices supply a matching ID, it connects directly; otherwise the user is
     * asked, and only the positive button starts sign-in.
     */
    private void checkQidLoggedIn(NasAccount nasAccount) {
        if (nasAccount.getOperationType() == NasAccount.OperationType.BINDING) {
            if (TextUtils.isEmpty(nasAccount.getDeviceName())) {
                mQAuthDialog.showMessageDialog(mContext, R.string.check_qid_nas_no_qid, R.string.check_qid_nas_no_qid_msg, R.string.ok, (dialog, which) -> searchAvailableConnection(nasAccount));
                return;
            }

            QBW_QidController qidController = new QBW_QidController(mContext);
            if (qidController.getCloudDeviceListCount() != 0) {
                qidController.updateSimilarCloudDeviceQidInfoToServer(nasAccount);
                if (!TextUtils.isEmpty(nasAccount.getQid())) {
                    searchAvailableConnection(nasAccount);
                    return;
                }
            }
            mQAuthDialog.showMessageDialog(mContext, R.string.check_qid_nas_has_qid_ask, R.string.check_qid_nas_has_qid_ask_msg, R.string.check_qid_nas_has_qid_ask_pos_btn, (v1, v2) -> {
                // Sign-in is started with ScanQRcodeActivity.REQUEST_CODE_QID_LOGIN, so the result
                // goes back to that activity rather than continuing here.
                QidLoginHelper.signInQID(getActivity(), nasAccount, nasAccount.getQid(), ScanQRcodeActivity.REQUEST_CODE_QID_LOGIN);
            }, R.string.check_qid_nas_has_qid_ask_neg_btn, (dialog, which) -> searchAvailableConnection(nasAccount));
            return;
        }
        searchAvailableConnection(nasAccount);
    }

    /**
     * Decrypts one export page and adds its entries to the accumulated list. The first 12 payload
     * characters are appended to the user's code to form the AES key, and the remainder is the
     * ciphertext. For example, code "1234" with payload "ABCDEFGHIJKLxyz" gives the key
     * "1234ABCDEFGHIJKL" and the ciphertext "xyz".
     */
    private boolean processMigrateExportQrCode(String qrCodeString, boolean userInput) {
        String[] arrayParseQrCode = qrCodeString.split("\\?");
        if (arrayParseQrCode.length > 1) {
            qrCodeString = arrayParseQrCode[1];
        }

        String newAesKey = mMigrationCode + qrCodeString.substring(0, 12);
        String iv = "0000000000000000";
        String encryptRawData = qrCodeString.substring(12);
        String enc = StandardCharsets.UTF_8.toString();
        String decodeString = QCL_AesEncryptionDecryption.selfDecode(newAesKey, iv, encryptRawData, enc);

        OTPTransferHelper transferHelper = new OTPTransferHelper();
        OTPTransferHelper.ExportQrCodeData qrCodeData = transferHelper.convertToExportQrCodeData(decodeString);
        DebugLog.log("migration transfer id:" + qrCodeData.transferId);
        DebugLog.log("migration crt page:" + qrCodeData.currentPage + ", total page:" + qrCodeData.totalPages + ", total items:" + qrCodeData.totalItems);

        // The transfer id is captured only from the page decoded right after code entry. Every
        // later page must carry the same id, which checkImportOtpError compares
        // case-insensitively.
        if (userInput && mMigrationTransferId.isEmpty()) {
            mMigrationTransferId = qrCodeData.transferId;
        }
        // A rejected page leaves the counters and the list unchanged, and the error dialog lets
        // the user rescan or finish.
        if (checkImportOtpError(qrCodeData)) return false;

        // The total is fixed by the first accepted page and not re-read from later pages.
        if (mTotalMigrationPage == 0) {
            mTotalMigrationPage = qrCodeData.totalPages;
        }
        mMigratedOtpEntryList.addAll(qrCodeData.otpEntryList);
        mMigratedPage++;
        // When the last page is in, each entry is returned as an otpauth URI string in
        // "import_list", with the count and the IMPORT action. This happens only when the OTP AES
        // key can be obtained or created. For example, with 3 pages this branch runs after the
        // third accepted page, when mMigratedPage reaches 3.
        if (mMigratedPage == mTotalMigrationPage) {
            if (OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(mContext) != null) {
                mTvMigrateResult.setVisibility(View.GONE);
                ArrayList<String> otpUriList = new ArrayList<>();
                for (OTPEntry otpEntry : mMigratedOtpEntryList) {
                    otpUriList.add(otpEntry.toUri().toString());
                }
                Intent intent = new Intent();
                intent.putExtra("action", OTPMigrateRecordEntry.Action.IMPORT);
                intent.putExtra("count", mMigratedOtpEntryList.size());
                intent.putExtra("import_list", otpUriList);
                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
            }
        } else {
            // mMigratedPage + 1 is the next page to scan, so after page 1 of 3 the label reads 2
            // of 3.
            mTvMigrateResult.setVisibility(View.VISIBLE);
            String migrateResult = getString(R.string.migrate_import_result, mMigratedPage + 1, mTotalMigrationPage);
            mTvMigrateResult.setText(migrateResult);
            showImportOtpSuccessDialog();
        }

        return true;
    }

    /**
     * Returns true, after showing a dialog, when a page must be rejected. A page that decodes with
     * zero items is reported as an incorrect migration code. Pages must arrive in order from the
     * same transfer: after 2 accepted pages only page 3 passes.
     */
    private boolean checkImportOtpError(OTPTransferHelper.ExportQrCodeData qrCodeData) {
        if (qrCodeData.pageItems == 0) {
            String title = mContext.getString(R.string.migrate_scan_error_incorrect_code);
            String msg = mContext.getString(R.string.migrate_scan_error_incorrect_code_msg);
            mQAuthDialog.showIconMessageDialog(mContext, title, msg, R.drawable.ic_sys_info_warning,
                    R.string.migrate_try_again, (dialog, which) -> restartScanner(),
                    R.string.cancel, (dialog, which) -> requireActivity().finish());
            return true;
        }

        if (qrCodeData.currentPage != mMigratedPage + 1 || !qrCodeData.transferId.equalsIgnoreCase(mMigrationTransferId)) {
            String title = mContext.getString(R.string.migrate_scan_error_incorrect_qrcode_code);
            String msg = mContext.getString(R.string.migrate_scan_error_incorrect_qrcode_code_msg);
            mQAuthDialog.showIconMessageDialog(mContext, title, msg, R.drawable.ic_sys_info_warning,
                    R.string.migrate_try_again, (dialog, which) -> restartScanner(),
                    R.string.cancel, (dialog, which) -> requireActivity().finish());
            return true;
        }

        // An entry count of -1 is treated as 0. The limit check uses the whole transfer's
        // totalItems on every page and allows the sum to equal the maximum; for example, with a
        // maximum of 30, 25 stored plus 5 passes and 25 plus 6 fails.
        int otpEntryCount = OTPDatabaseHelper.entryNum(mContext);
        otpEntryCount = otpEntryCount != -1 ? otpEntryCount : 0;
        if (otpEntryCount + qrCodeData.totalItems > DefineValue.MAX_OTP_ACCOUNT_NUM) {
            String msg = mContext.getString(R.string.account_limit_exceeded_msg, mContext.getString(R.string.main_tab_otp), DefineValue.MAX_OTP_ACCOUNT_NUM);
            mQAuthDialog.showMessageDialog(mContext, "", msg, R.string.ok, (dialog, which) -> requireActivity().finish());
            return true;
        }
        return false;
    }

    /**
     * The title shows pages done so far and the message shows the next page to scan. Cancel
     * finishes with RESULT_CANCELED, so the entries accumulated so far are discarded.
     */
    private void showImportOtpSuccessDialog() {
        String title = mContext.getString(R.string.migrate_scan_success, mMigratedPage, mTotalMigrationPage);
        String msg = mContext.getString(R.string.migrate_scan_success_msg, mMigratedPage + 1, mTotalMigrationPage);
        mQAuthDialog.showIconMessageDialog(mContext, title, msg, R.drawable.icon_sys_info_ok,
                R.string.migrate_continue_scan, (dialog, which) -> restartScanner(),
                R.string.cancel, (dialog, which) -> {
                    requireActivity().setResult(Activity.RESULT_CANCELED);
                    requireActivity().finish();
                });
    }

    /**
     * The camera starts only when no dialog is open and permission is held, so returning to the
     * screen with a pending dialog keeps scanning paused until that dialog restarts it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mQAuthDialog.isShowing()
                && hasCameraPermission(getActivity())) {
            mTvNoCameraPermission.setVisibility(View.GONE);
            createCameraXSource();
            startCameraXSource();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseCameraXSource();
    }

    /**
     * Releasing in onDestroy pairs with the one-time creation in createCameraXSource.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraXSource != null) {
            mCameraXSource.release();
        }
    }

    /**
     * Any non-null data from manual entry is passed to this activity's caller as RESULT_OK,
     * whatever resultCode the manual activity returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() != null && requestCode == BaseTabFragment.REQUEST_CODE_MANUAL_ADD && data != null) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Does not reset the cancel controller. Each flow resets it when it starts, so a cancel set by
     * mOnRestartScanClicked stays visible to work still in flight.
     */
    public void restartScanner() {
        mQAuthDialog.dismiss();
        startCameraXSource();
    }

    /**
     * Returns the raw scanned text. Exceptions while finishing are ignored.
     */
    private void finishActivity(String qrCodeString) {
        try {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra(RESULT_DATA_QRCODE_CONTENT, qrCodeString);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                pauseCameraXSource();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Used for NasAccount and QCloudEvent results. The extra name tells the caller whether it was
     * an accepted login, a binding, an update or a denial.
     */
    private void finishActivity(Parcelable data, String extraName) {
        try {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra(extraName, data);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Connects to the scanned NAS before binding or login. The cancel controller is reset and
     * shared with PingIpHandler, so the loading dialog's cancel button both stops the ping and
     * marks any later API calls as cancelled. The outcome arrives in
     * PingIpStatusListener.onPingFinished.
     */
    public void searchAvailableConnection(NasAccount nasAccount) {
        mCancelController.reset();
        QNAPAuthenticatorAPI authenticatorAPI = new QNAPAuthenticatorAPI(mContext);
        PingIpHandler pingIpHandler = new PingIpHandler.Builder(mContext, mQAuthDialog)
                .setQBW_AuthenticationAPI(authenticatorAPI)
                .setLaunchBehavior(1)
                .setSupportRedirect(true)
                .setCancelController(mCancelController)
                .create();

        String connectingString = CommonResource.genConnectingString(mContext, nasAccount.getName());
        mQAuthDialog.showLoadingDialog(mContext, connectingString, (v1, v2) -> {
            mCancelController.setCancel();
            pingIpHandler.cancel();
            restartScanner();
        });

        pingIpHandler.ping(new PingIpStatusListener(nasAccount, pingIpHandler), nasAccount, new QCL_IPInfoItem());
    }

    /**
     * Accepts a pending NAS login. Off the main thread, the scanned account is matched to a stored
     * one by cuid, MAC0 and lowercase user name. The stored account takes the scanned data while
     * keeping its own SSL setting, refreshes its session, and then accepts the login.
     */
    private void tryAcceptQrcodeLogin(NasAccount nasAccount) {
        showLoadingDialog(nasAccount);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            NasAccountController nasAccountController = new NasAccountController(mContext);
            NasAccount matchedNasAccount = nasAccountController.getMatchingNasAccount(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName());
            boolean isSuccess = false;
            if (matchedNasAccount != null) {
                nasAccount.setSSL(matchedNasAccount.getSSL());
                matchedNasAccount.update(nasAccount);
                QNAPAuthenticatorAPI authenticatorAPI = new QNAPAuthenticatorAPI(mContext);
                mCancelController.reset();

                isSuccess = authenticatorAPI.forceRefreshSession(matchedNasAccount, mCancelController);
                if (isSuccess) {
                    // Switches the loading text to the stored account's display name once its
                    // session is ready.
                    handler.post(() -> showLoadingDialog(matchedNasAccount));
                    QAuthLoginResult loginResult = authenticatorAPI.acceptLogin(matchedNasAccount, mCancelController);
                    // Success requires all three: authentication passed, permission not denied,
                    // and error code 0.
                    if (!loginResult.isAuthPass || loginResult.isPermissionDeny || loginResult.errorCode != 0) {
                        isSuccess = false;
                        DebugLog.log("Login denied. isAuthPass:" + loginResult.isAuthPass + ", isDeny:" + loginResult.isPermissionDeny + ", error:" + loginResult.errorCode);
                    } else {
                        DebugLog.log("Login Accepted");
                        nasAccountController.updateServer(matchedNasAccount.getUniqueID(), matchedNasAccount);
                        // The session id is recorded in
                        // CommonResource.finishedApproveRequestSessionIdList once the login is
                        // accepted.
                        CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
                    }
                } else {
                    DebugLog.log("Login denied. Acquire session failed.");
                }
            }

            boolean finalSuccess = isSuccess;
            handler.post(() -> {
                // On a connection failure, the error code from the cancel controller's command
                // result controller is saved on the stored account.
                if (matchedNasAccount == null) {
                    mQAuthDialog.showMessageDialog(mContext, R.string.qr_code_no_account_matched, R.string.qr_code_no_account_matched_msg, R.string.ok, mOnRestartScanClicked);
                    return;
                } else if (finalSuccess) {
                    mQAuthDialog.dismiss();
                    finishActivity(matchedNasAccount, RESULT_DATA_ACCOUNT_LOGIN_ACCEPTED);
                    return;
                } else if (mCancelController.isCancelled()) {
                    DebugLog.log("Accept QR code login cancelled");
                    restartScanner();
                } else {
                    mQAuthDialog.showConnectionFailedDialog(mContext, mOnRestartScanClicked);
                    matchedNasAccount.setLoginErrorCode(mCancelController.getCommandResultController().getErrorCode());
                    nasAccountController.updateServer(matchedNasAccount.getUniqueID(), matchedNasAccount);
                }
            });
        });
    }

    /**
     * Accepts a pending cloud login through a blocking call to the suspend qrcodeAuth. A null
     * result is treated as CODE_EXCEPTION with an empty message, so it shows the server-error
     * dialog unless the user cancelled.
     */
    private void tryAcceptQrcodeLogin(QCloudEvent qCloudEvent) {
        showLoadingDialog(qCloudEvent);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            mCancelController.reset();
            QCloudAuthHelper qCloudAuthHelper = new QCloudAuthHelper();
            QCloudVerifyResult qCloudVerifyResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> qCloudAuthHelper.qrcodeAuth(qCloudEvent, continuation));
            handler.post(() -> {
                int resultCode = qCloudVerifyResult == null ? QCloudResult.CODE_EXCEPTION : qCloudVerifyResult.getCode();
                String resultMsg = qCloudVerifyResult == null ? "" : qCloudVerifyResult.getMessage();

                if (QCloudResult.CODE_NO_APP_MATCH_ACCOUNT == resultCode) {
                    mQAuthDialog.showMessageDialog(mContext, R.string.qr_code_no_account_matched, R.string.qr_code_no_qnap_account_matched_msg, R.string.ok, mOnRestartScanClicked);
                } else if (resultCode == 0) {
                    // The login request UUID is recorded so the same request is marked as
                    // finished.
                    CommonResource.finishedApproveRequestSessionIdList.add(qCloudEvent.getLoginRequestUUID());
                    mQAuthDialog.dismiss();
                    finishActivity(qCloudEvent, RESULT_DATA_ACCOUNT_LOGIN_ACCEPTED);
                } else {
                    if (mCancelController.isCancelled()) {
                        DebugLog.log("Accept QR code login cancelled");
                        restartScanner();
                    } else if (QCloudResult.CODE_EXCEPTION == resultCode) {
                        mQAuthDialog.showMessageDialog(mContext, 0, R.string.qid_signin_failed_server_error_message, R.string.ok, mOnRestartScanClicked);
                        DebugLog.log("Accept QR code login failed:" + resultCode + ", msg:" + resultMsg);
                    } else {
                        mQAuthDialog.showInvalidRequestDialog(mContext, mOnRestartScanClicked);
                        DebugLog.log("Accept QR code login invalid:" + resultCode + ", msg:" + resultMsg);
                    }
                }
            });
        });
    }

    /**
     * Asking to show a guide that is already visible only shakes it and leaves the preference
     * unchanged. Any real change is saved, so closing the guide hides it on later launches and
     * opening it from help shows it again. beginDelayedTransition animates the change.
     */
    private void setGuideDialogVisibility(boolean visible) {
        if (mGuideDialog != null) {
            TransitionManager.beginDelayedTransition(mRootView);
            if (mGuideDialog.getVisibility() == View.VISIBLE && visible) {
                Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.shake);
                mGuideDialog.startAnimation(myAnim);
            } else {
                mGuideDialog.setVisibility(visible ? View.VISIBLE : View.GONE);
                mPrefEditor.putBoolean("show_qrcode_guide", visible);
                mPrefEditor.apply();
            }
        }
    }

    /**
     * Polls the NAS for the push that continues a binding, in case the push does not arrive
     * through onNotificationReceived. The account is registered by session id first so either path
     * can complete it.
     */
    private void waitingBindingPushNotification(NasAccount nasAccount) {
        mSessionAccountMap.put(nasAccount.getSessionId(), nasAccount);
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        // shutdown is called right after scheduling. This policy keeps the periodic task running
        // after shutdown, and the worker thread ends once the future is cancelled.
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
        Handler handler = new Handler(Looper.getMainLooper());

        AtomicInteger attemptCount = new AtomicInteger(0);
        // First poll after 7 seconds, then every second at a fixed rate, for at most 5 polls
        // (about 7 to 11 seconds). The sixth run, or any run after a cancel, only cancels the
        // future.
        mWaitingFuture = scheduler.scheduleAtFixedRate(() -> {
            if (attemptCount.incrementAndGet() <= 5 && !mCancelController.isCancelled()) {
                QNAPAuthenticatorAPI authenticatorAPI = new QNAPAuthenticatorAPI(mContext);
                QAuthPushNotification pnData = authenticatorAPI.getPushNotification(nasAccount, mCancelController);
                // Only a push matching this account's cuid, user name (ignoring case), session and
                // auth type is accepted, and only after server info for that session has been
                // stored by the ping step.
                if (pnData.errorCode == 0
                        && pnData.cuid.equals(nasAccount.getCuid())
                        && pnData.userName.equalsIgnoreCase(nasAccount.getLowerCaseUserName())
                        && pnData.sessionId.equals(nasAccount.getSessionId())
                        && (pnData.authType == nasAccount.getAuthType())
                        && mSessionServerInfoMap.containsKey(nasAccount.getSessionId())) {
                    // Checked again after the network call because onNotificationReceived may
                    // already have cancelled this future and handled the same request.
                    if (mWaitingFuture == null || mCancelController.isCancelled()) {
                        cancelWaitingFuture();
                        return;
                    }
                    LoginRequestDetail loginRequestDetail = new LoginRequestDetail(pnData);
                    nasAccount.update(pnData);
                    handler.post(() -> {
                        cancelWaitingFuture();
                        switch (nasAccount.getAuthType()) {
                            case 8:
                                showAndWaitVerificationCodeBinding(nasAccount, loginRequestDetail);
                                break;
                            case 4:
                            case 32:
                                showApproveBinding(nasAccount, loginRequestDetail);
                                break;
                            default:
                                break;
                        }
                    });
                }
            } else {
                cancelWaitingFuture();
            }
        }, 7, 1, TimeUnit.SECONDS);
        scheduler.shutdown();
    }

    /**
     * Polls the cloud event for a binding every 3 seconds after each poll finishes, starting at
     * once, for up to 60 polls (about 3 minutes plus call time). Only events with the same uid and
     * token count. An approval with a passcode opens the approve dialog; a registration id means
     * the binding finished elsewhere. Anything else keeps polling.
     */
    private void waitingBindingEvent(QCloudEvent bindQrCode) {
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicInteger attemptCount = new AtomicInteger(0);
        mWaitingFuture = scheduler.scheduleWithFixedDelay(() -> {
            if (attemptCount.incrementAndGet() <= 60 && !mCancelController.isCancelled()) {
                QCloudApi qCloudApi = new QCloudApi(mContext);
                QCloudEventResult eventResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> qCloudApi.event(bindQrCode.getRegion(), bindQrCode.getUid(), bindQrCode.getToken(), continuation));
                if (eventResult != null && eventResult.getCode() == 0) {
                    QCloudEvent qCloudEvent = eventResult.getResult();
                    if (qCloudEvent.getUid().equals(bindQrCode.getUid()) && qCloudEvent.getToken().equals(bindQrCode.getToken())) {
                        if (mWaitingFuture == null || mCancelController.isCancelled()) {
                            cancelWaitingFuture();
                            return;
                        }

                        if (qCloudEvent.getVerifyType() == QCloudEvent.VerifyType.Approval && !TextUtils.isEmpty(qCloudEvent.getPasscode())) {
                            handler.post(() -> {
                                cancelWaitingFuture();
                                showApproveBinding(qCloudEvent);
                            });
                        } else if (!TextUtils.isEmpty(qCloudEvent.getRegId())) {
                            handler.post(() -> {
                                cancelWaitingFuture();
                                onBindingSuccess(qCloudEvent, qCloudEvent.getRegId(), qCloudEvent.getRegKey());
                            });
                        }
                    }
                }
            } else {
                cancelWaitingFuture();
            }
        }, 0, 3, TimeUnit.SECONDS);
        scheduler.shutdown();
    }

    /**
     * cancel(true) interrupts a poll that is running, and setting the field to null is the signal
     * that pollers check before acting on a result.
     */
    private void cancelWaitingFuture() {
        if (mWaitingFuture != null) {
            mWaitingFuture.cancel(true);
            mWaitingFuture = null;
        }
    }

    /**
     * The loading dialog's button is mOnRestartScanClicked, so closing it sets the cancel
     * controller, and background work still running then takes its cancelled path.
     */
    private void showLoadingDialog(NasAccount nasAccount) {
        String displayConnect = CommonResource.getDisplayConnect(mContext, nasAccount);
        String connectingString = CommonResource.genConnectingString(mContext, displayConnect);
        mQAuthDialog.showLoadingDialog(mContext, connectingString, mOnRestartScanClicked);
    }

    private void showLoadingDialog(QCloudEvent qCloudEvent) {
        String connectingString = CommonResource.genConnectingString(mContext, qCloudEvent.getQid());
        mQAuthDialog.showLoadingDialog(mContext, connectingString, mOnRestartScanClicked);
    }

    /**
     * Shows the approve dialog for a NAS binding. The session id is marked finished before the
     * dialog opens. Approve binds with the request's verify code on a background thread and
     * refreshes NAS info on success, where a failed refresh is only logged.
     */
    private void showApproveBinding(NasAccount nasAccount, LoginRequestDetail loginRequestDetail) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
        mQAuthDialog.showApproveDialog(mContext, nasAccount, loginRequestDetail, v -> {
            mQAuthDialog.dismiss();
            showLoadingDialog(nasAccount);
            executor.execute(() -> {
                QNAPAuthenticatorAPI authenticatorAPI = new QNAPAuthenticatorAPI(mContext);
                QAuthBindingResult bindingResult = authenticatorAPI.binding(nasAccount, loginRequestDetail.verifyCode, mCancelController);
                if ((bindingResult.isBinded == 1) && bindingResult.errorCode == 0) {
                    boolean updateOK = authenticatorAPI.updateNasInfo(nasAccount, mCancelController);
                    if (!updateOK) {
                        DebugLog.log("updateNasInfo failed");
                    }
                }
                handler.post(() -> {
                    if ((bindingResult.isBinded == 1) && bindingResult.errorCode == 0) {
                        DebugLog.log("Binding approve success");
                        onBindingSuccess(nasAccount, bindingResult.qtoken);
                    } else {
                        if (mCancelController.isCancelled()) {
                            DebugLog.log("Binding approve cancelled");
                            restartScanner();
                        } else {
                            DebugLog.log("Binding approve failed:" + bindingResult.errorCode);
                            mQAuthDialog.showConnectionFailedDialog(mContext, mOnRestartScanClicked);
                        }
                    }
                });
            });
        }, v -> {
            // Deny first finishes the activity with the account as denied, then asks the NAS to
            // cancel the binding in the background and tidies the dialog and pending sessions.
            onBindingDeny(nasAccount);
            QNAPAuthenticatorAPI authenticatorAPI = new QNAPAuthenticatorAPI(mContext);
            executor.execute(() -> authenticatorAPI.cancelBinding(nasAccount, mCancelController));
            mQAuthDialog.dismiss();
            mSessionAccountMap.clear();
            restartScanner();
        });
    }

    /**
     * Approving calls bindingQnapAccount again, this time with the event's passcode, so the bind
     * call succeeds instead of reporting a missing passcode. Denying finishes with the event as
     * denied.
     */
    private void showApproveBinding(QCloudEvent qCloudEvent) {
        CommonResource.finishedApproveRequestSessionIdList.add(qCloudEvent.getLoginRequestUUID());
        mQAuthDialog.showApproveDialog(mContext, qCloudEvent, qCloudEvent.getIssuer(), v -> {
            mQAuthDialog.dismiss();
            showLoadingDialog(qCloudEvent);
            bindingQnapAccount(qCloudEvent);
        }, v -> onBindingDeny(qCloudEvent));
    }

    /**
     * Shows the verification code and polls the NAS until the binding completes. Any earlier
     * poller, such as the push wait, is cancelled first so only this one is tracked in
     * mWaitingFuture.
     */
    private void showAndWaitVerificationCodeBinding(NasAccount nasAccount, LoginRequestDetail loginRequestDetail) {
        cancelWaitingFuture();
        mSessionAccountMap.put(nasAccount.getSessionId(), nasAccount);
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
        Handler handler = new Handler(Looper.getMainLooper());

        mQAuthDialog.showVerificationCodeDialog(mContext, nasAccount, loginRequestDetail, v -> {
            cancelWaitingFuture();
            mQAuthDialog.dismiss();
            mSessionAccountMap.clear();
            restartScanner();
        });

        // The time budget in seconds comes from the request's remaining time, or 180 when it
        // reports -1.
        int maxAttemptTime = loginRequestDetail.remain == -1 ? 180 : loginRequestDetail.remain;
        AtomicInteger attemptCount = new AtomicInteger(0);
        mWaitingFuture = scheduler.scheduleWithFixedDelay(() -> {
            if (mCancelController.isCancelled()) {
                cancelWaitingFuture();
                handler.post(this::restartScanner);
                return;
            }

            // attemptCount grows by 3 per run, matching the 3-second delay, so it counts elapsed
            // seconds. getAndAdd compares the value before adding. For example, with remain 9,
            // polls run at 0, 3 and 6, and the run at 9 times out; with 180 there are 60 polls. A
            // timeout cancels the poller and logs.
            if (attemptCount.getAndAdd(3) >= maxAttemptTime) {
                cancelWaitingFuture();
                DebugLog.log("Binding verification code timeout");
            } else {
                QNAPAuthenticatorAPI authenticatorAPI = new QNAPAuthenticatorAPI(mContext);
                QAuthBindingResult bindingResult = authenticatorAPI.pollingBindingVerifyCodeStatus(nasAccount, mCancelController);
                if ((bindingResult.isBinded == 1) && bindingResult.errorCode == 0) {
                    boolean updateOK = authenticatorAPI.updateNasInfo(nasAccount, mCancelController);
                    if (!updateOK) {
                        DebugLog.log("updateNasInfo failed");
                    }
                    DebugLog.log("Binding Verification Code success");
                    cancelWaitingFuture();
                    // The future is cancelled before posting success so no further poll can report
                    // the same binding again.
                    handler.post(() -> onBindingSuccess(nasAccount, bindingResult.qtoken));
                } else if (mCancelController.isCancelled()) {
                    DebugLog.log("Binding Verification Code cancelled");
                    handler.post(this::restartScanner);
                }
            }
        }, 0, 3, TimeUnit.SECONDS);
        scheduler.shutdown();
    }

    /**
     * Saves a bound cloud account off the main thread. An account found by uid is updated;
     * otherwise a new one is built from the event with the current date. The dialog's button then
     * returns the event with the bound or updated key.
     */
    private void onBindingSuccess(QCloudEvent qCloudEvent, String regId, String regKey) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            QCloudAccountDao qCloudAccountDao = QAuthRoomDb.Companion.invoke(mContext).qCloudAccounts();
            QCloudAccount qCloudAccount = qCloudAccountDao.getAccount(qCloudEvent.getUid());
            boolean isNewAccount = qCloudAccount == null;
            String messageBody;
            String intentExtra;
            if (isNewAccount) {
                qCloudAccount = new QCloudAccount(qCloudEvent.getUid(), qCloudEvent.getQid(), qCloudEvent.getIssuer(), regId, regKey, qCloudEvent.getSite(), qCloudEvent.getCreateAt(), new Date());
                messageBody = "New QCloudAccount created: " + qCloudEvent.getUid() + ", Qid:" + qCloudEvent.getQid() + ", Issuer: " + qCloudEvent.getIssuer();
                intentExtra = RESULT_DATA_ACCOUNT_BOUND;
            } else {
                qCloudAccount.update(qCloudEvent, regId, regKey);
                messageBody = "QCloudAccount updated:" + qCloudEvent.getUid() + ", Qid:" + qCloudEvent.getQid() + ", Issuer: " + qCloudEvent.getIssuer();
                intentExtra = RESULT_DATA_ACCOUNT_UPDATED;
            }
            qCloudAccountDao.saveAccount(qCloudAccount);
            Level0Logger.log(messageBody, Level0Logger.LogFormatStyle.TIME_AND_CLASS_NAME);
            DebugLog.log(messageBody);

            handler.post(() -> {
                mQAuthDialog.showAccountBindedDialog(mContext, qCloudEvent, getFragmentManager(), isNewAccount, v -> finishActivity(qCloudEvent, intentExtra));
            });
        });
    }

    /**
     * Stores a bound NAS account on the calling thread and then shows the bound dialog. A match by
     * cuid, MAC0 and lowercase user name means a rebinding, so the stored unique id and account
     * name are adopted and the existing record is overwritten rather than duplicated.
     */
    private void onBindingSuccess(NasAccount nasAccount, String qtoken) {
        nasAccount.setQtoken(qtoken);
        nasAccount.setLoginErrorCode(0);
        String messageBody;
        String intentExtra;
        boolean isNewAccount;

        NasAccountController nasAccountController = new NasAccountController(mContext);
        NasAccount matchedNasAccount = nasAccountController.getMatchingNasAccount(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName());
        if (matchedNasAccount == null) {
            nasAccountController.newServer(nasAccount, nasAccount.getUniqueID(), QCL_ServerListDatabaseManager.class);
            messageBody = "New NasAccount created: " + nasAccount.getUniqueID() + ", AccountLabel:" + nasAccount.getAccountLabel() + ", AccountName:" + nasAccount.getAccountName();
            intentExtra = RESULT_DATA_ACCOUNT_BOUND;
            isNewAccount = true;
        } else {
            nasAccount.setUniqueID(matchedNasAccount.getUniqueID());
            nasAccount.setAccountName(matchedNasAccount.getAccountName());
            nasAccountController.updateServer(nasAccount.getUniqueID(), nasAccount);
            messageBody = "NasAccount updated: " + nasAccount.getUniqueID() + ", AccountLabel:" + nasAccount.getAccountLabel() + ", AccountName:" + nasAccount.getAccountName();
            intentExtra = RESULT_DATA_ACCOUNT_UPDATED;
            isNewAccount = false;
        }
        Level0Logger.log(messageBody, Level0Logger.LogFormatStyle.TIME_AND_CLASS_NAME);
        DebugLog.log(messageBody);

        mQAuthDialog.showAccountBindedDialog(mContext, nasAccount, getFragmentManager(), isNewAccount, v -> finishActivity(nasAccount, intentExtra));
    }

    /**
     * Finishes with the account or event under the denied key after closing the dialog and
     * clearing pending sessions.
     */
    private void onBindingDeny(Parcelable data) {
        mQAuthDialog.dismiss();
        mSessionAccountMap.clear();
        finishActivity(data, RESULT_DATA_ACCOUNT_DENIED);
    }

    /**
     * Used as the button of most error and loading dialogs. Setting the cancel controller before
     * restarting makes in-flight background work and pollers take their cancelled paths instead of
     * showing further dialogs.
     */
    private final DialogInterface.OnClickListener mOnRestartScanClicked = (dialog, which) -> {
        mCancelController.setCancel();
        restartScanner();
    };

    /**
     * The activity holds a single QBU_DynamicPermission, so this replaces any instance installed
     * by checkNotificationPermission. Its callbacks start the camera or show the no-permission
     * text, and UI changes are posted with runOnUiThread.
     */
    private void checkCameraPermission() {
        if (getActivity() == null || !(getActivity() instanceof QBU_Toolbar)) {
            return;
        }
        try {
            QBU_Toolbar activity = (QBU_Toolbar) getActivity();
            activity.setQbuDynamicPermission(new QBU_DynamicPermission(getActivity(), new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    createCameraXSource();
                    startCameraXSource();
                    activity.runOnUiThread(() -> mTvNoCameraPermission.setVisibility(View.GONE));
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                    activity.runOnUiThread(() -> {
                        mTvNoCameraPermission.setVisibility(View.VISIBLE);
                        Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                    });
                }
            }));
            // One permission id in QBU_DynamicPermission's own numbering, the same one
            // hasCameraPermission checks.
            ArrayList<Integer> permissionRequestList = new ArrayList<>(Arrays.asList(131));
            String title = getString(R.string.need_permission_title);
            String message = getString(R.string.qr_code_no_camera_permission_msg);
            activity.getQbuDynamicPermission().checkPermission(permissionRequestList, null, title, message, title, message, getString(R.string.settings), null, getString(R.string.cancel), null);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Non-QBU_Toolbar hosts always report false, so the camera never starts. A
     * QBU_DynamicPermission with a null callback is installed when the activity has none, so the
     * check can still run.
     */
    private boolean hasCameraPermission(final Activity activity) {
        if (!(activity instanceof QBU_Toolbar)) {
            return false;
        }

        QBU_Toolbar toolbar = (QBU_Toolbar) activity;
        if (toolbar.getQbuDynamicPermission() == null) {
            toolbar.setQbuDynamicPermission(new QBU_DynamicPermission(activity, null));
        }
        return toolbar.getQbuDynamicPermission().hasPermission(activity, 131);
    }

    /**
     * Receives the result of PingIpHandler.ping and carries the account and handler for that one
     * attempt.
     */
    private class PingIpStatusListener extends PingIpHandler.PingIpStatusListener {
        private final NasAccount mNasAccount;
        private final PingIpHandler mPingIpHandler;

        public PingIpStatusListener(NasAccount nasAccount, PingIpHandler pingIpHandler) {
            mNasAccount = nasAccount;
            mPingIpHandler = pingIpHandler;
        }

        @Override
        protected void onPingFinished(int launchBehavior, QCL_Session session, QBW_CommandResultController commandResultController) {
            // Launch behaviour 51 shows the connection-failed dialog, and nothing further is done.
            if (launchBehavior == 51) {
                mQAuthDialog.showConnectionFailedDialog(mContext, mOnRestartScanClicked);
                return;
            }
            mPingIpHandler.removeLoadingDialogHandlerMsg();
            // Binding continues only with a non-empty session id. Otherwise launch behaviours 60
            // and 61 start an ID sign-in (without or with the account's ID), and any other value
            // just restarts the scanner.
            if ((mNasAccount.getOperationType() == NasAccount.OperationType.BINDING) && (!session.getSid().isEmpty())) {
                mNasAccount.setMyQNAPcloudLinkVersion(session.getMyQNAPcloudLinkVersion());
                mNasAccount.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> showLoadingDialog(mNasAccount));

                executor.execute(() -> {
                    QNAPAuthenticatorAPI authenticatorAPI = new QNAPAuthenticatorAPI(mContext);
                    QAuthServerInfo serverInfo = authenticatorAPI.getServerInfo(mNasAccount, mCancelController);
                    if (serverInfo.errorCode == 0) {
                        mNasAccount.setupSystemInfo(serverInfo);
                    }
                    // The server info is stored even when its error code is non-zero, because
                    // waitingBindingPushNotification only checks that the session key exists.
                    mSessionServerInfoMap.put(mNasAccount.getSessionId(), serverInfo);

                    QAuthBindingResult bindingResult;
                    // Auth types 2 and 16 bind directly and get a qtoken. Type 8 registers for a
                    // push and records the account for onNotificationReceived. Types 4 and 32
                    // register for a push. Any other type returns without updating the UI, so the
                    // loading dialog stays open until the user cancels it.
                    switch (mNasAccount.getAuthType()) {
                        case 2:
                        case 16:
                            bindingResult = authenticatorAPI.binding(mNasAccount, mCancelController);
                            if (bindingResult.errorCode == 0) {
                                mNasAccount.setQtoken(bindingResult.qtoken);
                                boolean updateOK = authenticatorAPI.updateNasInfo(mNasAccount, mCancelController);
                                if (!updateOK) {
                                    DebugLog.log("updateNasInfo failed");
                                }
                            }
                            break;
                        case 8:
                            bindingResult = authenticatorAPI.register(mNasAccount, mCancelController);
                            if (bindingResult.errorCode == 0) {
                                mSessionAccountMap.put(mNasAccount.getSessionId(), mNasAccount);
                                DebugLog.log("register VerifyCode Push notification success");
                            }
                            break;
                        case 4:
                        case 32:
                            bindingResult = authenticatorAPI.register(mNasAccount, mCancelController);
                            if (bindingResult.errorCode == 0) {
                                DebugLog.log("register Approve Push notification success");
                            }
                            break;
                        default:
                            return;
                    }

                    QAuthBindingResult finalBindingResult = bindingResult;
                    handler.post(() -> {
                        // isBinded 2 means a push or approval is pending, so the NAS is polled; a
                        // non-empty qtoken means binding finished. An error of -1 together with
                        // HTTP status 200 is reported as an invalid request, and any other failure
                        // as a connection failure.
                        if (finalBindingResult.isBinded == 2) {
                            showLoadingDialog(mNasAccount);
                            waitingBindingPushNotification(mNasAccount);
                        } else if (!finalBindingResult.qtoken.isEmpty()) {
                            onBindingSuccess(mNasAccount, finalBindingResult.qtoken);
                        } else {
                            if (mCancelController.isCancelled()) {
                                DebugLog.log("Binding cancelled");
                            } else if (finalBindingResult.errorCode == -1 && finalBindingResult.status == 200) {
                                DebugLog.log("Binding failed");
                                mQAuthDialog.showInvalidRequestDialog(mContext, mOnRestartScanClicked);
                            } else {
                                DebugLog.log("Connection failed");
                                mQAuthDialog.showConnectionFailedDialog(mContext, mOnRestartScanClicked);
                            }
                        }
                    });
                });
            } else {
                if (launchBehavior == 60) {
                    QidLoginHelper.signInQID(getActivity(), mNasAccount, "", ScanQRcodeActivity.REQUEST_CODE_QID_LOGIN);
                } else if (launchBehavior == 61) {
                    QidLoginHelper.signInQID(getActivity(), mNasAccount, mNasAccount.getQid(), ScanQRcodeActivity.REQUEST_CODE_QID_LOGIN);
                } else {
                    restartScanner();
                }
            }
        }

        /**
         * Marks the shared controller cancelled so background work stops, then resumes scanning.
         */
        @Override
        protected void onCanceled(QtsHttpCancelController cancelController) {
            cancelController.setCancel();
            restartScanner();
        }
    }

    /**
     * Callback that continues a scan flow once the notification-permission question has been
     * settled.
     */
    interface CheckPermissionListener {
        void onFinished();
    }

    /**
     * Holds one pending listener, set before the settings page opens. onActivityResult runs it
     * once and clears it, so a repeated call without a new listener only logs. The granted flag is
     * not consulted.
     */
    private static class RequirePermissionCallback implements ActivityResultCallback<Boolean> {
        private CheckPermissionListener checkPermissionListener = null;

        @Override
        public void onActivityResult(Boolean isGranted) {
            if (checkPermissionListener == null) {
                DebugLog.log("checkPermissionCallback must not be null");
                return;
            }
            checkPermissionListener.onFinished();
            checkPermissionListener = null;
        }

        public void setCheckPermissionListener(CheckPermissionListener listener) {
            checkPermissionListener = listener;
        }
    }
}
