// Stand-in for the maker's library class QBW_NASLoginHandler (not available): written from its callers.
package com.lanmetro.base.wrapper.loginmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.securitylogin.QBW_SecurityLoginFragment;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;

import org.json.JSONObject;

import java.security.cert.X509Certificate;

/**
 * Logs in to a NAS with the server's username and password (login command, see
 * QBW_AuthenticationAPI) and reports to a QBW_LoginStatusListener. progressDialogHandler gets
 * what 1 when the login starts, 2 before a dialog or the two-step page shows, 0 when it ends.
 * The listener's loginFinished comes on the main thread with the launch behavior, except when
 * a subclass's dialog reports instead; after cancel() nothing more is reported.
 */
public abstract class QBW_NASLoginHandler {
    protected final Context mContext;
    protected Handler progressDialogHandler;
    protected LoadingDialogHandler mLoadingDialogHandler;
    protected QBW_LoginStatusListener mLoginListener;
    protected QCL_Session mNewSession;
    protected QBW_CommandResultController mCommandResultController;

    private final QBW_AuthenticationAPI mAuthAPI;
    private final int mLaunchBehavior;
    private final boolean mSupportRedirect;
    private final QtsHttpCancelController mCancel = new QtsHttpCancelController();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private QCL_Server mServer;
    private QCL_IPInfoItem mConnectAddress;
    private boolean mUseSsl;
    private String mOtp;
    private JSONObject mLastReply;
    private QBW_SecurityLoginFragment mSecurityLoginFragment;

    protected QBW_NASLoginHandler(Builder builder) {
        mContext = builder.mContext;
        mAuthAPI = builder.mAuthAPI != null ? builder.mAuthAPI : new QBW_AuthenticationAPI(builder.mContext);
        mLaunchBehavior = builder.mLaunchBehavior;
        mSupportRedirect = builder.mSupportRedirect;
        mLoadingDialogHandler = new LoadingDialogHandler();
        progressDialogHandler = mLoadingDialogHandler;
        mCommandResultController = mCancel.getCommandResultController();
    }

    /** The page that asks for the two-step code; it is shown in the QBU_Toolbar activity. */
    protected abstract QBW_SecurityLoginFragment createSecurityLoginFragment();

    /** Wrong username or password (NAS error 1). */
    protected abstract void showLoginUsernamePasswordErrorDlg(LoginServerStatusListener listener, QCL_Server server, boolean enableQid);

    /** No address of the NAS answered, or the reply was unreadable. */
    protected abstract void showConnectErrorDlg(LoginServerStatusListener listener, QCL_Server server);

    /** A NAS bound to a cloud ID could not be reached. */
    protected abstract void showCloudServerErrorConfirmDlg(LoginServerStatusListener listener, QCL_Server server);

    /** The NAS turned off sign-in from apps for this user (NAS error 9). */
    protected abstract void showAPPLoginConnectErrorDlg(LoginServerStatusListener listener, QCL_Server server);

    /** The account signs in with its cloud ID (NAS error 7). */
    protected abstract void showQidLoginConfirmDlg(LoginServerStatusListener listener, QCL_Server server);

    /** The NAS takes HTTPS only (NAS error 6): asks to switch, then logs in again over HTTPS. */
    protected void showForceSSLRedirectDlg(LoginServerStatusListener listener, QCL_Server server) {
        showConfirmDlg("Secure connection required",
                server.getName() + " accepts sign-in over HTTPS only. Connect over HTTPS?",
                () -> {
                    if (mLoginListener != null) {
                        mLoginListener.updateServerAsForceSSL(server);
                    }
                    mUseSsl = true;
                    retry();
                }, () -> declined(listener));
    }

    /** The NAS's certificate is not trusted: asks to trust it, then logs in again. */
    protected void showVerifyCertificateConfirmDlgV3(LoginServerStatusListener statusListener, QCL_Server server,
                                                     String certificateInfo, QCL_IPInfoItem ipInfo) {
        X509Certificate certificate = (X509Certificate) mCommandResultController
                .getExtraInfo(QBW_AuthenticationAPI.EXTRA_REJECTED_CERTIFICATE);
        showConfirmDlg("Untrusted certificate",
                "The certificate of " + server.getName() + " is not trusted.\n\n" + certificateInfo
                        + "\n\nTrust this certificate and continue?",
                () -> {
                    try {
                        CertificateHelper.saveCertificate(certificate);
                        retry();
                    } catch (Exception e) {
                        declined(statusListener);
                    }
                }, () -> declined(statusListener));
    }

    /** The device at the NAS's address is not the saved NAS (other cuid or MAC). */
    protected void showIPchangeDlg(LoginServerStatusListener listener, QCL_Server server) {
        showConfirmDlg("Different device",
                "The device at " + mCommandResultController.getLastConnectionIP() + " is not the saved "
                        + server.getName() + ". Sign in anyway?",
                () -> succeeded(mLastReply), () -> declined(listener));
    }

    public void NASLoginWithUDP(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem connectAddress) {
        mLoginListener = listener;
        mServer = server;
        mConnectAddress = connectAddress;
        mUseSsl = server.isSSL();
        mOtp = null;
        mCancel.reset();
        mCommandResultController = mCancel.getCommandResultController();
        mNewSession = new QBW_AuthenticationAPI.Session(server, "");
        progressDialogHandler.sendEmptyMessage(1);
        listener.notifyOnNasLoginStart(server, connectAddress);
        startLogin();
    }

    /** Stops the login; the listener hears nothing more. */
    public void cancel() {
        mCancel.setCancel();
        mCommandResultController.setErrorCode(94);
        mMainHandler.post(this::closeSecurityLogin);
    }

    private void startLogin() {
        new Thread(this::login, "QBW_NASLoginHandler").start();
    }

    private void retry() {
        progressDialogHandler.sendEmptyMessage(1);
        startLogin();
    }

    private void login() {
        JSONObject reply = mAuthAPI.sendLogin(mServer, mUseSsl, mOtp, mCancel);
        if (mCancel.isCancelled()) {
            progressDialogHandler.sendEmptyMessage(0);
            return;
        }
        mLastReply = reply;
        if (reply == null) {
            progressDialogHandler.sendEmptyMessage(2);
            Object certificate = mCommandResultController.getExtraInfo(QBW_AuthenticationAPI.EXTRA_REJECTED_CERTIFICATE);
            if (certificate instanceof X509Certificate) {
                showVerifyCertificateConfirmDlgV3(mLoginListener, mServer, describe((X509Certificate) certificate), mConnectAddress);
            } else if (!mServer.getQid().isEmpty()) {
                showCloudServerErrorConfirmDlg(mLoginListener, mServer);
            } else {
                showConnectErrorDlg(mLoginListener, mServer);
            }
            return;
        }
        int error = reply.optInt("errorCode", 0);
        switch (error) {
            case 0:
                if (isOtherDevice(reply)) {
                    progressDialogHandler.sendEmptyMessage(2);
                    showIPchangeDlg(mLoginListener, mServer);
                } else {
                    succeeded(reply);
                }
                break;
            case 1:
                progressDialogHandler.sendEmptyMessage(2);
                showLoginUsernamePasswordErrorDlg(mLoginListener, mServer, !mServer.getQid().isEmpty());
                break;
            case 4:
            case 5:
                mMainHandler.post(() -> showSecurityLogin(reply.optInt("verifyType", 0), error == 5));
                break;
            case 6:
                progressDialogHandler.sendEmptyMessage(2);
                if (mSupportRedirect && !mUseSsl) {
                    showForceSSLRedirectDlg(mLoginListener, mServer);
                } else {
                    showConnectErrorDlg(mLoginListener, mServer);
                }
                break;
            case 7:
                progressDialogHandler.sendEmptyMessage(2);
                showQidLoginConfirmDlg(mLoginListener, mServer);
                break;
            case 9:
                progressDialogHandler.sendEmptyMessage(2);
                showAPPLoginConnectErrorDlg(mLoginListener, mServer);
                break;
            default:
                finish();
        }
    }

    private boolean isOtherDevice(JSONObject reply) {
        String cuid = reply.optString("cuid");
        String mac0 = reply.optString("mac0");
        return (!mServer.getCuid().isEmpty() && !cuid.isEmpty() && !cuid.equalsIgnoreCase(mServer.getCuid()))
                || (!mServer.getMAC0().isEmpty() && !mac0.isEmpty() && !mac0.equalsIgnoreCase(mServer.getMAC0()));
    }

    private void succeeded(JSONObject reply) {
        mCommandResultController.setErrorCode(0);
        mNewSession = mAuthAPI.newSession(mServer, reply, mUseSsl);
        String address = mCommandResultController.getLastConnectionIP();
        mMainHandler.post(() -> {
            closeSecurityLogin();
            if (mLoginListener != null) {
                mLoginListener.sendInformation(address);
                mLoginListener.notifyConnectionTypeChange(address.equals(mServer.getExternalIP()) ? "WAN" : "LAN");
                if (reply.has("battery")) {
                    mLoginListener.notifyBatteryInfo(reply.optString("battery"), reply.optString("charging"));
                }
            }
        });
        finish();
    }

    private void declined(LoginServerStatusListener listener) {
        mCommandResultController.setErrorCode(94);
        progressDialogHandler.sendEmptyMessage(0);
        mMainHandler.post(() -> {
            if (mLoginListener != null) {
                mLoginListener.notifyOnNasLoginEnd(mServer, mConnectAddress);
            }
            if (listener != null) {
                listener.loginFinished(mLaunchBehavior, mNewSession, mCommandResultController);
            }
        });
    }

    private void finish() {
        progressDialogHandler.sendEmptyMessage(0);
        mMainHandler.post(() -> {
            if (mCancel.isCancelled() || mLoginListener == null) {
                return;
            }
            mLoginListener.notifyOnNasLoginEnd(mServer, mConnectAddress);
            mLoginListener.loginFinished(mLaunchBehavior, mNewSession, mCommandResultController);
        });
    }

    private void showSecurityLogin(int verifyType, boolean wrongCode) {
        progressDialogHandler.sendEmptyMessage(2);
        if (mCancel.isCancelled()) {
            return;
        }
        if (mSecurityLoginFragment != null && mSecurityLoginFragment.isAdded()) {
            mSecurityLoginFragment.onVerifyFailed(wrongCode);
            return;
        }
        if (!(mContext instanceof QBU_Toolbar)) {
            finish();
            return;
        }
        QBW_SecurityLoginFragment fragment = createSecurityLoginFragment();
        Bundle args = new Bundle();
        args.putInt("LastVerifyType", verifyType);
        fragment.setArguments(args);
        fragment.setOnVerifyListener(new QBW_SecurityLoginFragment.OnVerifyListener() {
            @Override
            public void onVerify(String code) {
                mOtp = code;
                retry();
            }

            @Override
            public void onCancel() {
                mSecurityLoginFragment = null;
                declined(mLoginListener);
            }
        });
        mSecurityLoginFragment = fragment;
        if (mLoginListener != null) {
            mLoginListener.notifyTwoStepVerification(true);
        }
        ((QBU_Toolbar) mContext).addFragmentToMainContainer(fragment, true);
    }

    private void closeSecurityLogin() {
        if (mSecurityLoginFragment != null) {
            mSecurityLoginFragment.closeVerification();
            mSecurityLoginFragment = null;
        }
    }

    private void showConfirmDlg(String title, String message, Runnable onYes, Runnable onNo) {
        mMainHandler.post(() -> QBU_DialogMgr.getInstance().createDialog(mContext, QBU_DialogDef.MessageDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveBtnStringResId(com.lanmetro.base.ui.R.string.yes)
                .setPositiveBtnClickListener((dialog, which) -> onYes.run())
                .setNegativeBtnStringResId(com.lanmetro.base.ui.R.string.no)
                .setNegativeBtnClickListener((dialog, which) -> onNo.run())
                .setShowPositiveBtn(true)
                .setShowNegativeBtn(true)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .show());
    }

    private static String describe(X509Certificate certificate) {
        String fingerprint;
        try {
            fingerprint = CertificateHelper.fingerprint(certificate);
        } catch (Exception e) {
            fingerprint = "";
        }
        return "Subject: " + certificate.getSubjectX500Principal().getName()
                + "\nIssuer: " + certificate.getIssuerX500Principal().getName()
                + "\nValid until: " + certificate.getNotAfter()
                + "\nSHA-256: " + fingerprint;
    }

    /** Receives the outcome of a login; QBW_LoginStatusListener extends it. */
    public interface LoginServerStatusListener {
        void loginFinished(int launchBehavior, QCL_Session newSession, QBW_CommandResultController commandResultController);
    }

    /** Gets the progress messages (what 0, 1, 2) on the main thread; a subclass shows them. */
    public static class LoadingDialogHandler extends Handler {
        public LoadingDialogHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // No loading view of its own: a subclass handler shows one.
        }
    }

    public abstract static class Builder {
        private final Context mContext;
        private QBW_AuthenticationAPI mAuthAPI;
        private int mOemType = 0;
        private int mLaunchBehavior = 0;
        private boolean mSupportRedirect = false;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI buildAuthAPI) {
            mAuthAPI = buildAuthAPI;
            return this;
        }

        /** The maker's OEM variant; this stand-in has one variant and keeps the value only. */
        public Builder setOemType(int buildOemType) {
            mOemType = buildOemType;
            return this;
        }

        /** Passed back as the first argument of loginFinished. */
        public Builder setLaunchBehavior(int behavior) {
            mLaunchBehavior = behavior;
            return this;
        }

        /** Whether an HTTPS-only NAS may be reached by switching to HTTPS. */
        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        public abstract QBW_NASLoginHandler create();
    }
}
