package com.zendavel.qnapauthenticator.OTP.ui;

import android.os.Bundle;

import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Hosts OTPPage in picker mode. Started for a result (SecurityLoginFragment); a tap on an account
 * makes OTPPage return its current code in the "otp_result" extra with RESULT_OK and finish this
 * activity. Back returns RESULT_CANCELED.
 */
public class OTPActivity extends QBU_Toolbar {

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        replaceFragmentToMainContainer(new OTPPage());
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.main_tab_otp));
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
