// Stand-in for the maker's library class QBU_DialogManagerV2 (not available): written from its callers.
package com.lanmetro.base.ui.widget.dialogFrag;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.R;

/**
 * One-call message and text-input dialogs. They are shown through QBU_DialogMgr, so its
 * closeDialog closes them too.
 */
public class QBU_DialogManagerV2 {

    /** Message with an OK button. */
    public static void showMessageDialog(Context context, String title, String message) {
        show(context, title, message, null, true, context.getString(R.string.qbu_ui_ok), null, null, null);
    }

    public static void showMessageDialog(Context context, String title, String message, int positiveBtnResId,
                                         DialogInterface.OnClickListener positiveListener) {
        show(context, title, message, null, true, context.getString(positiveBtnResId), positiveListener, null, null);
    }

    /** Message over a custom view; cancelable decides whether Back or an outside tap closes it. */
    public static void showMessageDialog(Context context, String title, String message, View customView, boolean cancelable,
                                         int positiveBtnResId, DialogInterface.OnClickListener positiveListener) {
        show(context, title, message, customView, cancelable, context.getString(positiveBtnResId), positiveListener, null, null);
    }

    /** Confirmation with two buttons and, when showCheckBox, a check box with checkBoxText. */
    public static void showMessageDialog(Context context, String title, String message, boolean showCheckBox, String checkBoxText,
                                         CompoundButton.OnCheckedChangeListener checkBoxListener, int positiveBtnResId, int negativeBtnResId,
                                         DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        View checkBoxView = null;
        if (showCheckBox) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(checkBoxText);
            checkBox.setOnCheckedChangeListener(checkBoxListener);
            checkBoxView = padded(context, checkBox);
        }
        show(context, title, message, checkBoxView, true, context.getString(positiveBtnResId), positiveListener,
                context.getString(negativeBtnResId), negativeListener);
    }

    /** Dialog around the given EditText; hint is shown in the empty field. */
    public static void showEditTextDialog(Context context, String title, String message, EditText editText, String hint,
                                          String positiveBtnText, String negativeBtnText,
                                          DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        show(context, title, message, padded(context, QBU_DialogMgr.detach(editText)), true, positiveBtnText, positiveListener,
                negativeBtnText, negativeListener);
    }

    private static View padded(Context context, View view) {
        FrameLayout frame = new FrameLayout(context);
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding / 2, padding, 0);
        frame.addView(view);
        return frame;
    }

    private static void show(Context context, String title, String message, View view, boolean cancelable,
                             String positiveText, DialogInterface.OnClickListener positiveListener,
                             String negativeText, DialogInterface.OnClickListener negativeListener) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, QBU_DialogMgr.getDialogTheme());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(QBU_DialogMgr.detach(view));
        }
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        QBU_DialogMgr.getInstance().showDialog(context, dialog, null);
    }
}
