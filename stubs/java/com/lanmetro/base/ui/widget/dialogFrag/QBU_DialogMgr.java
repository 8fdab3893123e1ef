// Stand-in for the maker's library class QBU_DialogMgr (not available): written from its callers.
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.util.QCL_AndroidDevice;

/**
 * Builds and shows AlertDialogs and keeps the one shown last, so closeDialog can close it. In a
 * single-choice dialog the positive button's listener gets the chosen index as "which".
 */
public class QBU_DialogMgr {
    private static QBU_DialogMgr sInstance = null;

    private Dialog mDialog = null;

    /** Gets the dialog once it is shown. */
    public interface OnDialogShownListener {
        void onDialogShown(Dialog dialog);
    }

    public static synchronized QBU_DialogMgr getInstance() {
        if (sInstance == null) {
            sInstance = new QBU_DialogMgr();
        }
        return sInstance;
    }

    /** dialogType is a QBU_DialogDef value. */
    public DialogBuilder createDialog(Context context, int dialogType) {
        return new DialogBuilder(context, dialogType);
    }

    /** Closes the dialog shown last, if it is still open. */
    public void closeDialog() {
        Dialog dialog = mDialog;
        mDialog = null;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // The window is already gone.
        }
    }

    /** Shows the dialog on the main thread unless its activity is closing, and keeps it. */
    void showDialog(Context context, Dialog dialog, OnDialogShownListener listener) {
        Runnable show = () -> {
            if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                return;
            }
            mDialog = dialog;
            dialog.show();
            if (listener != null) {
                listener.onDialogShown(dialog);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /** Dialog theme the library uses, rounded when the app asks for rounded UI. */
    static int getDialogTheme() {
        return QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0;
    }

    /** Detaches a reused view from its old parent so it can be put in a dialog. */
    static View detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public class DialogBuilder {
        private final Context mContext;
        private final int mDialogType;
        private String mTitle;
        private String mSubtitle;
        private String mMessage;
        private String[] mMessageList;
        private int mSelectIndex = -1;
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;
        private DialogInterface.OnClickListener mSingleChoiceClickListener;
        private int mPositiveBtnStringResId = 0;
        private int mNegativeBtnStringResId = 0;
        private boolean mShowPositiveBtn = false;
        private boolean mShowNegativeBtn = false;
        private DialogInterface.OnClickListener mPositiveBtnClickListener;
        private DialogInterface.OnClickListener mNegativeBtnClickListener;
        private DialogInterface.OnCancelListener mCancelListener;
        private View mCustomView;
        private int mIconResId = 0;

        DialogBuilder(Context context, int dialogType) {
            mContext = context;
            mDialogType = dialogType;
        }

        public DialogBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /** Line under the title of a single-choice dialog. */
        public DialogBuilder setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /** Choices of a single-choice dialog. */
        public DialogBuilder setMessageList(String[] messageList) {
            mMessageList = messageList;
            return this;
        }

        /** Choice checked when the dialog opens; -1 for none. */
        public DialogBuilder setSelectIndex(int selectIndex) {
            mSelectIndex = selectIndex;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /** Called with the index of a choice when the user taps it. */
        public DialogBuilder setSingleChoiceClickListener(DialogInterface.OnClickListener listener) {
            mSingleChoiceClickListener = listener;
            return this;
        }

        public DialogBuilder setPositiveBtnStringResId(int resId) {
            mPositiveBtnStringResId = resId;
            return this;
        }

        public DialogBuilder setNegativeBtnStringResId(int resId) {
            mNegativeBtnStringResId = resId;
            return this;
        }

        public DialogBuilder setShowPositiveBtn(boolean show) {
            mShowPositiveBtn = show;
            return this;
        }

        public DialogBuilder setShowNegativeBtn(boolean show) {
            mShowNegativeBtn = show;
            return this;
        }

        public DialogBuilder setPositiveBtnClickListener(DialogInterface.OnClickListener listener) {
            mPositiveBtnClickListener = listener;
            return this;
        }

        public DialogBuilder setNegativeBtnClickListener(DialogInterface.OnClickListener listener) {
            mNegativeBtnClickListener = listener;
            return this;
        }

        public DialogBuilder setCancelListener(DialogInterface.OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        /** View shown as the dialog's content; null for none. */
        public DialogBuilder setCustomView(View view) {
            mCustomView = view;
            return this;
        }

        public DialogBuilder setIconResID(int resId) {
            mIconResId = resId;
            return this;
        }

        public void show() {
            showAndGetDialog(null);
        }

        /** Shows the dialog and hands it to the listener once it is on screen. */
        public void showAndGetDialog(OnDialogShownListener listener) {
            showDialog(mContext, build(), listener);
        }

        private AlertDialog build() {
            boolean singleChoice = mDialogType == QBU_DialogDef.SingleChoiceDialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getDialogTheme());
            if (singleChoice && !TextUtils.isEmpty(mSubtitle)) {
                builder.setCustomTitle(createTitleView());
            } else if (!TextUtils.isEmpty(mTitle)) {
                builder.setTitle(mTitle);
            }
            if (mIconResId != 0) {
                builder.setIcon(mIconResId);
            }
            final int[] selected = {mSelectIndex};
            if (singleChoice) {
                builder.setSingleChoiceItems(mMessageList != null ? mMessageList : new String[0], mSelectIndex, (dialog, which) -> {
                    selected[0] = which;
                    if (mSingleChoiceClickListener != null) {
                        mSingleChoiceClickListener.onClick(dialog, which);
                    }
                });
            } else if (!TextUtils.isEmpty(mMessage)) {
                builder.setMessage(mMessage);
            }
            if (mCustomView != null) {
                builder.setView(detach(mCustomView));
            }
            if (mShowPositiveBtn) {
                builder.setPositiveButton(mPositiveBtnStringResId != 0 ? mPositiveBtnStringResId : R.string.qbu_ui_ok, (dialog, which) -> {
                    if (mPositiveBtnClickListener != null) {
                        mPositiveBtnClickListener.onClick(dialog, singleChoice ? selected[0] : which);
                    }
                });
            }
            if (mShowNegativeBtn) {
                builder.setNegativeButton(mNegativeBtnStringResId != 0 ? mNegativeBtnStringResId : R.string.qbu_ui_cancel, mNegativeBtnClickListener);
            }
            builder.setCancelable(mCancelable);
            if (mCancelListener != null) {
                builder.setOnCancelListener(mCancelListener);
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(mCancelable && mCanceledOnTouchOutside);
            return dialog;
        }

        private View createTitleView() {
            LinearLayout titleView = new LinearLayout(mContext);
            titleView.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(24 * mContext.getResources().getDisplayMetrics().density);
            titleView.setPadding(padding, padding, padding, 0);
            TextView title = new TextView(mContext);
            title.setTextAppearance(android.R.style.TextAppearance_Material_Title);
            title.setText(mTitle);
            TextView subtitle = new TextView(mContext);
            subtitle.setText(mSubtitle);
            subtitle.setPadding(0, padding / 3, 0, 0);
            titleView.addView(title);
            titleView.addView(subtitle);
            return titleView;
        }
    }
}
