// Stand-in for the maker's library class QBW_SecurityLoginFragment (not available): written from its callers.
package com.lanmetro.base.wrapper.securitylogin;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

/**
 * Two-step sign-in page: asks for the verification code and hands it to the login handler, which
 * closes the page when the code is accepted. Arguments: "LastVerifyType" (int). A code picked in
 * another screen comes back as activity result 1000 with extra "otp_result".
 */
public abstract class QBW_SecurityLoginFragment extends QBU_BaseFragment implements View.OnClickListener {
    protected ViewGroup mRootView;
    protected int mLastVerifyType = 0;

    private EditText mCodeEdit;
    private Button mVerifyButton;
    private TextView mMessageText;
    private OnVerifyListener mOnVerifyListener;

    /** How the page reports to the login handler. */
    public interface OnVerifyListener {
        void onVerify(String code);

        void onCancel();
    }

    public void setOnVerifyListener(OnVerifyListener listener) {
        mOnVerifyListener = listener;
    }

    /** Called with false while a code is checked, and with (true, true) when it was wrong. */
    protected abstract void updateActionUI(boolean isClickable, boolean reInputOTP);

    @Override
    protected boolean init(ViewGroup container) {
        mRootView = container;
        mLastVerifyType = getArguments() == null ? 0 : getArguments().getInt("LastVerifyType", 0);
        initUI(container, mLastVerifyType);
        initActionUI(container, mLastVerifyType);
        return true;
    }

    /** Adds the code field and the Verify button in the middle of the page. */
    protected void initUI(ViewGroup container, int lastVerifyType) {
        LinearLayout form = new LinearLayout(container.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * container.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);

        mMessageText = new TextView(container.getContext());
        mMessageText.setText(messageFor(lastVerifyType));
        form.addView(mMessageText);

        mCodeEdit = new EditText(container.getContext());
        mCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mCodeEdit.setHint("Verification code");
        form.addView(mCodeEdit);

        mVerifyButton = new Button(container.getContext());
        mVerifyButton.setText("Verify");
        mVerifyButton.setOnClickListener(this);
        form.addView(mVerifyButton);

        container.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Place for extra actions of a subclass; the page has none of its own. */
    protected void initActionUI(ViewGroup container, int lastVerifyType) {
    }

    @Override
    public void onClick(View v) {
        if (v == mVerifyButton) {
            String code = mCodeEdit.getText().toString().trim();
            if (code.isEmpty()) {
                mMessageText.setText("Enter the verification code.");
                return;
            }
            mVerifyButton.setEnabled(false);
            updateActionUI(false, false);
            if (mOnVerifyListener != null) {
                mOnVerifyListener.onVerify(code);
            }
        }
    }

    /** The NAS refused the code (wrongCode) or asked again: lets the user enter another. */
    public void onVerifyFailed(boolean wrongCode) {
        if (mCodeEdit == null) {
            return;
        }
        mMessageText.setText(wrongCode ? "Wrong verification code. Try again." : messageFor(mLastVerifyType));
        mCodeEdit.setText("");
        mVerifyButton.setEnabled(true);
        updateActionUI(true, true);
    }

    /** Gives up the two-step sign-in; the login ends as cancelled. */
    public void cancelSecurityLogin() {
        OnVerifyListener listener = mOnVerifyListener;
        mOnVerifyListener = null;
        if (listener != null) {
            listener.onCancel();
        }
    }

    /** The code was accepted: closes the page. */
    public void closeVerification() {
        mOnVerifyListener = null;
        if (isAdded() && !isStateSaved()) {
            getParentFragmentManager().popBackStack();
        }
    }

    public void setStatusBarTextColor() {
        if (getActivity() instanceof QBU_Toolbar) {
            boolean isDarkMode = QCL_ScreenUtil.isDarkMode(getActivity());
            ((QBU_Toolbar) getActivity()).setStatusBarTextColor(isDarkMode ? QBU_Toolbar.StatusBarState.Dark
                    : QBU_Toolbar.StatusBarState.Light);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra("otp_result") != null && mCodeEdit != null) {
            mCodeEdit.setText(data.getStringExtra("otp_result"));
            onClick(mVerifyButton);
        }
    }

    @Override
    protected void deinit() {
        // Leaving the page without a verified code cancels the login.
        cancelSecurityLogin();
    }

    private static String messageFor(int verifyType) {
        return verifyType == 0 || verifyType == 1
                ? "Enter the verification code from your authenticator app."
                : "Enter the verification code sent to you.";
    }
}
