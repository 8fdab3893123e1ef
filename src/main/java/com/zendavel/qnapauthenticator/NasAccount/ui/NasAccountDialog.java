/*
 * Builds and shows this screen's modal dialogs: a loading spinner, the login approval or
 * verification-code sheet, the account-bound completion page, and plain, two-button or icon
 * message boxes. Most show methods first ask the shared QBU_DialogMgr singleton to close its
 * current dialog. They then build a non-cancelable MessageDialog with its builder and store the
 * shown Dialog in mShowingDialog from the showAndGetDialog callback. dismiss and isShowing act
 * only on that stored dialog. The loading state also keeps dialogType and a cancel listener, so a
 * repeated loading call can change the text in place instead of rebuilding the dialog.
 */
package com.zendavel.qnapauthenticator.NasAccount.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentManager;

import com.zendavel.qnapauthenticator.NasAccount.Data.LoginRequestDetail;
import com.zendavel.qnapauthenticator.NasAccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogFullScreenBase;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.debugtools.DebugLog;

public class NasAccountDialog {

    public interface OnEmailSettingListener{
        void onNext(String email, boolean allowPush, boolean acceptLogin);
    }

    /**
     * Values for dialogType: NONE after dismiss, and LOADING while the three-argument loading
     * dialog with its cancel button is up.
     */
    private final int DIALOG_TYPE_NONE = 0;
    private final int DIALOG_TYPE_LOADING = 1;

    /**
     * Holds the dialog that a show method last reported through its callback; dismiss closes and
     * clears it, and a later show that reports its dialog overwrites it.
     */
    private Dialog mShowingDialog = null;

    private int dialogType = DIALOG_TYPE_NONE;

    /**
     * Kept in a field rather than captured by the click lambda, so an in-place update of a loading
     * dialog that is still showing can swap it.
     */
    private DialogInterface.OnClickListener mOnLoadingDialogCancelClicked = null;

    /**
     * Shows a spinner with the default loading text and no button, sized from a dimension; it
     * leaves dialogType and the cancel listener as they are.
     */
    public void showLoadingDialog(Context context) {
        try {
            View dialogView = View.inflate(context, R.layout.dialog_loading_progress, null);
            TextView tvDescription = dialogView.findViewById(R.id.tv_loading_des);
            ImageView ivProgress = dialogView.findViewById(R.id.iv_loading_progress);

            tvDescription.setText(context.getString(R.string.loading));
            // The spinner only animates when the layout's drawable is Animatable; any other
            // drawable stays still.
            if (ivProgress.getDrawable() instanceof Animatable) {
                ((Animatable)ivProgress.getDrawable()).start();
            }

            // Asks the manager to close its current dialog before building the new one.
            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setCustomView(dialogView)
                    .setCancelable(false)
                    .showAndGetDialog((Dialog qbu_dlg) -> {
                        // Window width is twice the circle dimension, for example a 60px dimension
                        // gives a 120px wide window, and the height wraps the content.
                        int size = context.getResources().getDimensionPixelOffset(R.dimen.dialog_loading_circle_width_height) * 2;
                        qbu_dlg.getWindow().setLayout(size, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mShowingDialog = qbu_dlg;
                    });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void showLoadingDialog(Context context, String msg, DialogInterface.OnClickListener onCancelLoadingListener) {
        try {
            // Reuse path: while the loading dialog is still showing, only the cancel listener and
            // the message change, and no new dialog is built.
            if(dialogType == DIALOG_TYPE_LOADING && isShowing()){
                mOnLoadingDialogCancelClicked = onCancelLoadingListener;
                TextView tvDescription = mShowingDialog.findViewById(R.id.tv_loading_des);
                tvDescription.setText(msg);
            } else {
                // dismiss also clears the listener and the type, which is why both are assigned
                // only after it runs.
                dismiss();

                mOnLoadingDialogCancelClicked = onCancelLoadingListener;

                dialogType = DIALOG_TYPE_LOADING;

                View dialogView = View.inflate(context, R.layout.dialog_loading_progress, null);
                TextView tvDescription = dialogView.findViewById(R.id.tv_loading_des);
                ImageView ivProgress = dialogView.findViewById(R.id.iv_loading_progress);
                View marginView = dialogView.findViewById(R.id.view_margin_bottom);

                // This variant hides the bottom spacer view because a cancel button sits below the
                // text.
                marginView.setVisibility(View.GONE);
                tvDescription.setText(msg);
                if (ivProgress.getDrawable() instanceof Animatable) {
                    ((Animatable) ivProgress.getDrawable()).start();
                }

                QBU_DialogMgr.getInstance().closeDialog();
                QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                        .setCustomView(dialogView)
                        .setCancelable(false)
                        .setPositiveBtnStringResId(R.string.cancel)
                        .setPositiveBtnClickListener((DialogInterface dialog, int which) -> {
                            // Closes the dialog first, then calls the listener read from the field
                            // at click time, so a listener swapped in by a later update is the one
                            // that runs.
                            dialog.dismiss();
                            if(mOnLoadingDialogCancelClicked != null) {
                                mOnLoadingDialogCancelClicked.onClick(dialog, which);
                            }
                        })
                        .setShowPositiveBtn(true)
                        .showAndGetDialog((Dialog qbu_dlg) -> {
                            DisplayMetrics metrics = qbu_dlg.getContext().getResources().getDisplayMetrics();
                            // Width is seven ninths of the shorter screen side, so it is the same
                            // in portrait and landscape: for 1080x2340 it is 1080*7/9 = 840px.
                            // Multiplying before dividing keeps integer math from turning 7/9 into
                            // 0.
                            int width = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 9;
                            qbu_dlg.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                            mShowingDialog = qbu_dlg;
                        });
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Approval variant: the accept button is shown and the second button is labelled as deny.
     */
    public void showApproveDialog(Context context, NasAccount nasAccount, LoginRequestDetail requestDetail, View.OnClickListener onAccept, View.OnClickListener onDecline) {
        showLoginRequestDialog(context, nasAccount, requestDetail,
                R.string.approve_login_dialog_title,
                        R.string.approve_login_msg,
                onAccept,
                R.string.approve_login_dialog_deny,onDecline);
    }

    /**
     * Verification-code variant: a null onAccept hides the accept button, which leaves a single
     * close button.
     */
    public void showVerificationCodeDialog(Context context, NasAccount nasAccount, LoginRequestDetail requestDetail, View.OnClickListener onDismiss) {
        showLoginRequestDialog(context, nasAccount, requestDetail,
                R.string.verification_code_login_dialog_title,
                R.string.verification_code_msg,
                null,
                R.string.str_close, onDismiss);
    }

    /**
     * Fills the login-request layout from the account and the request details, then shows it at
     * the bottom of the screen. A null onAccept hides the accept button. The second button always
     * dismisses this dialog before it calls onDecline.
     */
    private void showLoginRequestDialog(Context context, NasAccount nasAccount, LoginRequestDetail requestDetail,
                                        int titleId, int alertMsgId,
                                        View.OnClickListener onAccept,
                                        int btnDeclineResId,
                                        View.OnClickListener onDecline) {

        dismiss();

        try {
            View dialogView = View.inflate(context, R.layout.dialog_approve_login, null);
            AppCompatButton btnAccept = dialogView.findViewById(R.id.btn_approve_accept);
            AppCompatButton btnDecline = dialogView.findViewById(R.id.btn_approve_deny);
            TextView tvTitle = dialogView.findViewById(R.id.tv_approve_title);
            TextView tvAlertMode = dialogView.findViewById(R.id.tv_approve_alert);
            TextView tvAccountName = dialogView.findViewById(R.id.tv_approve_account_name);
            TextView tvCode = dialogView.findViewById(R.id.tv_approve_code);
            TextView tvDevice = dialogView.findViewById(R.id.tv_approve_notice_device);
            TextView tvLocation = dialogView.findViewById(R.id.tv_approve_notice_location);
            TextView tvTime = dialogView.findViewById(R.id.tv_approve_notice_time);
            Group noticeLocationGroup = dialogView.findViewById(R.id.group_approve_notice_location);
            ImageView ivNasIcon = dialogView.findViewById(R.id.iv_approve_nas_icon);

            tvTitle.setText(titleId);
            // Shown as username@name, so a user admin on a device named nas1 reads admin@nas1.
            tvAccountName.setText(nasAccount.getUsername() + "@" + nasAccount.getName());

            tvCode.setText(requestDetail.verifyCode);
            tvAlertMode.setText(alertMsgId);

            if(onAccept == null) {
                btnAccept.setVisibility(View.GONE);
            } else {
                // Accept does not dismiss the dialog, unlike the decline button below, so the
                // caller's listener has to close it.
                btnAccept.setOnClickListener((View v) -> {
                    if(onAccept != null) {
                        onAccept.onClick(v);
                    }
                });
            }

            btnDecline.setText(btnDeclineResId);
            btnDecline.setOnClickListener(v -> {
                dismiss();
                if(onDecline != null) {
                    onDecline.onClick(v);
                }
            });

            tvDevice.setText(requestDetail.webApp);
            tvTime.setText(requestDetail.getReceivedTimeString(context.getResources()));
            // An empty geo hides the whole location group instead of showing a blank value.
            if(!requestDetail.geo.isEmpty()) {
                tvLocation.setText(requestDetail.geo);
            } else {
                noticeLocationGroup.setVisibility(View.GONE);
            }

            CommonResource.showDeviceIcon(context, ivNasIcon, nasAccount.getDisplayModelName());

            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setCustomView(dialogView)
                    .setCancelable(false)
                    .showAndGetDialog((Dialog qbu_dlg) -> {
                        mShowingDialog = qbu_dlg;
                        Window window = qbu_dlg.getWindow();
                        // Anchored to the bottom, with a width of thirteen fifteenths of the
                        // shorter screen side: for 1080x2340 it is 1080*13/15 = 936px.
                        window.setGravity(Gravity.BOTTOM);
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        int width = Math.min(metrics.widthPixels, metrics.heightPixels) * 13 / 15;
                        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Shows a full-screen page with no toolbar that confirms the account was added or updated,
     * plus a finish button. Unlike the other show methods it goes through a dialog fragment and
     * needs a FragmentManager; given null, it only logs and shows nothing.
     */
    public void showAccountBindedDialog(Context context, NasAccount nasAccount,
                                        FragmentManager fragmentManager,
                                        boolean isAdded,
                                        View.OnClickListener clickBack) {
        dismiss();

        View dialogView = View.inflate(context, R.layout.dialog_account_binded, null);
        AppCompatButton btnFinish = dialogView.findViewById(R.id.btn_finish);
        TextView tvTitle = dialogView.findViewById(R.id.tv_finish_title);
        TextView tvDecription = dialogView.findViewById(R.id.tv_finish_decryption);

        tvTitle.setText(isAdded ? R.string.finish_account_added : R.string.finish_account_updated);

        String otherDeviceMethod;
        // Picks how the description names the other-device method: auth types 2 and 16 share the
        // QR-code text, 8 uses the verify-code text, and any other value falls back to the approve
        // text.
        switch (nasAccount.getAuthType()) {
            case 2:
                otherDeviceMethod = context.getString(R.string.qbu_2sv_another_qr_code);
                break;
            case 8:
                otherDeviceMethod = context.getString(R.string.qbu_2sv_another_verify_code);
                break;
            case 16:
                otherDeviceMethod = context.getString(R.string.qbu_2sv_another_qr_code);
                break;
            default:
                otherDeviceMethod = context.getString(R.string.qbu_2sv_another_approve);
                break;
        }
        tvDecription.setText(context.getString(R.string.finish_dialog_decryption, otherDeviceMethod));

        // Finish dismisses before calling back, so the stored dialog is already cleared when
        // clickBack runs.
        btnFinish.setOnClickListener((View v) -> {
            dismiss();
            if(clickBack != null) {
                clickBack.onClick(v);
            }
        });

        QBU_DialogFullScreenBase fullScreenBase = new QBU_DialogFullScreenBase("", dialogView);
        fullScreenBase.setIsShowToolbar(false);
        fullScreenBase.setCancelable(false);
        // The fragment hands over its Dialog only once it is shown; storing it here lets dismiss
        // close this page like the others.
        fullScreenBase.setCallback(new QBU_DialogFullScreenBase.NoticeDialogListener() {
            @Override
            public void onDialogShow(Dialog dlg) {
                mShowingDialog = dlg;
            }

            @Override
            public void onDialogDismiss() {
            }
        });

        try {
            if (fragmentManager == null) {
                DebugLog.log("fragmentManager must not be null.");
            } else {
                fullScreenBase.show(fragmentManager, null);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Passing 0 as the message id makes the message null, so only the title and an OK button
     * appear.
     */
    public void showNoNetworkDialog(Context context, DialogInterface.OnClickListener onCancelListener) {
        dismiss();

        showMessageDialog(
                context,
                R.string.network_connection_failed,
                0,
                R.string.ok,
                onCancelListener);
    }

    public void showConnectionFailedDialog(Context context, DialogInterface.OnClickListener onCancelListener) {
        dismiss();

        showMessageDialog(
                context,
                R.string.connection_failed,
                R.string.failed_accept_login_message,
                R.string.ok,
                onCancelListener);
    }

    public void showInvalidRequestDialog(Context context, DialogInterface.OnClickListener onCancelListener) {
        dismiss();

        // Passes 0 as the button label id, which goes unchanged to setPositiveBtnStringResId.
        showMessageDialog(
                context,
                R.string.failed_invalid_qr_code_title,
                R.string.failed_login_no_match_account_msg,
                0,
                onCancelListener);
    }

    /**
     * Resolves the ids into strings and treats any id that is not above 0 as absent: the title
     * becomes an empty string and the message becomes null. A null context is logged and nothing
     * is shown.
     */
    public void showMessageDialog(Context context, int iTitle, int iMsg, int iBtnLabel, DialogInterface.OnClickListener onCancelListener) {
        if(context == null){
            DebugLog.log("showMessageDialog null context");
            return;
        }

        String title = "";
        if(iTitle > 0){
            title = context.getString(iTitle);
        }

        String msg = null;
        if(iMsg > 0){
            msg = context.getString(iMsg);
        }

        showMessageDialog(context, title, msg, iBtnLabel, onCancelListener);
    }

    public void showMessageDialog(Context context, String title, String msg, int iBtnLabel, DialogInterface.OnClickListener onCancelListener) {
        try {
            // Single-button box: the positive button carries iBtnLabel and calls onCancelListener
            // when clicked.
            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCustomView(null)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(iBtnLabel)
                    .setPositiveBtnClickListener(onCancelListener)
                    .setShowPositiveBtn(true)
                    .showAndGetDialog((Dialog qbu_dlg) -> {
                        mShowingDialog = qbu_dlg;
                    });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Uses the same id rules as the one-button overload: an id that is not above 0 gives an empty
     * title or a null message.
     */
    public void showMessageDialog(Context context, int iTitle, int iMsg, int iBtn1, DialogInterface.OnClickListener onCancelListener, int iBtn2, DialogInterface.OnClickListener onOkListener) {
        String title = "";
        if(iTitle > 0){
            title = context.getString(iTitle);
        }

        String msg = null;
        if(iMsg > 0){
            msg = context.getString(iMsg);
        }

        showMessageDialog(context, title, msg, iBtn1, onCancelListener, iBtn2, onOkListener);
    }

    /**
     * Two-button box: iBtn1 labels the positive button, which runs onCancelListener, and iBtn2
     * labels the negative button, which runs onOkListener.
     */
    public void showMessageDialog(Context context, String title, String msg, int iBtn1, DialogInterface.OnClickListener onCancelListener, int iBtn2, DialogInterface.OnClickListener onOkListener) {
        try {
            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCustomView(null)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(iBtn1)
                    .setPositiveBtnClickListener(onCancelListener)
                    .setNegativeBtnStringResId(iBtn2)
                    .setNegativeBtnClickListener(onOkListener)
                    .setShowPositiveBtn(true)
                    .setShowNegativeBtn(true)
                    .showAndGetDialog((Dialog qbu_dlg) -> {
                        mShowingDialog = qbu_dlg;
                    });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Icon box that also ignores touches outside the window. It calls show instead of
     * showAndGetDialog, so mShowingDialog keeps its previous value.
     */
    public void showIconMessageDialog(Context context, String title, String msg, int iconResId,
                                         int iBtn1, DialogInterface.OnClickListener onCancelListener, int iBtn2, DialogInterface.OnClickListener onOkListener) {
        QBU_DialogMgr.getInstance().closeDialog();
        QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                .setTitle(title)
                .setMessage(msg)
                .setIconResID(iconResId)
                .setShowPositiveBtn(true)
                .setPositiveBtnStringResId(iBtn1)
                .setShowNegativeBtn(true)
                .setNegativeBtnStringResId(iBtn2)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositiveBtnClickListener(onCancelListener)
                .setNegativeBtnClickListener(onOkListener)
                .show();
    }

    /**
     * Shown after a failed connection: the positive button runs onYesListener and the close button
     * runs onNoListener.
     */
    public void showQidSuggestDialog(
            Context context,
            DialogInterface.OnClickListener onYesListener,
            DialogInterface.OnClickListener onNoListener) {
        try {
            String title = context.getString(R.string.connection_failed);
            String msg = context.getString(R.string.failed_qid_suggest_to_login_msg);
            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCustomView(null)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(R.string.failed_qid_suggest_to_login_pos_btn)
                    .setPositiveBtnClickListener(onYesListener)
                    .setShowPositiveBtn(true)
                    .setNegativeBtnStringResId(R.string.str_close)
                    .setNegativeBtnClickListener(onNoListener)
                    .setShowNegativeBtn(true)
                    .showAndGetDialog((Dialog qbu_dlg) -> {
                        mShowingDialog = qbu_dlg;
                    });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Clears the listener and the type even when no dialog is stored, so show methods can call it
     * before building a new dialog.
     */
    public void dismiss() {
        if (mShowingDialog != null) {
            mShowingDialog.dismiss();
            mShowingDialog = null;
        }

        mOnLoadingDialogCancelClicked = null;

        dialogType = DIALOG_TYPE_NONE;
    }

    /**
     * Both checks are needed: a dialog closed without this class's dismiss still leaves
     * mShowingDialog set, and the isShowing call covers that case.
     */
    public boolean isShowing() {
        return mShowingDialog != null && mShowingDialog.isShowing();
    }
}
