/*
 * Lets the user sign in to a NAS account by hand and then binds this device to that account for
 * approve-login. init builds the account from the "server" argument, and the Finish button checks
 * notification permission before doLogin sends the entered credentials through PingIpHandler. A
 * login with a non-empty session id goes on to enableApproveLogin. That method reads the NAS login
 * setting on a background thread, turns on approve-login for two-step verification or
 * passwordless, and binds the device. It then saves the account as new or over a matching stored
 * one and ends the activity with RESULT_OK. The steps share one QAuthDialog and one
 * QtsHttpCancelController, which doLogin resets before each attempt.
 */
package com.zendavel.qnapauthenticator.manualadd;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthBindingResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginSetting;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.PingIpHandler;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.Level0Logger;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ManualNasAccountFragment extends QBU_BaseFragment implements View.OnClickListener {
    /**
     * Created in init from the fragment context when still null; doLogin and loginFinished return
     * early while it is null.
     */
    QNAPAuthenticatorAPI mApi = null;
    private Context mContext = null;
    /**
     * Account being signed in; filled from the "server" argument in init, given the typed
     * credentials in doLogin and updated from the session and the NAS before it is stored.
     */
    private NasAccount mNasAccount = null;
    private EditText mUserNameEditText = null;
    private EditText mPasswordEditText = null;
    private AppCompatButton mNextBtn = null;
    private ImageView mShowPasswordImg = null;
    /**
     * Tracks whether the password field currently shows plain text; it starts false to match the
     * masked input type set in initUI.
     */
    private boolean mIsShowingPassword = false;
    /**
     * One dialog helper serves the loading, message and account-bound dialogs, so a new dialog can
     * take over from the loading one opened earlier in the flow.
     */
    private QAuthDialog mQAuthDialog = new QAuthDialog();
    /**
     * Passed to PingIpHandler and to every mApi call. The cancel button of each loading dialog
     * marks it cancelled, and doLogin resets it so a cancel from an earlier attempt does not carry
     * over.
     */
    private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    /**
     * When set, onStart shows the connecting dialog once and clears it; the background task in
     * enableApproveLogin also clears it once its calls are done.
     */
    private boolean isEnablingApprove = false;
    /**
     * Attached to both the username and the password field, so any edit in either re-checks
     * whether Next may be pressed.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextBtnStatus();
        }
    };

    @Override
    protected boolean init(ViewGroup convertView) {
        // This context is kept and used by every later callback, including the work posted back
        // from the background thread in enableApproveLogin.
        mContext = getContext();
        if (mApi == null) {
            mApi = new QNAPAuthenticatorAPI(mContext);
        }
        Bundle bundle = getArguments();
        // A later init keeps the account built here instead of building another with a new random
        // ID. The arguments are kept, so a fragment recreated from saved state builds it again.
        if (mNasAccount == null && bundle.containsKey("server")) {
            QCL_Server qclServer = bundle.getParcelable("server");
            mNasAccount = new NasAccount(qclServer);
            mNasAccount.setOperationType(NasAccount.OperationType.AUTH);
            mNasAccount.setUniqueID(UUID.randomUUID().toString());
        }
        // Runs after the account is built so the views can show its device name, its icons and any
        // preset username.
        initUI(convertView);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isEnablingApprove) {
            String displayConnect = CommonResource.getDisplayConnect(mContext, mNasAccount);
            String loadingText = CommonResource.genConnectingString(mContext, displayConnect);
            // Cancelling this dialog only marks the shared controller; the dialog text names the
            // connection taken from the account.
            mQAuthDialog.showLoadingDialog(mContext, loadingText, (dialog, which) -> mCancelController.setCancel());
            isEnablingApprove = false;
        }
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_manual_sign_in_nas_account;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.manually_sign_in_nas_account);
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig){}

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // On Android 13 and later a granted POST_NOTIFICATIONS permission logs in at once. If a
        // rationale is due, a dialog is shown; otherwise the permission is requested, and the
        // launcher callback logs in whatever the answer. Older versions ask the helper whether
        // notifications are enabled and show the same dialog when they are not.
        if (R.id.btn_finish == v.getId()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    doLogin();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // Close still logs in, while Settings only opens the notification settings
                    // page; login after that goes through onNotificationSettingFinished.
                    mQAuthDialog.showMessageDialog(mContext,
                            -1,
                            R.string.qr_code_no_push_notification_permission_msg,
                            R.string.settings,
                            (dialog, which) -> QCL_NotificationHelper.gotoNotificationSettingPage(getActivity() == null ? mContext : getActivity()),
                            R.string.str_close,
                            (dialog, which) -> doLogin());
                } else {
                    DebugLog.log("POST_NOTIFICATIONS require");
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            } else {
                if (QCL_NotificationHelper.isNotificationPermissionEnable(mContext)) {
                    doLogin();
                } else {
                    mQAuthDialog.showMessageDialog(mContext,
                            -1,
                            R.string.qr_code_no_push_notification_permission_msg,
                            R.string.settings,
                            (dialog, which) -> QCL_NotificationHelper.gotoNotificationSettingPage(getActivity() == null ? mContext : getActivity()),
                            R.string.str_close,
                            (dialog, which) -> doLogin());
                }
            }
        } else if (R.id.layout_showpassword == v.getId()) {
            // The show-password row flips between the visible-password and the masked text
            // variation and swaps the eye icon to match.
            mIsShowingPassword = !mIsShowingPassword;
            mShowPasswordImg.setImageResource(mIsShowingPassword ? R.drawable.ic_icon_psw_hide : R.drawable.ic_icon_psw_show);
            mPasswordEditText.setInputType(mIsShowingPassword ?
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Setting the input type again can move the caret, so it is put back after the last
            // character.
            mPasswordEditText.setSelection(mPasswordEditText.getText().length());
        }

    }

    private void initUI(ViewGroup convertView) {
        // Without a root view nothing is looked up or bound.
        if (convertView == null) {
            return;
        }
        mUserNameEditText = convertView.findViewById(R.id.et_sign_in_nas_username);
        mPasswordEditText = convertView.findViewById(R.id.et_sign_in_nas_password);
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mNextBtn = convertView.findViewById(R.id.btn_finish);
        mNextBtn.setOnClickListener(this);
        mUserNameEditText.addTextChangedListener(mTextWatcher);
        mPasswordEditText.addTextChangedListener(mTextWatcher);

        mShowPasswordImg = convertView.findViewById(R.id.showpassword_img);
        LinearLayout showPasswordLayout = convertView.findViewById(R.id.layout_showpassword);
        showPasswordLayout.setOnClickListener(this);

        TextView nameText = convertView.findViewById(R.id.txt_myqnapcloud);
        if (mNasAccount != null) {
            nameText.setText(mNasAccount.getDeviceName());
            // A username already on the account is shown and locked, so only the password can be
            // typed; updateNextBtnStatus at the end then enables Next at once.
            if (!mNasAccount.getUsername().isEmpty()) {
                mUserNameEditText.setText(mNasAccount.getUsername());
                mUserNameEditText.setEnabled(false);
            }
        }

        // Touching empty space hides the keyboard, and returning true consumes the touch.
        convertView.setOnTouchListener((v, event) -> {
            QCL_ScreenUtil.hideSoftInput(mContext, v.getWindowToken());
            return true;
        });
        // Tapping a row label focuses its field and opens the keyboard, not just the text box
        // itself.
        ViewGroup userNameTitle = convertView.findViewById(R.id.row_username);
        userNameTitle.setOnClickListener(v -> openSoftInput(mUserNameEditText));
        ViewGroup passwordTitle = convertView.findViewById(R.id.row_password);
        passwordTitle.setOnClickListener(v -> openSoftInput(mPasswordEditText));

        updateIcon(convertView);
        // Sets the first button state, because the watcher only runs after an edit.
        updateNextBtnStatus();
    }

    public void onNotificationSettingFinished() {
        doLogin();
    }

    private void updateNextBtnStatus() {
        // Only the username is required; an empty password still lets the user press Next.
        mNextBtn.setEnabled(!TextUtils.isEmpty(mUserNameEditText.getText().toString()));
    }

    private void openSoftInput(EditText et) {
        // The field is focused first because showSoftInput acts on the view that holds input
        // focus.
        et.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, 0);
    }

    private void doLogin() {
        // The account is only built when the arguments hold "server", so without it login does
        // nothing.
        if (mNasAccount == null) {
            DebugLog.log("Server is null");
            return;
        }

        if (mApi == null) {
            DebugLog.log("Api is null");
            return;
        }

        // Clears any cancel left by an earlier attempt before the new request starts.
        mCancelController.reset();
        // Credentials are read at press time and written onto the account that the login and later
        // API calls use.
        mNasAccount.setUsername(mUserNameEditText.getText().toString());
        mNasAccount.setPassword(mPasswordEditText.getText().toString());
        mNasAccount.setPWUIShown(true);

        PingIpHandler pingIpHandler = new PingIpHandler.Builder(mContext, mQAuthDialog)
                .setQBW_AuthenticationAPI(mApi)
                .setLaunchBehavior(1)
                .setSupportRedirect(true)
                .setCancelController(mCancelController)
                .create();
        LoginStatusListener loginStatusListener = new LoginStatusListener(pingIpHandler);
        // Starts the login with an empty connection info item; the result arrives in
        // LoginStatusListener.loginFinished.
        pingIpHandler.NASLoginWithUDP(loginStatusListener, mNasAccount, new QCL_IPInfoItem());
    }

    private void updateIcon(View convertView) {
        // Maps belong types -1 to 5 onto icons: -1 clears the image, and 0 to 5 pick the mine,
        // shared, mine-disabled, shared-disabled, organization and organization-disabled icons.
        // Any other value leaves the image as the layout set it.
        if (convertView != null && mNasAccount != null) {
            ImageView serverIcon = convertView.findViewById(R.id.IDIV_SERVER_ICON);
            CommonResource.showDeviceIcon(mContext, serverIcon, mNasAccount.getDisplayModelName());
            ImageView serverBelongIcon = convertView.findViewById(R.id.IDIV_CLOUD_ICON);
            if (serverBelongIcon != null) {
                if (mNasAccount.getCloudDeviceBelongType() == -1) {
                    serverBelongIcon.setImageResource(0);
                } else if (mNasAccount.getCloudDeviceBelongType() == 0) {
                    serverBelongIcon.setImageResource(R.drawable.qbu_cloud_mine_nas);
                } else if (mNasAccount.getCloudDeviceBelongType() == 1) {
                    serverBelongIcon.setImageResource(R.drawable.qbu_cloud_share_nas);
                } else if (mNasAccount.getCloudDeviceBelongType() == 2) {
                    serverBelongIcon.setImageResource(R.drawable.qbu_cloud_mine_nas_disable);
                } else if (mNasAccount.getCloudDeviceBelongType() == 3) {
                    serverBelongIcon.setImageResource(R.drawable.qbu_cloud_share_nas_disable);
                } else if (mNasAccount.getCloudDeviceBelongType() == 4) {
                    serverBelongIcon.setImageResource(R.drawable.qbu_cloud_org);
                } else if (mNasAccount.getCloudDeviceBelongType() == 5) {
                    serverBelongIcon.setImageResource(R.drawable.qbu_cloud_org_disable);
                }
            }
        }
    }

    // For PING
    class LoginStatusListener implements QBW_LoginStatusListener {
        /**
         * Kept so loginFinished can remove the loading dialog that this handler posted.
         */
        private PingIpHandler pingIpHandler;

        public LoginStatusListener(PingIpHandler pingIpHandler) {
            this.pingIpHandler = pingIpHandler;
        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem connectionInfo) {

        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem connectionInfo) {

        }

        @Override
        public void loginFinished(int status, QCL_Session session, QBW_CommandResultController resultController) {
            // login finished
            if (mApi == null) {
                return;
            }
            // Error code 11 shows the firmware-update suggestion; its OK button removes the
            // pending loading-dialog message and the flow stops there.
            if (resultController.getErrorCode() == 11) {
                mQAuthDialog.showMessageDialog(mContext, 0, R.string.manually_firmware_update_suggestion, R.string.ok, (dialog, which) -> pingIpHandler.removeLoadingDialogHandlerMsg());
                return;
            } else if (!session.getSid().isEmpty()) {
                mNasAccount.update(session.getServer());
                mNasAccount.setLoginErrorCode(resultController.getErrorCode());
                pingIpHandler.removeLoadingDialogHandlerMsg();
                enableApproveLogin();
            }
        }

        @Override
        public void notifyTwoStepVerification(boolean showLoginSreen) {

        }

        @Override
        public void notifyBatteryInfo(String battery, String charging){
        }

        @Override
        public void notifyConnectionTypeChange(String type) {

        }

        @Override
        public void sendInformation(String key) {

        }

        @Override
        public void updateServerAsForceSSL(QCL_Server server) {

        }
    }

    private void enableApproveLogin() {
        // Each call gets its own single-thread executor; shutdown at the end still lets the one
        // submitted task run to completion.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so results from the worker thread are shown on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        String displayConnect = CommonResource.getDisplayConnect(mContext, mNasAccount);
        String loadingText = CommonResource.genConnectingString(mContext, displayConnect);
        mQAuthDialog.showLoadingDialog(mContext, loadingText, (dialog, which) -> mCancelController.setCancel());
        executor.execute(() -> {
            QAuthLoginSetting loginSetting = mApi.getLoginSetting(mNasAccount, mCancelController);
            int errorCode;
            QAuthBindingResult result;
            // A null in any of the four flags means the setting could not be read, so a
            // connection-failed dialog ends the flow before any change is made.
            if (loginSetting.is2svEnabled == null || loginSetting.isPasswordLessEnabled == null || loginSetting.isApproveLogin2svEnabled == null || loginSetting.isApproveLoginPasswordLessEnabled == null) {
                handler.post(() -> mQAuthDialog.showMessageDialog(mContext, R.string.connection_failed, R.string.failed_accept_login_message, R.string.ok, null));
                return;
            } else if (!loginSetting.is2svEnabled && !loginSetting.isPasswordLessEnabled) {
                handler.post(() -> mQAuthDialog.showMessageDialog(mContext, 0, R.string.manually_login_type_suggestion, R.string.ok, null));
                return;
            } else if (loginSetting.isApproveLogin2svEnabled && loginSetting.isApproveLoginPasswordLessEnabled) {
                // Both approve-login flags are already on, so setLoginSetting is skipped and
                // binding proceeds with code 0.
                errorCode = 0;
            } else {
                // Setup login setting for push
                QAuthLoginSetting newSetting = new QAuthLoginSetting();
                // Only one flag is set, with two-step verification first. For example, with 2sv
                // and passwordless both on and approve-2sv off, only isApproveLogin2svEnabled
                // becomes true.
                if (loginSetting.is2svEnabled) {
                    newSetting.isApproveLogin2svEnabled = true;
                } else if (loginSetting.isPasswordLessEnabled) {
                    newSetting.isApproveLoginPasswordLessEnabled = true;
                } else {
                    DebugLog.log("2sv or passwordless must be enabled.");
                }
                errorCode = mApi.setLoginSetting(mNasAccount, newSetting, mCancelController);
            }
            // The device is bound only when the setting is already right or was written with code
            // 0; otherwise an empty result stands in.
            if (errorCode == 0) {
                result = mApi.bindingManually(mNasAccount, mCancelController);
            } else {
                result = new QAuthBindingResult();
            }
            // After a good bind the NAS info is refreshed; a failure there is only logged and does
            // not stop saving the account.
            if (result.errorCode == 0 && !mApi.updateNasInfo(mNasAccount, mCancelController)) {
                DebugLog.log("updateNasInfo failed");
            }
            isEnablingApprove = false;
            handler.post(() -> {
                // Setting error 3 or binding error 2 shows the device-limit message, filled with
                // the maximum device count from the setting read earlier.
                if (errorCode == 3 || result.errorCode == 2) {
                    String failedStrMsg = mContext.getString(R.string.failed_maximum_device_exceed, loginSetting.maxDeviceNumber);
                    mQAuthDialog.showMessageDialog(mContext, "", failedStrMsg, R.string.ok, null);
                } else if (errorCode == 10 || errorCode == 12 || errorCode == 13) {
                    DebugLog.log("Unexpected setLoginSetting error code:" + errorCode);
                    mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_accept_login_message, R.string.ok, null);
                } else if (errorCode == 0 && result.errorCode == 0 && result.isBinded == 1) {
                    NasAccountController controller = new NasAccountController(mContext);
                    // A stored account matches on the same cuid, MAC0 and lower-cased username.
                    NasAccount olderNasAccount = controller.getMatchingNasAccount(mNasAccount.getCuid(), mNasAccount.getMAC0(), mNasAccount.getLowerCaseUserName());
                    boolean isNew = false;
                    String msg;
                    String action;
                    if (olderNasAccount == null) {
                        isNew = true;
                        controller.newServer(mNasAccount, mNasAccount.getUniqueID(), QCL_ServerListDatabaseManager.class);
                        msg = "New NasAccount created: " + mNasAccount.getUniqueID() + ", AccountLabel:" + mNasAccount.getAccountLabel() + ", AccountName:" + mNasAccount.getAccountName();
                        action = "account_bound";
                    } else {
                        // Reuses the stored unique ID and account name so updateServer overwrites
                        // the existing entry instead of using the random ID made in init.
                        mNasAccount.setUniqueID(olderNasAccount.getUniqueID());
                        mNasAccount.setAccountName(olderNasAccount.getAccountName());
                        controller.updateServer(mNasAccount.getUniqueID(), mNasAccount);
                        msg = "NasAccount updated: " + mNasAccount.getUniqueID() + ", AccountLabel:" + mNasAccount.getAccountLabel() + ", AccountName:" + mNasAccount.getAccountName();
                        action = "account_updated";
                    }
                    Level0Logger.log(msg, Level0Logger.LogFormatStyle.TIME_AND_CLASS_NAME);
                    DebugLog.log(msg);
                    // The lambda below needs an effectively final copy of the flag.
                    boolean finalIsNew = isNew;

                    // The fragment manager stays null when the fragment is no longer attached to
                    // an activity.
                    FragmentManager fm = null;
                    if (getActivity() != null) {
                        fm = getActivity().getSupportFragmentManager();
                    }
                    // Closing the bound dialog returns the account to the caller under
                    // "account_bound" or "account_updated".
                    mQAuthDialog.showAccountBindedDialog(mContext, mNasAccount, fm, finalIsNew, view -> finishActivity(mNasAccount, action));
                } else {
                    // Every other mix of codes, including a bind that did not report isBinded as
                    // 1, ends with the generic connection-failed message.
                    mQAuthDialog.showMessageDialog(mContext, R.string.connection_failed, R.string.failed_accept_login_message, R.string.ok, null);
                }
            });
        });
        executor.shutdown();
    }

    private void finishActivity(NasAccount account, String key) {
        try {
            // Does nothing when detached; any exception while setting the result or finishing is
            // caught and ignored.
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra(key, account);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The grant result isGranted is not read; login goes ahead once an account exists.
     */
    private final ActivityResultCallback<Boolean> mRequirePermissionCallback = isGranted -> {
        // With no account built from the arguments there is nothing to log in, so the permission
        // answer is dropped.
        if (mNasAccount == null) {
            DebugLog.log("NAS account must not be null");
            return;
        }
        doLogin();
    };

    /**
     * Registered during field initialization, because registerForActivityResult must be called
     * before the fragment reaches the started state.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), mRequirePermissionCallback);

}
