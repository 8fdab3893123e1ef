// Stand-in for the maker's library class QBU_DialogFullScreenBase (not available): written from its callers.
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lanmetro.base.ui.R;

/**
 * Dialog that fills the screen with the given view, under an optional toolbar carrying the title
 * and a back arrow. The callback hears when the dialog is shown and when it is dismissed.
 */
public class QBU_DialogFullScreenBase extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogShow(Dialog dialog);

        void onDialogDismiss();
    }

    private String mTitle;
    private View mContentView;
    private boolean mIsShowToolbar = true;
    private NoticeDialogListener mCallback;

    /** For the fragment manager when it re-creates the dialog; such a dialog has no view and closes. */
    public QBU_DialogFullScreenBase() {
    }

    public QBU_DialogFullScreenBase(String title, View contentView) {
        mTitle = title;
        mContentView = contentView;
    }

    public void setIsShowToolbar(boolean isShowToolbar) {
        mIsShowToolbar = isShowToolbar;
    }

    public void setCallback(NoticeDialogListener callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.qbu_ui_full_screen_dialog);
        if (mContentView == null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(d -> {
            if (mCallback != null) {
                mCallback.onDialogShow(dialog);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (mIsShowToolbar) {
            Toolbar toolbar = new Toolbar(inflater.getContext());
            toolbar.setTitle(mTitle);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(v -> dismiss());
            root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (mContentView != null) {
            QBU_DialogMgr.detach(mContentView);
            root.addView(mContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallback != null) {
            mCallback.onDialogDismiss();
        }
    }
}
