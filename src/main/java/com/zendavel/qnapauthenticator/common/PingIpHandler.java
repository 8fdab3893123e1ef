/*
 * Drives a connection check to a server by reusing the inherited login flow of
 * QBW_NASLoginHandler, but shows its own dialogs through a QAuthDialog. ping starts the flow, and
 * the base class calls back into the overridden dialog hooks and posts progress messages to
 * LoadingDialogHandler. A QtsHttpCancelController is shared by all of these. Once the loading
 * dialog's cancel button sets it, each overridden dialog hook stops showing anything. The error
 * hooks all go through showConnectErrorDlg, which reports result code 52 to the listener.
 * PingIpStatusListener reduces the base listener to two callbacks, finish and cancel.
 */
package com.zendavel.qnapauthenticator.common;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.boundaccount.ui.SecurityLoginFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.securitylogin.QBW_SecurityLoginFragment;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

public class PingIpHandler extends QBW_NASLoginHandler {


    private final QAuthDialog mQAuthDialog;

    /**
     * Checked before every dialog hook shows anything; it is replaced only through the Builder, so
     * a caller can pass in a controller it also holds.
     */
    private QtsHttpCancelController mCancelController;

    protected PingIpHandler(Builder buider) {
        super(buider);
        mQAuthDialog = buider.nasAccountDialog;
        mCancelController = buider.cancelController;
        // Both inherited handler fields point at the subclass handler, so progress messages from
        // the base flow reach this class's loading dialog.
        this.mLoadingDialogHandler = new LoadingDialogHandler();
        this.progressDialogHandler = this.mLoadingDialogHandler;
    }

    @Override
    protected QBW_SecurityLoginFragment createSecurityLoginFragment() {
        return new SecurityLoginFragment();
    }

    @Override
    protected void showForceSSLRedirectDlg(QBW_NASLoginHandler.LoginServerStatusListener listener, QCL_Server server) {
        // Open dialogs are closed even when the flow was cancelled, before the cancel check
        // decides whether the base dialog appears.
        closeAllDialog();
        if (!mCancelController.isCancelled())
            super.showForceSSLRedirectDlg(listener, server);
    }

    @Override
    protected void showVerifyCertificateConfirmDlgV3(LoginServerStatusListener statusListener, QCL_Server server, String certificateInfo, QCL_IPInfoItem ipInfo) {
        closeAllDialog();
        if (!mCancelController.isCancelled())
            super.showVerifyCertificateConfirmDlgV3(statusListener, server, certificateInfo, ipInfo);
    }

    @Override
    protected void showLoginUsernamePasswordErrorDlg(QBW_NASLoginHandler.LoginServerStatusListener listener, QCL_Server server, final boolean enableQid) {
        // The QID flag is ignored; a bad-credentials failure is shown as the generic connection
        // failure.
        showConnectErrorDlg(listener, server);
    }

    @Override
    protected void showConnectErrorDlg(final QBW_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server server) {
        // When cancelled, the listener gets no loginFinished call from this path.
        if (mCancelController.isCancelled())
            return;
        ((Activity) mContext).runOnUiThread(() -> {
            // The logged error code comes from the cancel controller's result controller, while
            // the listener is given mCommandResultController.
            DebugLog.log("Connection error:" + mCancelController.getCommandResultController().getErrorCode()
                    + " at " + server.getName());
            mQAuthDialog.showConnectionFailedDialog(mContext, (dlg, which) -> {
                if (listener != null) {
                    listener.loginFinished(52, mNewSession, mCommandResultController);
                }
            });
        });
    }

    @Override
    protected void showIPchangeDlg(QBW_NASLoginHandler.LoginServerStatusListener listener, QCL_Server server) {
        closeAllDialog();
        if (!mCancelController.isCancelled())
            super.showIPchangeDlg(listener, server);
    }

    @Override
    protected void showCloudServerErrorConfirmDlg(LoginServerStatusListener listener, final QCL_Server server) {
        showConnectErrorDlg(listener, server);
    }

    @Override
    protected void showAPPLoginConnectErrorDlg(LoginServerStatusListener listener, final QCL_Server server) {
        showConnectErrorDlg(listener, server);
    }

    @Override
    protected void showQidLoginConfirmDlg(QBW_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server server) {
        if (mCancelController.isCancelled())
            return;
        ((Activity) mContext).runOnUiThread(() -> mQAuthDialog.showQidSuggestDialog(mContext, (dlg, which) -> {
            if (listener != null) {
                listener.loginFinished(60, mNewSession, mCommandResultController);
            }
        }, (dlg, which) -> {
            if (listener != null) {
                listener.loginFinished(52, mNewSession, mCommandResultController);
            }
        }));
    }

    /**
     * Cancel notification from the loading dialog reaches the caller only if mLoginListener is a
     * PingIpStatusListener.
     */
    public void ping(final QBW_LoginStatusListener listener, QCL_Server loginServer, QCL_IPInfoItem connectAddr) {
        NASLoginWithUDP(listener, loginServer, connectAddr);
    }

    /**
     * Drops pending messages of all three kinds LoadingDialogHandler handles, so a queued show or
     * dismiss of the loading dialog will not run later.
     */
    public void removeLoadingDialogHandlerMsg(){
        mLoadingDialogHandler.removeMessages(0);
        mLoadingDialogHandler.removeMessages(2);
        mLoadingDialogHandler.removeMessages(1);
    }

    /**
     * Runs on the UI thread and closes both this handler's QAuthDialog and whatever dialog
     * QBU_DialogMgr holds.
     */
    private void closeAllDialog() {
        ((Activity) mContext).runOnUiThread(() -> {
            mQAuthDialog.dismiss();
            QBU_DialogMgr.getInstance().closeDialog();
        });
    }

    /**
     * Each overridden setter returns Builder rather than the base builder type, so a chain can end
     * in create() and still yield a PingIpHandler.
     */
    public static class Builder extends QBW_NASLoginHandler.Builder {

        private final QAuthDialog nasAccountDialog;

        /**
         * Defaults to a fresh controller, so a handler built without setCancelController still has
         * a non-null one.
         */
        private QtsHttpCancelController cancelController = new QtsHttpCancelController();

        public Builder(Context context, QAuthDialog nasAccountDialog) {
            super(context);
            this.nasAccountDialog = nasAccountDialog;
        }

        @Override
        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI buildAuthAPI) {
            super.setQBW_AuthenticationAPI(buildAuthAPI);
            return this;
        }

        @Override
        public Builder setOemType(int buildOemType) {
            super.setOemType(buildOemType);
            return this;
        }

        @Override
        public Builder setLaunchBehavior(int behavior) {
            super.setLaunchBehavior(behavior);
            return this;
        }

        @Override
        public Builder setSupportRedirect(boolean supportRedirect) {
            super.setSupportRedirect(supportRedirect);
            return this;
        }

        public Builder setCancelController(QtsHttpCancelController cancelController) {
            this.cancelController = cancelController;
            return this;
        }

        @Override
        public PingIpHandler create() {
            return new PingIpHandler(this);
        }
    }

    public class LoadingDialogHandler extends QBW_NASLoginHandler.LoadingDialogHandler {

        @Override
        public void handleMessage(Message message) {
            // Messages handled off the main looper are dropped, since the dialog must only be
            // touched from the UI thread.
            if (Looper.myLooper() != Looper.getMainLooper())
                return;
            switch (message.what) {
                case 1:
                    String connectString = CommonResource.genConnectingString(mContext, "");
                    mQAuthDialog.showLoadingDialog(mContext, connectString, (dlg, which) -> {
                        // The steps run in this order: cancel() stops the base flow, then the flag
                        // silences later dialog hooks, then the listener is told, with the same
                        // controller passed along.
                        cancel();
                        mCancelController.setCancel();
                        if (mLoginListener instanceof PingIpStatusListener)
                            ((PingIpStatusListener) mLoginListener).onCanceled(mCancelController);
                    });
                    break;
                // Messages 0 and 2 both dismiss the dialog; message 1 is the only one that shows
                // it.
                case 0:
                case 2:
                    mQAuthDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Every base callback is made final, mostly as no-ops, so a subclass implements only
     * onPingFinished and onCanceled.
     */
    public abstract static class PingIpStatusListener implements QBW_LoginStatusListener {
        protected abstract void onPingFinished(final int error, QCL_Session newSession, final QBW_CommandResultController commandResultController);

        protected abstract void onCanceled(QtsHttpCancelController controller);

        @Override
        public final void sendInformation(String str) {
        }

        @Override
        public final void notifyBatteryInfo(String batteryLevel, String chargingStatus) {
        }

        @Override
        public final void notifyConnectionTypeChange(String connectionType) {
        }

        @Override
        public final void loginFinished(int error, QCL_Session newSession, QBW_CommandResultController commandResultController) {
            DebugLog.log("onPingFinished");
            // Passes the error code, session and result controller unchanged, for example 52 after
            // a connection failure or 60 from the QID dialog's first button.
            onPingFinished(error, newSession, commandResultController);
        }

        @Override
        public final void notifyTwoStepVerification(boolean isValid) {
        }

        @Override
        public final void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem currentConnectAddress) {
            DebugLog.log("notifyOnNasLoginStart");
        }

        @Override
        public final void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem currentConnectAddress) {
            DebugLog.log("notifyOnNasLoginEnd");
        }

        @Override
        public final void updateServerAsForceSSL(QCL_Server server) {
            DebugLog.log("");
        }
    }
}
