/*
 * Adapts the base security-login fragment for this app. It hides the host action bar while shown
 * and adds a close button, a help guide overlay and a button that opens an authenticator app to
 * read a code. Before the base init runs, it checks whether OTP entries are stored locally and
 * rewrites a LastVerifyType argument of 2, 4 or 8 to 1. Verify types 0 and 1 get the help icon and
 * the code-check button. updateCheckOtpStatus stores installed-app flags that onClick later uses
 * to choose which app to open.
 */
package com.zendavel.qnapauthenticator.NasAccount.ui;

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

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.KeyStoreHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.securitylogin.QBW_SecurityLoginFragment;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.util.ArrayList;

public class SecurityLoginFragment extends QBW_SecurityLoginFragment {
    private View mGuideDialog;
    /**
     * Set to true in init when the local OTP database holds at least one entry; nothing here sets
     * it back to false.
     */
    private boolean mHasOtpEntries;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_security_login;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a QBU_Toolbar host gets the overlay turned on and its action bar hidden; other
        // hosts are left as they are.
        if(getActivity() instanceof QBU_Toolbar){
            QBU_Toolbar parentActivity = (QBU_Toolbar)getActivity();
            parentActivity.enableActionBarOverlay2(true);
            if(parentActivity.getSupportActionBar()!= null)parentActivity.getSupportActionBar().hide();
            setStatusBarTextColor();
        }
    }
    @Override
    public void onClick(View v) {
        // Close cancels the pending login through the base class before going back.
        if(R.id.iv_close == v.getId()) {
            cancelSecurityLogin();
            if(getActivity() != null){
                getActivity().onBackPressed();
            }
        }else if(R.id.iv_help == v.getId()) {
            setGuideDialogVisibility(true);
        } else if(R.id.btn_check_otp == v.getId()){
            if(getActivity() != null){
                String appPackageName = getActivity().getApplicationContext().getPackageName();
                // Inside the authenticator package itself, the OTP screen opens only when entries
                // are stored; inside any other package, that package must be installed. Failing
                // that, the other authenticator package opens if it is installed, and nothing
                // happens if neither applies.
                if((appPackageName.equals("com.zendavel.qnapauthenticator") && mHasOtpEntries)
                        || (!appPackageName.equals("com.zendavel.qnapauthenticator") && mIsInstallQnapAuth)){
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.zendavel.qnapauthenticator", "com.zendavel.qnapauthenticator.OTP.ui.OTPActivity"));
                    // An explicit component makes the OTP activity of that package open even from
                    // another app, with 1000 as the request code.
                    getActivity().startActivityForResult(intent, 1000);
                } else if(mIsInstallGoogleAuth) {
                    QCL_HelperUtil.launchApplication(getActivity(), "com.google.android.apps.authenticator2");
                }
            }
        }else{
            super.onClick(v);
        }
    }

    @Override
    protected void updateActionUI(boolean isConfirmButtonEnabled, boolean isCancelButtonEnabled) {
    }

    @Override
    protected boolean init(ViewGroup contentView) {
        Context context = getContext();
        // Loads the entries with the key from the Android keystore; a null or empty list leaves
        // mHasOtpEntries false.
        ArrayList<OTPEntry> otpList = OTPDatabaseHelper.loadDatabase(context,
                KeyStoreHelper.loadEncryptionKeyFromKeyStore(context, false));
        if(otpList != null && otpList.size() > 0){
            mHasOtpEntries = true;
        }

        if(getArguments() != null){
            int lastVerifyType = getArguments().getInt("LastVerifyType", 0);
            // Rewrites types 2, 4 and 8 to 1 in the arguments before super.init is called, so the
            // arguments then carry 1 in place of those values.
            if(lastVerifyType == 2
                    || lastVerifyType == 4
                    || lastVerifyType == 8){
                getArguments().putInt("LastVerifyType", 1);
            }
        }
        return super.init(contentView);
    }

    @Override
    protected void initUI(ViewGroup contentView, int type){
        super.initUI(contentView, type);
        mGuideDialog = mRootView.findViewById(R.id.layout_guide);
        ImageView imgBtnGuide = mRootView.findViewById(R.id.iv_close_guide);
        View btnClose = mRootView.findViewById(R.id.iv_close);
        btnClose.setOnClickListener(this);
        ImageView imgBtnHelp = mRootView.findViewById(R.id.iv_help);
        // The guide close handler and the help icon are wired only for types 0 and 1; any other
        // type hides the help icon.
        if(mLastVerifyType == 1
            || mLastVerifyType == 0) {
            imgBtnGuide.setOnClickListener(v -> {
                setGuideDialogVisibility(false);
            });
            imgBtnHelp.setVisibility(View.VISIBLE);
            imgBtnHelp.setOnClickListener(this);
        } else {
            imgBtnHelp.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initActionUI(ViewGroup contentView, int type){
        Button btnCheckOtp = mRootView.findViewById(R.id.btn_check_otp);
        // Types 0 and 1 get the code-check button with its visibility worked out from installed
        // apps; any other type removes it from the layout.
        if(type == 1
                || type == 0) {
            updateCheckOtpStatus(btnCheckOtp);
            btnCheckOtp.setOnClickListener(this);
        } else {
            btnCheckOtp.setVisibility(View.GONE);
        }
    }

    @Override
    protected void deinit(){
        // Reverses onStart: turns the overlay off and shows the action bar again.
        super.deinit();
        if(getActivity() instanceof QBU_Toolbar){
            QBU_Toolbar parentActivity = (QBU_Toolbar)getActivity();
            parentActivity.enableActionBarOverlay2(false);
            if(parentActivity.getSupportActionBar()!= null)parentActivity.getSupportActionBar().show();
        }
    }

    private void setGuideDialogVisibility(boolean shouldVisible){
        if(mGuideDialog != null){
            // Animates the visibility change; asking to show a guide that is already visible
            // shakes it instead.
            TransitionManager.beginDelayedTransition(mRootView);
            boolean isDialogVisible = mGuideDialog.getVisibility() == View.VISIBLE;
            if(isDialogVisible && shouldVisible){
                Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.qbu_shake);
                mGuideDialog.startAnimation(shakeAnimation);
            } else {
                mGuideDialog.setVisibility(shouldVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateCheckOtpStatus(Button button){
        if(button == null){
            return;
        }
        // Both flags are refreshed on every call, and onClick later relies on them to pick the app
        // to open.
        mIsInstallQnapAuth =
                QCL_HelperUtil.isApplicationInstalled(getActivity(), "com.zendavel.qnapauthenticator");
        mIsInstallGoogleAuth =
                QCL_HelperUtil.isApplicationInstalled(getActivity(), "com.google.android.apps.authenticator2");
        String appPackageName = requireContext().getPackageName();
        final boolean isQnapAuth = "com.zendavel.qnapauthenticator".equals(appPackageName);
        final boolean shouldVisible = mIsInstallGoogleAuth || (isQnapAuth && mHasOtpEntries) || (!isQnapAuth && mIsInstallQnapAuth);
        // INVISIBLE keeps the button's space in the layout, whereas other verify types use GONE.
        button.setVisibility(shouldVisible ? View.VISIBLE : View.INVISIBLE);
    }
}
