/*
 * Hosts VerifyOtherAppFragment, hands it this activity's intent extras as arguments and routes
 * activity results back to it. On request 1, result 10 passes the matched NasAccount to the
 * fragment, while result 11 or a cancel closes the activity. On the passcode unlock request, a
 * cancel closes the activity and success calls the fragment's doUnhandledProcess.
 */
package com.zendavel.qnapauthenticator.otherapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.setting.PasscodeUnlockActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

public class VerifyOtherAppActivity extends QBU_Toolbar {
    private VerifyOtherAppFragment mFragment;
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        mFragment = new VerifyOtherAppFragment();
        Intent intent = getIntent();
        // Without extras the fragment gets no arguments at all.
        if (intent != null && intent.getExtras() != null) {
            mFragment.setArguments(intent.getExtras());
        }
        replaceFragmentToMainContainer(mFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A plain RESULT_OK on request 1 is only logged, and the activity stays open.
                DebugLog.log("Activity.RESULT_OK");
            }
            else if (resultCode == 10) {
                DebugLog.log("Target match");
                QCL_Server targetServer = data.getParcelableExtra("Result_data_match_server");
                // A missing extra, or a server that is not a NasAccount, is ignored. The activity
                // then stays open with no callback.
                if (targetServer instanceof NasAccount) {
                    mFragment.onQidLoginSuccess((NasAccount) targetServer);
                }
            }
            else if (resultCode == 11) {
                DebugLog.log("Target not match");
                finish();
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                DebugLog.log("Activity.RESULT_CANCELED");
                finish();
            }
        }
        else if (requestCode == PasscodeUnlockActivity.REQUEST_CODE_PASSCODE_UNLOCK) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
            else if (resultCode == Activity.RESULT_OK) {
                mFragment.doUnhandledProcess();
            }
        }
    }
}
