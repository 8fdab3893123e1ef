/*
 * Security-login screen on top of a base fragment: it hides the host's action bar while shown,
 * pads the main container by system-bar and cutout insets, and offers close, a help guide panel
 * and a button that opens the OTP list activity. init loads the stored OTP entries to set
 * mHasOtpEntries before calling super.init, and updateCheckOtpStatus and onClick read that flag
 * afterwards. A last-verify type of 2, 4 or 8 in the arguments is rewritten to 1, and only types 0
 * and 1 get the help icon and the OTP button. deinit undoes what onStart did to the toolbar and
 * asks for insets again.
 */
package com.zendavel.qnapauthenticator.boundaccount.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.securitylogin.QBW_SecurityLoginFragment;

import java.util.ArrayList;

public class SecurityLoginFragment extends QBW_SecurityLoginFragment {
    /**
     * Guide panel view, looked up in initUI; it is null before then, which
     * setGuideDialogVisibility checks.
     */
    private View mGuideDialog;
    /**
     * True only when the stored OTP list has at least one entry; it gates both the OTP button's
     * visibility and its click action.
     */
    private boolean mHasOtpEntries;

    @Override
    public void onStart() {
        super.onStart();
        // Toolbar changes apply only when the host activity is a QBU_Toolbar; other hosts are left
        // as they are.
        if (getActivity() instanceof QBU_Toolbar) {
            QBU_Toolbar tempActivity = (QBU_Toolbar)getActivity();
            tempActivity.enableActionBarOverlay2(true);
            if(tempActivity.getSupportActionBar() != null){
                tempActivity.getSupportActionBar().hide();
            }
            setStatusBarTextColor();
        }
    }

    /**
     * Empty override, so changes of clickability or OTP re-entry do not alter any UI here.
     */
    @Override
    protected void updateActionUI(boolean isClickable, boolean reInputOTP) {

    }

    @Override
    public void onClick(View v) {
        if(R.id.iv_close == v.getId()){
            // The security login is cancelled before the back press pops the screen.
            cancelSecurityLogin();
            if(getActivity() != null){
                getActivity().onBackPressed();
            }
        }else if(R.id.iv_help == v.getId()){
            setGuideDialogVisibility(true);
        }else if(R.id.btn_check_otp == v.getId()) {
            // Runs only inside the authenticator's own package and with stored entries; the
            // activity starts the request, so result code 1000 comes back to the activity's
            // onActivityResult, not to this fragment.
            if(getActivity() != null && getActivity().getApplicationContext().getPackageName().equals("com.zendavel.qnapauthenticator") && mHasOtpEntries){
                Intent intent2Authenticator = new Intent();
                intent2Authenticator.setComponent(new ComponentName("com.zendavel.qnapauthenticator", "com.zendavel.qnapauthenticator.OTP.ui.OTPActivity"));
                getActivity().startActivityForResult(intent2Authenticator, 1000);
            }
        }else{
            // Any other view id goes to the base class's handling.
            super.onClick(v);
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_security_login;
    }

    @Override
    protected boolean init(ViewGroup container) {
        int lastVerifyType = 0;
        Context tempContext = getContext();
        // The AES key is fetched or created first because the database is read with it; a null or
        // empty list leaves mHasOtpEntries at false.
        ArrayList<OTPEntry> tempList = OTPDatabaseHelper.loadDatabase(tempContext, OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(tempContext));
        if(tempList != null && tempList.size() > 0)
            mHasOtpEntries = true;

        if(getArguments() != null){
            lastVerifyType = getArguments().getInt("LastVerifyType", 0);
            // The value is rewritten in the arguments Bundle itself, so later reads of the
            // arguments see it too; for example 4 becomes 1, while 3 stays 3.
            if(lastVerifyType == 2 || lastVerifyType == 4 || lastVerifyType == 8){
                getArguments().putInt("LastVerifyType", 1);
            }
        }
        setWindowInsetListener();
        return super.init(container);
    }

    protected void initUI(ViewGroup container, int lastVerifyType) {
        super.initUI(container, lastVerifyType);
        mGuideDialog = mRootView.findViewById(R.id.layout_guide);
        ImageView ivCloseBtn = mRootView.findViewById(R.id.iv_close_guide);
        mRootView.findViewById(R.id.iv_close).setOnClickListener(this);
        ImageView ivHelp = mRootView.findViewById(R.id.iv_help);
        // Help is wired only for types 0 and 1; other types hide the help icon, and the guide's
        // close button then has no listener.
        if(mLastVerifyType == 1 || mLastVerifyType == 0) {
            ivCloseBtn.setOnClickListener(view -> setGuideDialogVisibility(false));
            ivHelp.setVisibility(View.VISIBLE);
            ivHelp.setOnClickListener(this);
        }else{
            ivHelp.setVisibility(View.GONE);
        }
    }

    protected void initActionUI(ViewGroup container, int lastVerifyType) {
        Button btnCheckOtp = mRootView.findViewById(R.id.btn_check_otp);
        // Other types remove the button with GONE, while updateCheckOtpStatus uses INVISIBLE,
        // which keeps the button's space in the layout.
        if(lastVerifyType == 1 || lastVerifyType == 0) {
            updateCheckOtpStatus(btnCheckOtp);
            btnCheckOtp.setOnClickListener(this);
        }else{
            btnCheckOtp.setVisibility(View.GONE);
        }
    }

    @Override
    protected void deinit() {
        // The inset request after the toolbar is restored makes the container's listener run
        // again; if the fragment is no longer added by then, that pass sets the top padding to 0.
        super.deinit();
        if (getActivity() instanceof QBU_Toolbar) {
            QBU_Toolbar tempActivity = (QBU_Toolbar)getActivity();
            tempActivity.enableActionBarOverlay2(false);
            if(tempActivity.getSupportActionBar() != null){
                tempActivity.getSupportActionBar().show();
            }
            View tempParentView = tempActivity.findViewById(R.id.qbu_rl_main_container);
            if(tempParentView != null) {
                ViewCompat.requestApplyInsets(tempParentView);
            }
        }
    }

    private void setGuideDialogVisibility(boolean isVisible){
        if(mGuideDialog != null){
            TransitionManager.beginDelayedTransition(mRootView);
            // Asking to show a guide that is already visible shakes it rather than toggling it;
            // the transition is started first so a visibility change animates.
            if(mGuideDialog.getVisibility() == View.VISIBLE && isVisible){
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.qbu_shake);
                mGuideDialog.startAnimation(animation);
            }else{
                mGuideDialog.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateCheckOtpStatus(Button btnCheckOtp){
        if(btnCheckOtp == null) {
            return;
        }
        Context context = requireContext();
        // INVISIBLE rather than GONE, so the layout does not shift whether or not the button
        // shows.
        btnCheckOtp.setVisibility("com.zendavel.qnapauthenticator".equals(context.getPackageName()) && mHasOtpEntries ? View.VISIBLE : View.INVISIBLE);
    }

    private void setWindowInsetListener() {
        if (getActivity() != null) {
            View tempParentView = getActivity().findViewById(R.id.qbu_rl_main_container);
            if(tempParentView != null) {
                // Returning CONSUMED stops the insets from reaching child views, so only this
                // container is padded.
                ViewCompat.setOnApplyWindowInsetsListener(tempParentView, (v, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout());
                    if (isAdded()) {
                        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    } else {
                        // Fragment no longer added: skip the top padding.
                        v.setPadding(insets.left, 0, insets.right, insets.bottom);
                    }
                    return WindowInsetsCompat.CONSUMED;
                });
            }
        }
    }

}
