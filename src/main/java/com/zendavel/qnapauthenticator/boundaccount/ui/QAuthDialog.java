/*
 * Builds and shows the app's dialogs: a loading spinner, login approval and verification-code
 * prompts, an "account bound" confirmation, and plain message prompts. Most of them go through a
 * shared dialog manager. The confirmation instead uses a full-screen dialog fragment. Every path
 * that records its result stores the live Dialog in mShowingDialog, so that dismiss() and
 * isShowing() act on whatever is currently up. Most show paths first clear the previous dialog
 * with dismiss(), the manager's closeDialog(), or both. dialogType and the stored cancel listener
 * let a repeated loading call update the open spinner in place.
 */
package com.zendavel.qnapauthenticator.boundaccount.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import com.zendavel.qnapauthenticator.OTP.Utility.Tools;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.LoginRequestDetail;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogFullScreenBase;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.debugtools.DebugLog;

public class QAuthDialog {
    /**
     * Only two states exist. LOADING is set solely by the three-argument showLoadingDialog, and
     * every other path that writes this field sets it back to NONE.
     */
    private final int DIALOG_TYPE_NONE = 0;
    private final int DIALOG_TYPE_LOADING = 1;

    /**
     * Assigned inside the manager's or fragment's show callback, so it is non-null only once a
     * dialog has actually appeared. It is cleared only by dismiss(). A dialog closed another way
     * can leave it set, which is why isShowing() also asks the Dialog itself.
     */
    private Dialog mShowingDialog = null;
    private int dialogType = DIALOG_TYPE_NONE;
    /**
     * Kept in a field rather than captured by the button lambda. A repeat loading call can then
     * swap the listener while the already-built Cancel button keeps reading this field at click
     * time.
     */
    private DialogInterface.OnClickListener mOnLoadingDialogCancelClicked = null;

    public QAuthDialog() {
        // empty constructor
    }

    /**
     * Loading spinner with a fixed caption and no buttons. It does not call dismiss() first, and
     * it clears dialogType rather than marking it as loading.
     */
    public void showLoadingDialog(Context context) {
        try {
            // Inflated with no parent. The manager attaches the view as the dialog's custom
            // content.
            View  dialogView = View.inflate(context, R.layout.dialog_loading_progress, null);

            TextView descText = dialogView.findViewById(R.id.tv_loading_des);
            ImageView progressImage = dialogView.findViewById(R.id.iv_loading_progress);
            descText.setText(context.getString(R.string.loading));

            // Only animated drawables are started. A static drawable is simply shown as it is.
            Drawable drawable = progressImage.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) progressImage.getDrawable()).start();
            }

            dialogType = DIALOG_TYPE_NONE;
            // Closing the manager's current dialog first keeps it to a single dialog before the
            // new one is created.
            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setCustomView(dialogView)
                    .setCancelable(false)
                    .showAndGetDialog(dialog -> {
                // Twice the spinner's circle size in pixels, with wrap-content height.
                int width = context.getResources().getDimensionPixelOffset(R.dimen.dialog_loading_circle_width_height) * 2;
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Recorded only after the dialog is shown, so that dismiss() can later close this
                // spinner.
                mShowingDialog = dialog;
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Shows a spinner with a caller-supplied message and a Cancel button, or updates the spinner
     * if it is already up. Cancel dismisses the dialog and then calls whichever listener was
     * stored most recently.
     */
    public void showLoadingDialog(Context context, String msg, DialogInterface.OnClickListener onCancelClicked) {
        try {
            // A second call while the loading dialog is still up only swaps the cancel listener
            // and changes the text, so the spinner is not torn down and rebuilt. The dialog from
            // the one-argument showLoadingDialog never takes this path, because that method clears
            // dialogType.
            if(dialogType == DIALOG_TYPE_LOADING && isShowing()){
                // Reassigned without rebuilding. The existing Cancel button reads the field, so
                // the new listener takes effect at once.
                mOnLoadingDialogCancelClicked = onCancelClicked;
                // Looked up on the live dialog, because the custom view now belongs to that
                // dialog's window.
                TextView descText = mShowingDialog.findViewById(R.id.tv_loading_des);
                descText.setText(msg);
            }else {
                // dismiss() nulls the listener and resets dialogType, so both must be set after
                // this call, never before it.
                dismiss();

                mOnLoadingDialogCancelClicked = onCancelClicked;
                dialogType = DIALOG_TYPE_LOADING;

                View  dialogView = View.inflate(context, R.layout.dialog_loading_progress, null);
                TextView descText = dialogView.findViewById(R.id.tv_loading_des);
                ImageView progressImage = dialogView.findViewById(R.id.iv_loading_progress);
                // Hides the bottom spacer view that the one-argument version keeps visible.
                dialogView.findViewById(R.id.view_margin_bottom).setVisibility(View.GONE);
                descText.setText(msg);

                Drawable drawable = progressImage.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) progressImage.getDrawable()).start();
                }

                QBU_DialogMgr.getInstance().closeDialog();
                QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                        .setCustomView(dialogView)
                        .setCancelable(false)
                        .setPositiveBtnStringResId(R.string.cancel)
                        .setPositiveBtnClickListener((dialog, which) -> {
                    // The dialog closes before the caller's listener runs. A listener that opens
                    // another dialog therefore does not find this one still on screen.
                    dialog.dismiss();
                    if(mOnLoadingDialogCancelClicked != null){
                        mOnLoadingDialogCancelClicked.onClick(dialog, which);
                    }
                }).setShowPositiveBtn(true)
                        .showAndGetDialog(dialog -> {
                    DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
                    // Seven ninths of the shorter screen side, the same in either orientation. For
                    // a 1080×2400 screen this is 1080*7/9 = 840 px. Multiplying before dividing
                    // avoids integer 7/9 collapsing to 0.
                    int width = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 9;
                    dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mShowingDialog = dialog;
                });
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * NAS approval prompt. Passing 0 as iconRes makes the icon come from the model name, and
     * passing onAccept keeps the Accept button visible.
     */
    public void showApproveDialog(Context context, NasAccount nasAccount, LoginRequestDetail requestDetail, View.OnClickListener onAccept, View.OnClickListener onDeny) {
        showLoginRequestDialog(context, nasAccount.getAccountUserName(), nasAccount.getAccountLabel(),
                requestDetail.verifyCode, false, requestDetail.webApp, requestDetail.getReceivedTimeString(context.getResources()), requestDetail.geo, nasAccount.getDisplayModelName(),
                0, R.string.approve_login_dialog_title, R.string.approve_login_msg, onAccept, R.string.approve_login_dialog_deny, onDeny);
    }

    /**
     * NAS verification-code prompt. It shows the copy icon, hides Accept by passing a null
     * onPositive, and labels the remaining button Close.
     */
    public void showVerificationCodeDialog(Context context, NasAccount nasAccount, LoginRequestDetail requestDetail, View.OnClickListener onClose) {
        showLoginRequestDialog(context, nasAccount.getAccountUserName(), nasAccount.getAccountLabel(),
                requestDetail.verifyCode, true, requestDetail.webApp, requestDetail.getReceivedTimeString(context.getResources()), requestDetail.geo, nasAccount.getDisplayModelName(),
                0, R.string.verification_code_login_dialog_title, R.string.verification_code_msg, null, R.string.str_close, onClose);
    }

    /**
     * Show cloud approve request dialog.
     */
    public void showApproveDialog(Context context, QCloudEvent event, String accountLabel, View.OnClickListener onAccept, View.OnClickListener onDeny) {
        // Cloud approval prompt. It shows the event's passcode, uses a fixed account icon with an
        // empty model name, and needs getLocation() to be non-null because toString() is called on
        // it outside any try.
        showLoginRequestDialog(context, event.getQid(), accountLabel, event.getPasscode(), false, event.getUserAgent(),
                event.getReceivedTimeString(context.getResources()), event.getLocation().toString(), "", R.drawable.ic_icon_account_otp_qnap_ac,
                R.string.approve_login_dialog_title, R.string.approve_login_msg, onAccept, R.string.approve_login_dialog_deny, onDeny);
    }

    /**
     * Show cloud verification code dialog.
     */
    public void showVerificationCodeDialog(Context context, QCloudEvent event, String accountLabel, View.OnClickListener onClose) {
        // Cloud verification-code prompt. It shows getVerifyCode() rather than the passcode used
        // by the approval variant.
        showLoginRequestDialog(context, event.getQid(), accountLabel, event.getVerifyCode(), true, event.getUserAgent(),
                event.getReceivedTimeString(context.getResources()), event.getLocation().toString(), "", R.drawable.ic_icon_account_otp_qnap_ac,
                R.string.verification_code_login_dialog_title, R.string.verification_code_msg, null, R.string.str_close, onClose);
    }

    /**
     * @param verifyCode      code
     * @param isShowCopy      show copy icon button for the code.
     * @param iconRes         if 0, will dynamic get icon resource by displayModelName.
     * @param onPositive      if null, will hide positive button.
     */
    private void showLoginRequestDialog(Context context, String name, String accountType, String verifyCode, boolean isShowCopy,
                                        String noticeDevice, String noticeTime, String noticeLoc, String displayModelName, @DrawableRes int iconRes,
                                        int titleRes, @StringRes int msgStrRes, View.OnClickListener onPositive, @StringRes int negativeBtnStrRes, View.OnClickListener onNegative) {
        // Runs before the try, so the previous dialog and any loading state are cleared even if
        // building this one fails.
        dismiss();

        try {
            View dialogView = View.inflate(context, R.layout.dialog_approve_login, null);
            AppCompatButton btnAccept = dialogView.findViewById(R.id.btn_approve_accept);
            AppCompatButton btnDeny = dialogView.findViewById(R.id.btn_approve_deny);
            TextView tvTitle = dialogView.findViewById(R.id.tv_approve_title);
            TextView tvMsg = dialogView.findViewById(R.id.tv_approve_alert);
            TextView tvAccountType = dialogView.findViewById(R.id.tv_approve_account_type);
            TextView tvAccountName = dialogView.findViewById(R.id.tv_approve_account_name);
            TextView tvCode = dialogView.findViewById(R.id.tv_approve_code);
            TextView tvLoginDevice = dialogView.findViewById(R.id.tv_approve_notice_device);
            TextView tvLoginLocation = dialogView.findViewById(R.id.tv_approve_notice_location);
            TextView tvLoginTime = dialogView.findViewById(R.id.tv_approve_notice_time);
            Group groupLocation = dialogView.findViewById(R.id.group_approve_notice_location);
            ImageView nasIcon = dialogView.findViewById(R.id.iv_approve_nas_icon);
            ImageView copyIcon = dialogView.findViewById(R.id.iv_copy);

            tvTitle.setText(titleRes);
            tvAccountType.setText(accountType);
            tvAccountName.setText(name);
            tvCode.setText(verifyCode);
            tvMsg.setText(msgStrRes);
            // The copy action copies verifyCode to the clipboard and confirms with a long toast.
            // It does not close the dialog.
            if (isShowCopy) {
                copyIcon.setVisibility(View.VISIBLE);
                copyIcon.setOnClickListener(v -> {
                    Tools.copyToClipboard(context, verifyCode);
                    Toast.makeText(context, context.getString(R.string.copy_clipboard), Toast.LENGTH_LONG).show();
                });
            } else {
                copyIcon.setVisibility(View.GONE);
            }
            // A null onPositive hides Accept entirely. Otherwise the listener is attached
            // directly, so closing the dialog on accept is left to the caller.
            if (onPositive == null) {
                btnAccept.setVisibility(View.GONE);
            } else {
                btnAccept.setOnClickListener(onPositive);
            }
            btnDeny.setText(negativeBtnStrRes);
            // Deny or Close always goes through dismiss() before calling onNegative. A null
            // onNegative therefore still closes the dialog.
            btnDeny.setOnClickListener(view -> {
                dismiss();
                if (onNegative != null) {
                    onNegative.onClick(view);
                }
            });
            tvLoginDevice.setText(noticeDevice);
            tvLoginTime.setText(noticeTime);
            // The whole location group is hidden for an empty string. A null noticeLoc throws
            // here, the catch below logs it, and no dialog appears.
            if (noticeLoc.isEmpty()) {
                groupLocation.setVisibility(View.GONE);
            } else {
                tvLoginLocation.setText(noticeLoc);
            }
            // A non-zero iconRes wins. Otherwise the device icon is resolved from
            // displayModelName.
            if (iconRes != 0) {
                nasIcon.setImageResource(iconRes);
            } else {
                CommonResource.showDeviceIcon(context, nasIcon, displayModelName);
            }

            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setCustomView(dialogView)
                    .setCancelable(false)
                    .showAndGetDialog(dialog -> {
                // Recorded first, so the handle is kept even if the window adjustments below fail.
                mShowingDialog = dialog;
                Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Anchored at the bottom, at thirteen fifteenths of the shorter screen side. For a
                // 1080 px short side this is 1080*13/15 = 936 px.
                int width = Math.min(metrics.widthPixels, metrics.heightPixels) * 13 / 15;
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Maps the event's verify type to the wording shown in the description. Qrcode and
     * Verification have their own text, and any other value falls back to the approve wording.
     */
    public void showAccountBindedDialog(Context context, QCloudEvent event, FragmentManager fragmentManager, boolean isAdd, View.OnClickListener onFinishClicked) {
        String type = "";
        switch (event.getVerifyType()) {
            case Qrcode:
                type = context.getString(R.string.qbu_2sv_another_qr_code);
                break;
            case Verification:
                type = context.getString(R.string.qbu_2sv_another_verify_code);
                break;
            default:
                type = context.getString(R.string.qbu_2sv_another_approve);
                break;
        }
        showAccountBindedDialog(context, type, fragmentManager, isAdd, onFinishClicked);
    }

    /**
     * Auth types 2 and 16 both give the QR-code wording and 8 the verification-code wording. Any
     * other value gives the approve wording.
     */
    public void showAccountBindedDialog(Context context, NasAccount nasAccount, FragmentManager fragmentManager, boolean isAdd, View.OnClickListener onFinishClicked) {
        String type = "";
        switch (nasAccount.getAuthType()) {
            case 2:
                type = context.getString(R.string.qbu_2sv_another_qr_code);
                break;
            case 8:
                type = context.getString(R.string.qbu_2sv_another_verify_code);
                break;
            case 16:
                type = context.getString(R.string.qbu_2sv_another_qr_code);
                break;
            default:
                type = context.getString(R.string.qbu_2sv_another_approve);
                break;
        }
        showAccountBindedDialog(context, type, fragmentManager, isAdd, onFinishClicked);
    }

    /**
     * Shows a full-screen fragment dialog instead of a manager dialog. Only the final show() is
     * inside a try, so inflation or lookup errors propagate to the caller.
     */
    private void showAccountBindedDialog(Context context, String type, FragmentManager fragmentManager, boolean isAdd, View.OnClickListener onFinishClicked) {
        dismiss();

        View  dialogView = View.inflate(context, R.layout.dialog_account_binded, null);
        ViewGroup container = dialogView.findViewById(R.id.layout_account_bind);
        AppCompatButton btnFinish = dialogView.findViewById(R.id.btn_finish);
        TextView tvTitle = dialogView.findViewById(R.id.tv_finish_title);
        TextView tvDecryption = dialogView.findViewById(R.id.tv_finish_decryption);

        // isAdd picks "added" over "updated" for the title. The chosen type text is formatted into
        // the description.
        tvTitle.setText(isAdd ? R.string.finish_account_added : R.string.finish_account_updated);
        tvDecryption.setText(context.getString(R.string.finish_dialog_decryption, type));
        // Finish closes through dismiss() before calling the optional callback, which clears the
        // stored handle too.
        btnFinish.setOnClickListener(view -> {
            dismiss();
            if(onFinishClicked != null){
                onFinishClicked.onClick(view);
            }
        });

        // Needed because the full-screen dialog draws under the system bars.
        setWindowInsetListener(container);

        // Empty title with the toolbar hidden, so the inflated layout fills the whole screen.
        QBU_DialogFullScreenBase dialog = new QBU_DialogFullScreenBase("", dialogView);
        dialog.setIsShowToolbar(false);
        dialog.setCancelable(false);
        dialog.setCallback(new QBU_DialogFullScreenBase.NoticeDialogListener() {
            @Override
            public void onDialogShow(Dialog dialog) {
                // The fragment hands over its Dialog only once it is shown. Until then
                // mShowingDialog stays null after the dismiss() above.
                mShowingDialog = dialog;
            }

            @Override
            public void onDialogDismiss() {
            }
        });
        try {
            // With no FragmentManager nothing is shown, yet the earlier dialog has already been
            // dismissed.
            if(fragmentManager != null) {
                dialog.show(fragmentManager, null);
            }else{
                DebugLog.log("fragmentManager must not be null.");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void showNoNetworkDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        dismiss();

        // A messageId of 0 resolves to a null message, so only the title and the OK button appear.
        showMessageDialog(context, R.string.network_connection_failed, 0, R.string.ok, onClickListener);
    }

    public void showConnectionFailedDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        dismiss();

        showMessageDialog(context, R.string.connection_failed, R.string.failed_accept_login_message, R.string.ok, onClickListener);
    }

    public void showInvalidRequestDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        dismiss();

        showMessageDialog(context, R.string.failed_invalid_qr_code_title, R.string.failed_login_no_match_account_msg, 0, onClickListener);
    }

    /**
     * Guards against a null context because the id lookups below need it. Ids above 0 are resolved
     * to strings. Otherwise the title becomes "" and the message null, e.g. titleId 0 with a valid
     * messageId gives an untitled dialog.
     */
    public void showMessageDialog(Context context, int titleId, int messageId, int positiveBtnStringResId, DialogInterface.OnClickListener onPositiveBtnClicked) {
        if (context == null) {
            DebugLog.log("showMessageDialog null context");
            return;
        }
        showMessageDialog(context, titleId > 0 ? context.getString(titleId) : "",
                messageId > 0 ? context.getString(messageId) : null,
                positiveBtnStringResId, onPositiveBtnClicked);
    }

    public void showMessageDialog(Context context, String title, String message, int positiveBtnStringResId, DialogInterface.OnClickListener onPositiveBtnClicked) {
        try {
            // Neither this nor the other message overloads calls dismiss(). They rely on the
            // manager's closeDialog() and only reset dialogType, so a later loading call builds a
            // fresh spinner.
            dialogType = DIALOG_TYPE_NONE;
            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setCustomView(null)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(positiveBtnStringResId)
                    .setPositiveBtnClickListener(onPositiveBtnClicked)
                    .setShowPositiveBtn(true).showAndGetDialog(dialog -> mShowingDialog = dialog);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Unlike the single-button int overload, this one has no null-context check, so a null context
     * throws at the first string lookup.
     */
    public void showMessageDialog(Context context, int titleId, int messageId, int positiveBtnStringResId, DialogInterface.OnClickListener onPositiveBtnClicked, int negativeBtnStringResId, DialogInterface.OnClickListener onNegativeBtnClicked) {
        showMessageDialog(context, titleId > 0 ? context.getString(titleId) : "",
                messageId > 0 ? context.getString(messageId) : null,
                positiveBtnStringResId, onPositiveBtnClicked, negativeBtnStringResId, onNegativeBtnClicked);
    }

    public void showMessageDialog(Context context, String title, String message, int positiveBtnStringResId, DialogInterface.OnClickListener onPositiveBtnClicked, int negativeBtnStringResId, DialogInterface.OnClickListener onNegativeBtnClicked) {
        try {
            dialogType = DIALOG_TYPE_NONE;
            QBU_DialogMgr.getInstance().closeDialog();
            // Two-button variant. Both buttons are forced visible and each gets its own label and
            // listener.
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setCustomView(null)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(positiveBtnStringResId)
                    .setPositiveBtnClickListener(onPositiveBtnClicked)
                    .setNegativeBtnStringResId(negativeBtnStringResId)
                    .setNegativeBtnClickListener(onNegativeBtnClicked)
                    .setShowPositiveBtn(true)
                    .setShowNegativeBtn(true).showAndGetDialog(dialog -> mShowingDialog = dialog);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Uses show() instead of showAndGetDialog, so mShowingDialog and dialogType are left unchanged
     * and dismiss() will not close this dialog. Exceptions here are not caught.
     */
    public void showIconMessageDialog(Context context, String title, String message, int icon,
                                      int positiveBtnStringResId, DialogInterface.OnClickListener onPositiveBtnClicked,
                                      int negativeBtnStringResId, DialogInterface.OnClickListener onNegativeBtnClicked) {
        QBU_DialogMgr.getInstance().closeDialog();
        QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                .setTitle(title)
                .setMessage(message)
                .setIconResID(icon)
                .setShowPositiveBtn(true)
                .setPositiveBtnStringResId(positiveBtnStringResId)
                .setShowNegativeBtn(true)
                .setNegativeBtnStringResId(negativeBtnStringResId)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositiveBtnClickListener(onPositiveBtnClicked)
                .setNegativeBtnClickListener(onNegativeBtnClicked)
                .show();
    }

    public void showQidSuggestDialog(Context context, DialogInterface.OnClickListener onPositiveBtnClicked, DialogInterface.OnClickListener onNegativeBtnClicked) {
        try {
            // Both strings are resolved inside the try, so a failed lookup is logged instead of
            // thrown.
            String title = context.getString(R.string.connection_failed);
            String message = context.getString(R.string.failed_qid_suggest_to_login_msg);

            dialogType = DIALOG_TYPE_NONE;
            QBU_DialogMgr.getInstance().closeDialog();
            // Fixed wording: a suggest-to-login positive button and a Close negative button, both
            // delegated to the caller's listeners.
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setCustomView(null)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(R.string.failed_qid_suggest_to_login_pos_btn)
                    .setPositiveBtnClickListener(onPositiveBtnClicked)
                    .setShowPositiveBtn(true)
                    .setNegativeBtnStringResId(R.string.str_close)
                    .setNegativeBtnClickListener(onNegativeBtnClicked)
                    .setShowNegativeBtn(true).showAndGetDialog(dialog -> mShowingDialog = dialog);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void dismiss() {
        try {
            // The handle is nulled only after Dialog.dismiss() returns normally. If it throws, the
            // handle is kept and the error is logged.
            if (mShowingDialog != null) {
                mShowingDialog.dismiss();
                mShowingDialog = null;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Reset even when no dialog was tracked, so a later loading call always builds a new
        // spinner instead of updating one in place.
        mOnLoadingDialogCancelClicked = null;
        dialogType = DIALOG_TYPE_NONE;
    }

    public boolean isShowing() {
        // Both checks are needed because the handle may remain set after its dialog has been
        // closed by other means.
        return mShowingDialog != null && mShowingDialog.isShowing();
    }

    private void setWindowInsetListener(ViewGroup container) {
        ViewCompat.setOnApplyWindowInsetsListener(container, (view, windowInset) -> {
            // System bars and display cutouts are combined, so content stays clear of the status
            // bar, the navigation bar and any notch.
            Insets bars = windowInset.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            container.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets stops them reaching child views, which would otherwise apply
            // the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
