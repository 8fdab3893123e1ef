/*
 * Verifies a login request raised elsewhere, choosing one of two paths from the launch arguments:
 * a stored NAS account found by cuid and user name, or a cloud account found by user id. The NAS
 * path matches a stored account and may first check a decoded QR image. It then logs in through
 * PingIpHandler, and LoginStatusListener either accepts a QR login at once or fetches the push
 * notification and shows its details with accept and deny buttons. The cloud path loads the
 * account from the Room database and either authenticates a decrypted QR URL or fetches the
 * pending event and shows it the same way. Blocking work runs on single-thread executors and UI
 * changes are posted to a main-looper Handler; work that finds another activity in front is parked
 * in mUnhandledProcessThread until onResume starts it.
 */
package com.zendavel.qnapauthenticator.otherapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.Tools;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.BoundAccount;
import com.zendavel.qnapauthenticator.boundaccount.Data.LoginRequestDetail;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.common.LoginHelper;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.common.PingIpHandler;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.zendavel.qnapauthenticator.component.ForegroundCallbacks;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudApi;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudAuthHelper;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEventResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudVerifyResult;
import com.zendavel.qnapauthenticator.qid.QidLoginHelper;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogFullScreenBase;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class VerifyOtherAppFragment extends QBU_BaseFragment {
    /**
     * Outcome codes for showResultDialog, choosing title, text, icon and close button; they are a
     * separate number space from mVerifyType, which also uses 2, 4 and 8.
     */
    private static final int RESULT_VERIFY_SUCCESS = 0;
    private static final int RESULT_INVALID_REQUEST = 1;
    private static final int RESULT_NO_NAS_ACCOUNT = 2;
    private static final int RESULT_NO_NAS_MATCHED = 3;
    private static final int RESULT_NO_QID_MATCHED = 4;

    private Context mContext;
    private Activity mActivity;
    private ViewGroup mRootView;


    /**
     * One dialog helper is shared by every step, so loading, failure and message dialogs replace
     * each other and a single dismiss clears whichever one is showing.
     */
    private final QAuthDialog mQAuthDialog = new QAuthDialog();
    /**
     * Shared cancel token: the loading dialog's cancel button sets it, and the accept paths and QR
     * parsing reset it so an earlier cancel does not mark a new request as cancelled.
     */
    private final QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    /**
     * Created only on the cuid path in init; every NAS-side call (acceptLogin,
     * getPushNotification, getVerificationCode, cancelLogin) goes through it.
     */
    private QNAPAuthenticatorAPI mQAuthApi = null;
    /**
     * Set by the cuid version of checkLoginRequest, even to null when nothing matches;
     * acceptApproveRequest tests it with instanceof to prefer the NAS accept over the cloud one.
     */
    private BoundAccount mMatchAccount = null;

    /**
     * Verify type: copied as given from "Verify Type" on the cuid path, or mapped on the userid
     * path as qrcode 2, approval 4, verification 8, otherwise 0. Title, copy icon and button
     * layout all read it.
     */
    private int mVerifyType;
    /**
     * Last cloud event fetched for this page; acceptApproveRequest falls back to it when no NAS
     * account is stored in mMatchAccount.
     */
    private QCloudEvent mQCLoudEvent = null;
    /**
     * Built from the push notification in doGetPushNotification; its verifyCode is sent with the
     * NAS accept request, so accept must come after that step.
     */
    private LoginRequestDetail mLoginRequestDetail = null;

    private PingIpHandler mPingIpHandler = null;
    /**
     * Deferred step saved while another activity is in front; doUnhandledProcess starts it once
     * and clears it.
     */
    private Thread mUnhandledProcessThread = null;

    private QCloudAuthHelper mQCloudAuthHelper = new QCloudAuthHelper();

    @Override
    protected boolean init(ViewGroup viewGroup) {
        mContext = getContext();
        mActivity = getActivity();
        mRootView = viewGroup;

        // With no arguments there is nothing to verify, so the invalid-request dialog is shown;
        // init still returns true like every other branch.
        if (getArguments() == null) {
            showResultDialog(RESULT_INVALID_REQUEST);
            return true;
        }
        Bundle bundle = getArguments();
        // The "Cuid" key selects the NAS path and "userid" the cloud path; with neither, init
        // leaves the layout untouched and starts no request.
        if (bundle.containsKey("Cuid")) {
            mQAuthApi = new QNAPAuthenticatorAPI(mContext);
            String cuid = bundle.getString("Cuid");
            String userName = bundle.getString("Username");
            mVerifyType = bundle.getInt("Verify Type");
            // mVerifyType is set before initUI because initUI picks the title text from it.
            initUI(viewGroup);
            checkLoginRequest(cuid, userName);
        } else if (bundle.containsKey("userid")) {
            String userId = bundle.getString("userid");
            // Matching ignores case, so "QRCode" gives 2; a missing key defaults to "" and falls
            // to 0, which leaves the title as laid out.
            String verifyTypeString = bundle.getString("verifytype", "");
            if (verifyTypeString.equalsIgnoreCase("qrcode")){
                mVerifyType = 2;
            }else if (verifyTypeString.equalsIgnoreCase("approval")){
                mVerifyType = 4;
            }else if (verifyTypeString.equalsIgnoreCase("verification")){
                mVerifyType = 8;
            } else {
                mVerifyType = 0;
            }
            initUI(viewGroup);
            checkLoginRequest(userId);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs any step deferred while the page was behind another activity.
        doUnhandledProcess();
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_approve_login;
    }

    @Override
    public String getActionBarTitleString() {
        String title = "";
        // Types 4 and 32 get the approve-request title; every other value, including 2 and 8, gets
        // the verification-code title.
        if (mVerifyType == 4 || mVerifyType == 32) {
            title = getString(R.string.verify_other_approve_login_reqeust);
        } else {
            title = getString(R.string.verification_code_login_dialog_title);
        }
        return title;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * Entry after a QID sign-in started by LoginStatusListener; when the stored match is a
     * NasAccount it is merged into the returned account through update, and NAS login runs again.
     * A null account does nothing.
     */
    public void onQidLoginSuccess(NasAccount account) {
        if (account == null) {
            return;
        }
        if (mMatchAccount instanceof NasAccount) {
            account.update((NasAccount) mMatchAccount);
        }
        doNASLogin(account);
    }

    // Runs work that was deferred while another activity was in the foreground.
    public synchronized void doUnhandledProcess() {
        // A Thread can be started only once, so the field is cleared right after start; a resume
        // with nothing saved does nothing.
        if (mUnhandledProcessThread != null) {
            mUnhandledProcessThread.start();
            mUnhandledProcessThread = null;
        }
    }

    /**
     * Receives the NAS login outcome for one account and carries on with the verify step on
     * success or with QID sign-in, closing or error bookkeeping otherwise.
     */
    private class LoginStatusListener extends PingIpHandler.PingIpStatusListener {
        private final NasAccount matchAccount;

        public LoginStatusListener(NasAccount account) {
            matchAccount = account;
        }

        @Override
        protected void onPingFinished(int pingStatus, QCL_Session session, QBW_CommandResultController result) {
            // A non-empty session id marks a successful login; server data, error code and link
            // details from the session are copied onto the account before any auth call.
            if (!session.getSid().isEmpty()) {
                matchAccount.update(session.getServer());
                matchAccount.setLoginErrorCode(result.getErrorCode());
                matchAccount.setMyQNAPcloudLinkVersion(session.getMyQNAPcloudLinkVersion());
                matchAccount.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
                // The ping handler's pending loading-dialog messages are removed before this
                // listener shows its own loading dialog for the account.
                mPingIpHandler.removeLoadingDialogHandlerMsg();
                showLoadingDialog(matchAccount);

                // Network steps run on a single-thread executor; shutdown right after execute lets
                // the queued task finish and then lets the thread end.
                ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(() -> showLoadingDialog(matchAccount));

                executorService.execute(() -> {
                    try {
                        matchAccount.setOperationType(NasAccount.OperationType.AUTH);
                        int authType = matchAccount.getAuthType();
                        // Auth types 2 and 16 go straight to accepting the QR login; every other
                        // type fetches the push notification first. The account is saved after
                        // either branch returns, including when the step was only deferred.
                        if (authType == 2 || authType == 16) {
                            doAcceptQrCodeRequest(handler);
                        } else {
                            doGetPushNotification(handler);
                        }
                        new NasAccountController(mContext).updateServer(matchAccount.getUniqueID(), matchAccount);
                    } catch (Exception ex) {
                        DebugLog.log(ex);
                    }
                });
                executorService.shutdown();

            } else if (pingStatus == 60) {
                QidLoginHelper.signInQID(getActivity(), matchAccount, "", 1);
            } else if (pingStatus == 61) {
                QidLoginHelper.signInQID(getActivity(), matchAccount, matchAccount.getQid(), 1);
            } else if (pingStatus == 52) {
                closePage();
            }
            // Runs after every outcome, success included; on failure the stored error code is
            // written to the database only when it differs from the new one.
            LoginHelper.checkErrorCode(matchAccount, result);
            if (session.getSid().isEmpty()) {
                if (matchAccount.getLoginErrorCode() != result.getErrorCode()) {
                    matchAccount.setLoginErrorCode(result.getErrorCode());
                    new NasAccountController(mContext).updateServer(matchAccount.getUniqueID(), matchAccount);
                }
            }
        }

        private void doAcceptQrCodeRequest(Handler handler) {
            // When the host activity is not the last one in front, the accept is parked: the saved
            // thread reruns this method and saves the account once doUnhandledProcess starts it.
            if(!ForegroundCallbacks.get().getLastActivityName().equalsIgnoreCase(mActivity.getComponentName().getClassName())){
                DebugLog.log("UnhandledProcess - doAcceptQrCodeRequest save");
                mUnhandledProcessThread = new Thread(() -> {
                    DebugLog.log("UnhandledProcess - doAcceptQrCodeRequest start");
                    doAcceptQrCodeRequest(handler);
                    new NasAccountController(mContext).updateServer(matchAccount.getUniqueID(), matchAccount);
                });
                return;
            }
            // Reset so a cancel from an earlier request does not make this accept look cancelled.
            mCancelController.reset();

            boolean acceptSuccess = false;
            QAuthLoginResult acceptResult = mQAuthApi.acceptLogin(matchAccount, mCancelController);
            // Success needs all three checks: auth passed, no permission deny and errorCode 0;
            // isAuthPass true with errorCode -1 still counts as denied.
            if (acceptResult.isAuthPass && !acceptResult.isPermissionDeny && acceptResult.errorCode == 0) {
                DebugLog.log("Login Accepted");
                acceptSuccess = true;
                new NasAccountController(mContext).updateServer(matchAccount.getUniqueID(), matchAccount);
                // The session id joins the shared list of finished approve requests.
                CommonResource.finishedApproveRequestSessionIdList.add(matchAccount.getSessionId());
            } else {
                DebugLog.log("Login denied. isAuthPass:" + acceptResult.isAuthPass + ", isDeny:" + acceptResult.isPermissionDeny + ", error:" + acceptResult.errorCode);
            }

            // Lambdas may only capture effectively final locals, so the flag is copied before
            // posting.
            boolean finalAcceptSuccess = acceptSuccess;
            handler.post(() -> {
                if (finalAcceptSuccess) {
                    mQAuthDialog.dismiss();
                    showResultDialog(RESULT_VERIFY_SUCCESS);
                } else {
                    // A cancelled request ends quietly because the user already closed it from the
                    // loading dialog; any other failure shows connection-failed, whose button
                    // closes the page.
                    if (mCancelController.isCancelled()) {
                        DebugLog.log("Accept QR code login cancelled");
                    } else {
                        mQAuthDialog.showConnectionFailedDialog(mContext, (dialog, which) -> {
                            closePage();
                        });
                    }
                }
            });
        }

        private void doGetPushNotification(Handler handler) {
            boolean getNotificationSuccess = true;

            // Error code and model name are remembered because the notification call may change
            // them on the account.
            int defaultLoginError = matchAccount.getLoginErrorCode();
            String defaultNasDisplayName = matchAccount.getDisplayModelName();

            final QAuthPushNotification notification = mQAuthApi.getPushNotification(matchAccount, mCancelController);
            if (notification.hasPnError()) {
                DebugLog.log("get Push Notification error code:" + notification.errorCode + ", ctx error:" + mCancelController.getCommandResultController().getErrorCode());
                getNotificationSuccess = false;
            }
            // If either value changed during the call, only the error code is restored; a new
            // display model name is kept.
            if (matchAccount.getLoginErrorCode() != defaultLoginError || !matchAccount.getDisplayModelName().equals(defaultNasDisplayName)) {
                matchAccount.setLoginErrorCode(defaultLoginError);
            }

            // The notification must carry this account's cuid, its lowercase user name (compared
            // ignoring case) and op "auth"; any mismatch, such as op "logout", shows the
            // invalid-request result.
            if (!getNotificationSuccess
                    || !notification.cuid.equals(matchAccount.getCuid())
                    || !notification.userName.equalsIgnoreCase(matchAccount.getLowerCaseUserName())
                    || !notification.op.equals("auth")) {
                handler.post(() -> showResultDialog(RESULT_INVALID_REQUEST));
                return;
            }
            mLoginRequestDetail = new LoginRequestDetail(notification);
            matchAccount.update(notification);

            // Only type 8 fetches a verification code to display; other types leave verifyCode as
            // built from the notification.
            int authType = matchAccount.getAuthType();
            if (authType == 8) {
                mLoginRequestDetail.verifyCode = mQAuthApi.getVerificationCode(matchAccount, mCancelController);
            }

            // Accept goes through the passcode check; deny closes the page for type 8, sends a
            // deny for 4 or 32, and does nothing for other types.
            Runnable updateUiWork = () -> {
                updateUI(mRootView, matchAccount, mLoginRequestDetail,
                    view -> acceptApproveRequest(),
                    view -> {
                        if (authType == 8) {
                            closePage();
                        } else if (authType == 4 || authType == 32) {
                            denyApproveRequest(matchAccount);
                        }
                    });
                mQAuthDialog.dismiss();
            };

            // Same foreground test as the QR path: when the page is behind, the UI update is
            // parked, and the saved thread only posts it to the main looper once started.
            if(!ForegroundCallbacks.get().getLastActivityName().equalsIgnoreCase(mActivity.getComponentName().getClassName())){
                DebugLog.log("UnhandledProcess - doGetPushNotification save");
                mUnhandledProcessThread = new Thread(() -> {
                    DebugLog.log("UnhandledProcess - doGetPushNotification start");
                    handler.post(updateUiWork);
                });
            }else{
                handler.post(updateUiWork);
            }
        }

        @Override
        protected void onCanceled(QtsHttpCancelController cancelController) {
            cancelController.setCancel();
            closePage();
        }
    }

    /**
     * Types 4 and 32 share one title text; any other value leaves the layout default. Exceptions
     * are only logged so a missing view cannot stop init.
     */
    private void initUI(ViewGroup viewGroup) {
        try {
            TextView tvTitle = viewGroup.findViewById(R.id.tv_approve_title);
            if (mVerifyType == 2 || mVerifyType == 16) {
                tvTitle.setText(R.string.verify_other_qr_code_verify_login_request_title);
            } else if (mVerifyType == 4) {
                tvTitle.setText(R.string.verify_other_approve_login_msg);
            } else if (mVerifyType == 8) {
                tvTitle.setText(R.string.verify_other_verification_code_msg);
            } else if (mVerifyType == 32) {
                tvTitle.setText(R.string.verify_other_approve_login_msg);
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
    }

    /**
     * Adapts a NAS account and request detail to the shared renderer; icon id 0 is passed because
     * the device model name supplies the icon instead.
     */
    private void updateUI(ViewGroup viewGroup, NasAccount account, LoginRequestDetail detail, View.OnClickListener acceptClicker, View.OnClickListener denyClicker) {
        updateLoginRequestUI(viewGroup,
                account.getAccountUserName(),
                account.getAccountLabel(),
                detail.verifyCode,
                detail.webApp,
                detail.getReceivedTimeString(mContext.getResources()),
                detail.geo,
                account.getDisplayModelName(),
                0,
                acceptClicker, denyClicker);
    }

    /**
     * Cloud adapter: for type 8 the event's verify code is shown, otherwise its passcode; the
     * empty model name makes the renderer use the fixed account drawable.
     */
    private void updateUI(ViewGroup viewGroup, QCloudEvent qCloudEvent,String accountLabel,View.OnClickListener acceptClicker, View.OnClickListener denyClicker) {
        String verifyCode = "";
        if (mVerifyType == 8) {
            verifyCode = qCloudEvent.getVerifyCode();
        } else {
            verifyCode = qCloudEvent.getPasscode();
        }

        updateLoginRequestUI(viewGroup,
                qCloudEvent.getQid(),
                accountLabel,
                verifyCode,
                qCloudEvent.getUserAgent(),
                qCloudEvent.getReceivedTimeString(mContext.getResources()),
                qCloudEvent.getLocation().toString(),
                "",
                R.drawable.ic_icon_account_otp_qnap_ac,
                acceptClicker, denyClicker);
    }

    /**
     * Fills the request layout, branching on mVerifyType rather than on its arguments. The
     * "preparing" group and title divider are made visible on every call.
     */
    private void updateLoginRequestUI(ViewGroup viewGroup, String accountName, String accountLabel, String code, String webApp, String receivedTime, String geo, String nasDeviceModelName, int iconId, View.OnClickListener acceptClicker, View.OnClickListener denyClicker) {
        AppCompatButton btnAccept = viewGroup.findViewById(R.id.btn_approve_accept);
        AppCompatButton btnDeny = viewGroup.findViewById(R.id.btn_approve_deny);
        TextView tvAccountName = viewGroup.findViewById(R.id.tv_approve_account_name);
        TextView tvAccountType = viewGroup.findViewById(R.id.tv_approve_account_type);
        TextView tvRequestDevice = viewGroup.findViewById(R.id.tv_approve_notice_device);
        TextView tvRequestLocation = viewGroup.findViewById(R.id.tv_approve_notice_location);
        TextView tvRequestTime = viewGroup.findViewById(R.id.tv_approve_notice_time);
        TextView tvCode = viewGroup.findViewById(R.id.tv_approve_code);
        Group groupLocation = viewGroup.findViewById(R.id.group_approve_notice_location);
        ImageView ivNasDeviceIcon = viewGroup.findViewById(R.id.iv_approve_nas_icon);
        View divider_title = viewGroup.findViewById(R.id.divider_title);
        ImageView iv_copy = viewGroup.findViewById(R.id.iv_copy);

        Group groupPreparing = viewGroup.findViewById(R.id.group_preparing);
        groupPreparing.setVisibility(View.VISIBLE);
        divider_title.setVisibility(View.VISIBLE);
        // For type 8 the copy icon copies the code, returns it to the calling activity as the
        // "Verify Code Result" extra with RESULT_OK, and finishes.
        if(mVerifyType == 8){
            iv_copy.setVisibility(View.VISIBLE);
            iv_copy.setOnClickListener(v -> {
                Tools.copyToClipboard(mContext, code);
                if (getActivity()!=null) {
                    Intent intent = new Intent();
                    intent.putExtra("Verify Code Result", code);
                    getActivity().setResult(Activity.RESULT_OK, intent);

                }
                closePage();
            });
        }else {
            iv_copy.setVisibility(View.GONE);
        }
        tvAccountName.setText(accountName);
        tvAccountType.setText(accountLabel);
        tvCode.setText(code);
        // Type 8 only shows a code, so accept is hidden and deny becomes a close button; accept's
        // listener is set only when it is visible.
        if (mVerifyType == 8) {
            btnAccept.setVisibility(View.GONE);
            btnDeny.setText(R.string.str_close);
        } else {
            btnAccept.setOnClickListener(acceptClicker);
            btnDeny.setText(R.string.approve_login_dialog_deny);
        }
        btnDeny.setOnClickListener(denyClicker);
        tvRequestDevice.setText(webApp);
        tvRequestTime.setText(receivedTime);
        // An empty geo hides the whole location group; geo must not be null since isEmpty is
        // called on it.
        if (geo.isEmpty()) {
            groupLocation.setVisibility(View.GONE);
        } else {
            tvRequestLocation.setText(geo);
        }

        // A non-empty model name picks the device icon; iconId is used only when the name is
        // empty.
        if (!TextUtils.isEmpty(nasDeviceModelName)) {
            CommonResource.showDeviceIcon(mContext, ivNasDeviceIcon, nasDeviceModelName);
        } else {
            ivNasDeviceIcon.setImageResource(iconId);
        }
    }

    /**
     * NAS path: checks the network, that at least one server is stored, and then finds the account
     * by cuid and user name with an empty middle argument.
     */
    private void checkLoginRequest(String cuid, String userName) {

        // isNetworkAvailable already shows a no-network dialog; the connection-failed dialog
        // follows it, and both close the page.
        if (!isNetworkAvailable()) {
            DebugLog.log("No network");
            mQAuthDialog.showConnectionFailedDialog(mContext, (dialog, which) -> {
                closePage();
            });
            return;
        }
        NasAccountController accountController = new NasAccountController(mContext);
        if (accountController.getSeverListCount() == 0) {
            showResultDialog(RESULT_NO_NAS_ACCOUNT);
            return;
        }
        NasAccount matchAccount = accountController.getMatchingNasAccount(cuid, "", userName);
        mMatchAccount = matchAccount;
        if (matchAccount == null) {
            DebugLog.log("No match NasAccount is found");
            showResultDialog(RESULT_NO_NAS_MATCHED);
            return;
        }
        // The account is prepared for an auth operation with the requested type, and 2SV errors
        // are ignored during the login that follows.
        matchAccount.setOperationType(NasAccount.OperationType.AUTH);
        matchAccount.setAuthType(mVerifyType);
        matchAccount.setIgnore2svError(true);
        // For types 2 and 16 the image bytes under "QrCodeByte" are decoded; the QR account must
        // match the stored cuid and, ignoring case, the user name before the two are merged and
        // login starts.
        if (mVerifyType == 2 || mVerifyType == 16) {
            byte[] byteArray = getArguments().getByteArray("QrCodeByte");
            String result = decodeQrImage(byteArray);
            NasAccount newAccount = processQrCodeString(result);
            if (newAccount == null) {
                showResultDialog(RESULT_INVALID_REQUEST);
            } else {
                if (newAccount.getCuid().equals(matchAccount.getCuid()) &&
                        newAccount.getUsername().equalsIgnoreCase(matchAccount.getUsername())) {
                    // The stored SSL choice is copied into the QR account first so the merge keeps
                    // it.
                    newAccount.setSSL(matchAccount.getSSL());
                    matchAccount.update(newAccount);
                    doNASLogin(matchAccount);
                } else {
                    showResultDialog(RESULT_NO_NAS_MATCHED);
                }
            }
        } else {
            doNASLogin(matchAccount);
        }
    }

    /**
     * Cloud path: after the network check, the account lookup by uid and every service call run on
     * one background thread, with dialogs posted to the main looper.
     */
    private void checkLoginRequest(String requestUid) {
        if (!isNetworkAvailable()) {
            DebugLog.log("No network");
            mQAuthDialog.showConnectionFailedDialog(mContext, (dialog, which) -> {
                closePage();
            });
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(()->{
            QCloudAccount qCloudAccount = QAuthRoomDb.Companion.invoke(mContext).qCloudAccounts().getAccount(requestUid);
            if (qCloudAccount == null) {
                DebugLog.log("No match NasAccount is found");
                handler.post(() -> {
                    showResultDialog(RESULT_NO_QID_MATCHED);
                });
                return;
            }
            handler.post(() -> {
                showLoadingDialog(qCloudAccount.getQid());
            });

            if (mVerifyType == 2) {
                // Type 2 decrypts the "qrcodeurl" argument and sends the parsed event for QR auth;
                // an empty decryption or any failed call shows the invalid-request result.
                final String qrcodeUrl = getArguments() == null ? "" : getArguments().getString("qrcodeurl");
                String result = new QAuthHelper().decryptAesEncryptionString(qrcodeUrl,mContext);

                if (TextUtils.isEmpty(result)){
                    handler.post(() -> showResultDialog(RESULT_INVALID_REQUEST));
                    return;
                } else {
                    QCloudEvent qCloudEvent = QCloudApi.Companion.parseQrCodeResult(result);
                    // executeSuspendWithBlocking blocks this worker thread until the suspend call
                    // returns, which is why the whole path runs inside the executor.
                    QCloudResult qCloudResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> mQCloudAuthHelper.qrcodeAuth(qCloudEvent,continuation));
                    if (qCloudResult == null){
                        DebugLog.log("check login request failed. result is null");
                        handler.post(() -> showResultDialog(RESULT_INVALID_REQUEST));
                        return;
                    } else if (qCloudResult.getCode() != 0){
                        DebugLog.log("qrcode auth error:"+qCloudResult.getCode()+", msg:"+qCloudResult.getMessage());
                        handler.post(() -> showResultDialog(RESULT_INVALID_REQUEST));
                        return;
                    }else{
                        mQAuthDialog.dismiss();
                        // On code 0 the notification for this account's uid and QID is cancelled
                        // before the page closes.
                        CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(qCloudAccount.getUid(),qCloudAccount.getQid()));
                        closePage();
                    }
                }
            } else {
                // Other types ask the service for the pending login request; only a
                // QCloudEventResult carries an event to show.
                QCloudResult qCloudResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> mQCloudAuthHelper.checkLoginRequest(qCloudAccount, false, continuation));

                if (qCloudResult == null){
                    DebugLog.log("check login request failed. result is null");
                    handler.post(() -> showResultDialog(RESULT_INVALID_REQUEST));
                    return;
                } else  if (qCloudResult instanceof QCloudEventResult){
                    QCloudEvent qCloudEvent = ((QCloudEventResult) qCloudResult).getResult();
                    // Stored before the code check so acceptApproveRequest can reach the event
                    // later.
                    mQCLoudEvent = qCloudEvent;

                    // A nonzero code is logged and the method returns without posting a result
                    // dialog.
                    if (qCloudResult.getCode() != 0){
                        DebugLog.log("check login request error:"+qCloudResult.getCode()+", msg:"+qCloudResult.getMessage());
                        return;
                    }

                    // An event with neither a passcode nor a verify code shows nothing.
                    if (qCloudEvent.getPasscode().isEmpty() && qCloudEvent.getVerifyCode().isEmpty()){
                        return;
                    }else{
                        Runnable updateUiWork = () -> {
                            updateUI(mRootView, qCloudEvent, qCloudAccount.getAccountLabel(),
                                    view -> acceptApproveRequest(),
                                    view -> {
                                        // Deny closes the page for a Verification event and sends
                                        // a reject for an Approval event.
                                        if (qCloudEvent.getVerifyType() == QCloudEvent.VerifyType.Verification) {
                                            closePage();
                                        } else if (qCloudEvent.getVerifyType() == QCloudEvent.VerifyType.Approval){
                                            onQCloudAccountDenied(qCloudEvent);
                                        }
                                    });
                            mQAuthDialog.dismiss();
                        };
                        // Same deferral as the NAS path: when the host is not in front, the UI
                        // update waits for doUnhandledProcess.
                        if(!ForegroundCallbacks.get().getLastActivityName().equalsIgnoreCase(mActivity.getComponentName().getClassName())){
                            DebugLog.log("UnhandledProcess - doGetPushNotification save");
                            mUnhandledProcessThread = new Thread(() -> {
                                DebugLog.log("UnhandledProcess - doGetPushNotification start");
                                handler.post(updateUiWork);
                            });
                        }else{
                            handler.post(updateUiWork);
                        }
                    }

                } else {
                    DebugLog.log("check login request error:"+qCloudResult.getCode()+", msg:"+qCloudResult.getMessage());
                    handler.post(() -> showResultDialog(RESULT_INVALID_REQUEST));
                    return;
                }
            }

        });
    }

    /**
     * The label comes from the account's display connection; this dialog's cancel sets the token
     * and closes the page.
     */
    private void showLoadingDialog(NasAccount account) {
        String nasName = CommonResource.getDisplayConnect(mContext, account);
        showLoadingDialog(nasName);
    }

    private void showLoadingDialog(String nasName) {
        String infoMsg = CommonResource.genConnectingString(mContext, nasName);
        mQAuthDialog.showLoadingDialog(mContext, infoMsg, (dialog, which) -> {
            mCancelController.setCancel();
            closePage();
        });
    }

    /**
     * Cancel here only sets the token; tryAcceptApproveLogin checks it after the call returns and
     * then just dismisses the dialog.
     */
    private void showLoadingDialog(QCloudEvent qCloudEvent) {
        String infoMsg = CommonResource.genConnectingString(mContext, qCloudEvent.getQid());
        mQAuthDialog.showLoadingDialog(mContext, infoMsg, (dialog, which) -> {
            mCancelController.setCancel();
        });
    }

    /**
     * With an app passcode enabled, the accept waits for PasscodeController's onSuccess; otherwise
     * it runs at once. A stored NAS account takes precedence over the cloud event, and failed or
     * errored passcode checks do nothing.
     */
    private void acceptApproveRequest() {
        PasscodeController controller = new PasscodeController(getActivity(), new PasscodeController.Callback() {
            @Override
            public void onSuccess() {
                if (mMatchAccount instanceof NasAccount){
                    tryAcceptApproveLogin((NasAccount) mMatchAccount);
                }else if (mQCLoudEvent != null){
                    tryAcceptApproveLogin(mQCLoudEvent);
                }
                mQAuthDialog.dismiss();
            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onError() {

            }
        });
        if (PasscodeController.isEnabled(mContext)) {
            controller.verifyIfEnabled(mContext);
            return;
        }
        if (mMatchAccount instanceof NasAccount){
            tryAcceptApproveLogin((NasAccount) mMatchAccount);
        }else if (mQCLoudEvent != null){
            tryAcceptApproveLogin(mQCLoudEvent);
        }
        mQAuthDialog.dismiss();
    }

    /**
     * Sends the accept with the verify code from mLoginRequestDetail. On success it saves the
     * account, records the session, cancels the notification keyed by cuid, MAC and lowercase user
     * name, and closes.
     */
    private void tryAcceptApproveLogin(NasAccount nasAccount) {
        showLoadingDialog(nasAccount);
        if (nasAccount == null) {
            showResultDialog(RESULT_NO_NAS_MATCHED);
            return;
        }
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            QAuthLoginResult loginResult = mQAuthApi.acceptLogin(nasAccount, mLoginRequestDetail.verifyCode, mCancelController);
            boolean acceptSuccess = false;
            if (loginResult.isAuthPass && !loginResult.isPermissionDeny && loginResult.errorCode == 0) {
                DebugLog.log("Login Accepted");
                acceptSuccess = true;
                new NasAccountController(mContext).updateServer(nasAccount.getUniqueID(), nasAccount);
                CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
            } else {
                DebugLog.log("Login denied. isAuthPass:" + loginResult.isAuthPass + ", isDeny:" + loginResult.isPermissionDeny + ", error:" + loginResult.errorCode);
            }
            boolean finalAcceptSuccess = acceptSuccess;
            handler.post(() -> {
                if (finalAcceptSuccess) {
                    mQAuthDialog.dismiss();
                    CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName()));
                    closePage();
                } else {
                    // errorCode -1 shows connection-failed; any other failure shows the
                    // invalid-request result.
                    if (loginResult.errorCode == -1) {
                        mQAuthDialog.showConnectionFailedDialog(mContext, (dialog, which) -> {
                            closePage();
                        });
                    } else {
                        showResultDialog(RESULT_INVALID_REQUEST);
                    }
                }
            });
        });
    }

    /**
     * cancelLogin returns 0 on success, which cancels the notification, records the session and
     * closes; -1 shows connection-failed; any other value shows the invalid-request result.
     */
    private void denyApproveRequest(NasAccount nasAccount) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            int denyResult = mQAuthApi.cancelLogin(nasAccount, mCancelController);
            handler.post(() -> {
                if (denyResult == 0) {
                    CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName()));
                    CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
                    closePage();
                } else {
                    if (denyResult == -1) {
                        DebugLog.log("Login failed from notification. Connection failed");
                        mQAuthDialog.showConnectionFailedDialog(mContext, (dialog, which) -> {
                            closePage();
                        });
                    } else {
                        DebugLog.log("Login Accepted from notification. Invalid login request.");
                        showResultDialog(RESULT_INVALID_REQUEST);
                    }
                }
            });
        });
    }

    /**
     * Sends an approval with the valid verdict after resetting the token; if the token was
     * cancelled during the call the dialog is only dismissed.
     */
    private void tryAcceptApproveLogin(QCloudEvent event){
        showLoadingDialog(event);
        mCancelController.reset();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            QCloudVerifyResult result = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> mQCloudAuthHelper.approvalAuth(event,QCloudApi.Companion.getVALUE_VERIFY_VALID(),continuation));
            handler.post(() -> {
                if (mCancelController.isCancelled()){
                    mQAuthDialog.dismiss();
                    return;
                }else{
                    if (result == null){
                        DebugLog.log("Approval accept failed. Null result");
                        mQAuthDialog.showMessageDialog(mContext, 0,
                                R.string.failed_login_no_match_account_msg, R.string.ok, null);
                    }else{
                        // Code 0 cancels the notification for the event's uid and QID and closes;
                        // a null result or other code shows a message and leaves the page open.
                        if (result.getCode() == 0){
                            CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(event.getUid(),event.getQid()));
                            closePage();
                        }else{
                            DebugLog.log("Approval accept failed. Error:"+result.getCode()+", msg:"+result.getMessage());
                            mQAuthDialog.showMessageDialog(mContext, 0,
                                    R.string.failed_login_no_match_account_msg, R.string.ok, null);
                        }
                    }
                }
            });
        });
    }

    /**
     * Sends a reject verdict; code 0 cancels the notification, records the request UUID and closes
     * the page.
     */
    public void onQCloudAccountDenied(QCloudEvent event){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            QCloudResult denyResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> mQCloudAuthHelper.approvalAuth(event,QCloudApi.Companion.getVALUE_VERIFY_REJECT(),continuation));
            handler.post(() -> {
                if (denyResult == null) {
                    DebugLog.log("denyResult is null");
                    mQAuthDialog.showMessageDialog(mContext, 0,
                            R.string.failed_login_no_match_account_msg, R.string.ok, null);
                } else {
                    DebugLog.log("deny result:"+denyResult);
                    if (denyResult.getCode() == 0) {
                        CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(event.getUid(),event.getQid()));
                        CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
                        closePage();
                    }else if(QCloudResult.CODE_INVALID_TOKEN == denyResult.getCode()){
                        CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(event.getUid(),event.getQid()));
                        CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
                        mQAuthDialog.showMessageDialog(mContext, 0,
                                R.string.failed_login_no_match_account_msg, R.string.ok, null);
                    } else {
                        DebugLog.log("Login Accepted from notification. Invalid login request.");
                        mQAuthDialog.showMessageDialog(mContext, 0,
                                R.string.failed_login_no_match_account_msg, R.string.ok, null);
                    }
                }
            });
        });
    }

    /**
     * The two no-match results use plain message dialogs whose OK closes the page; the others
     * build a full-screen dialog.
     */
    private void showResultDialog(int type) {
        if (type == RESULT_NO_QID_MATCHED) {
            mQAuthDialog.showMessageDialog(mContext, R.string.qr_code_no_account_matched, R.string.qr_code_no_qnap_account_matched_msg, R.string.ok, (dialog, which) -> {
                closePage();
            });
            return;
        } else if (type == RESULT_NO_NAS_MATCHED) {
            mQAuthDialog.showMessageDialog(mContext, R.string.qr_code_no_account_matched, R.string.qr_code_no_account_matched_msg, R.string.ok, (dialog, which) -> {
                closePage();
            });
            return;
        }

        View dialogView = View.inflate(mContext, R.layout.dialog_account_binded, null);
        ViewGroup rootView = dialogView.findViewById(R.id.layout_account_bind);
        AppCompatButton btnFinished = dialogView.findViewById(R.id.btn_finish);
        TextView tvFinishedTitle = dialogView.findViewById(R.id.tv_finish_title);
        TextView tvFinishedDescription = dialogView.findViewById(R.id.tv_finish_decryption);
        ImageView ivFinishedIcon = dialogView.findViewById(R.id.iv_finish_img);
        if (type == RESULT_VERIFY_SUCCESS) {
            tvFinishedTitle.setText(R.string.request_verified);
            // Only type 2 gets a success description; the format inserts the another-QR-code
            // string into the success text.
            tvFinishedDescription.setText(mVerifyType == 2? String.format(getString(R.string.verify_other_qr_code_verify_success_title), getString(R.string.qbu_2sv_another_qr_code)): "");
            ivFinishedIcon.setImageResource(R.drawable.ic_img_finish);
        } else {
            if (type == RESULT_NO_NAS_ACCOUNT) {
                tvFinishedTitle.setText(R.string.verify_other_no_nas_account_title);
                tvFinishedDescription.setText("");
                ivFinishedIcon.setImageResource(R.drawable.img_no_account);
            } else {
                tvFinishedTitle.setText(R.string.verify_other_invalid_login_request_title);
                tvFinishedDescription.setText(R.string.failed_login_no_match_account_msg);
                ivFinishedIcon.setImageResource(R.drawable.img_error);
            }
        }
        // The no-account result hides the close button; dismissing the dialog still closes the
        // page through the callback below.
        if (type == RESULT_NO_NAS_ACCOUNT) {
            btnFinished.setVisibility(View.GONE);
        } else {
            btnFinished.setText(R.string.str_close);
            btnFinished.setOnClickListener(v -> {
                closePage();
            });
        }
        // Pads the dialog's root for system bars and display cutouts.
        setWindowInsetListener(rootView);
        QBU_DialogFullScreenBase dialog = new QBU_DialogFullScreenBase("", dialogView);
        dialog.setIsShowToolbar(false);
        dialog.setCancelable(true);
        dialog.setCallback(new QBU_DialogFullScreenBase.NoticeDialogListener() {
            @Override
            public void onDialogDismiss() {
                closePage();
            }

            @Override
            public void onDialogShow(Dialog dialog) {

            }
        });
        // Without a fragment manager the dialog cannot be shown, so the page closes instead.
        if (getFragmentManager() == null) {
            DebugLog.log("Result dialog - getFragmentManager() is null");
            closePage();
            return;
        }
        // The dialog is shown only while the fragment is attached and its state is not saved;
        // otherwise the result is only logged and the page stays open.
        if (isAdded() && !isStateSaved()) {
            dialog.show(getFragmentManager(), null);
        } else {
            DebugLog.log("Fragment state is not safe to show dialog.");
        }
    }

    /**
     * Null or empty bytes give "", while an unreadable bitmap or an image with no QR code gives
     * null; processQrCodeString treats both as invalid through TextUtils.isEmpty.
     */
    private String decodeQrImage(byte[] byteArray) {
        if (byteArray == null || byteArray.length == 0) {
            return "";
        }
        Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        if (image == null) {
            return null;
        }
        // Pixels are read as ARGB ints row by row with the width as stride; ZXing's
        // RGBLuminanceSource turns them into luminance and HybridBinarizer thresholds them for
        // QRCodeReader.
        int[] intArray = new int[image.getWidth() * image.getHeight()];

        image.getPixels(intArray, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        LuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), intArray);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Reader reader = new QRCodeReader();
        try {
            Result result = reader.decode(bitmap);
            return result.getText();
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return null;
    }

    /**
     * Accepts only text starting with the app's scheme prefix; the part after the first "?" is
     * decrypted and parsed, so "a?b?c" keeps "b", and text without "?" is decrypted whole.
     */
    private NasAccount processQrCodeString(String scanResult) {
        if (TextUtils.isEmpty(scanResult) ||
                !scanResult.startsWith("qnapauthenticator")) {
            return null;
        }
        String[] urlArray = scanResult.split("\\?");
        if (urlArray.length > 1) {
            scanResult = urlArray[1];
        }
        // A lost network shows the no-network dialog and returns null, which the caller reports as
        // an invalid request too.
        if (!isNetworkAvailable()) {
            return null;
        }
        String textString = new QAuthHelper().decryptAesEncryptionString(scanResult,mContext);
        // Reset so the login that follows is not treated as already cancelled.
        mCancelController.reset();
        return QNAPAuthenticatorAPI.parseQrCodeResult(textString);
    }

    /**
     * Besides returning the state, a missing network shows a dialog whose button closes the page.
     */
    private boolean isNetworkAvailable() {
        boolean isNetworkConnected = QCL_NetworkCheck.networkIsAvailable(mContext);
        if (!isNetworkConnected) {
            mQAuthDialog.showNoNetworkDialog(mContext, (dialog, which) -> {
                closePage();
            });
        }
        return isNetworkConnected;
    }

    /**
     * Finishing the host activity ends every flow; when detached it does nothing.
     */
    private void closePage() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Each login builds a new PingIpHandler; the field must be set before login starts because
     * LoginStatusListener calls back into it.
     */
    private void doNASLogin(NasAccount matchAccount) {
        mPingIpHandler = new PingIpHandler.Builder(mContext, mQAuthDialog)
                .setQBW_AuthenticationAPI(mQAuthApi)
                .setLaunchBehavior(1)
                .setCancelController(mCancelController)
                .setSupportRedirect(true)
                .create();
        LoginStatusListener statusListener = new LoginStatusListener(matchAccount);
        mPingIpHandler.NASLoginWithUDP(statusListener, matchAccount, new QCL_IPInfoItem());
    }

    /**
     * Applies system-bar and cutout insets as padding and consumes them so child views do not
     * apply them again; a null group is ignored.
     */
    private void setWindowInsetListener(ViewGroup viewGroup){
        if (viewGroup == null){
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(viewGroup, (v, windowInsets) -> {
            int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets insets = windowInsets.getInsets(mask);
            viewGroup.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

}
