/*
 * Hosts the manual account-adding flow, starting with ManualAddAccountFragment in the main
 * container and keeping the up arrow shown. The fragment starts QID sign-in on this activity with
 * REQUEST_CODE_QID_LOGIN, so the result arrives here. RESULT_OK opens QidServerListFragment with
 * the returned server list and display name, and the other codes are only logged. Request code
 * 20501 is forwarded to a visible ManualNasAccountFragment.
 */
package com.zendavel.qnapauthenticator.manualadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.qid.QidServerListFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class ManualAddAccountActivity extends QBU_Toolbar {
    public static final int REQUEST_CODE_QID_LOGIN = 1;
    /**
     * Extra keys this activity reads from the sign-in result intent.
     */
    public static final String RETURN_DATA_QID_SERVER_LIST = "QID server list";
    public static final String RETURN_DATA_QID_DISPLAY_NAME = "QID display name";

    @Override
    protected boolean initMainFrameControl(Bundle bundle) {
        replaceFragmentToMainContainer(new ManualAddAccountFragment());
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Update actionbar state to display home as up mode
        setActionBarDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_QID_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                DebugLog.log("Activity.RESULT_OK");
                // data is dereferenced without a null check, so a RESULT_OK reply must carry an
                // intent holding these extras.
                ArrayList<QCL_Server> serverList = data.getParcelableArrayListExtra(RETURN_DATA_QID_SERVER_LIST);
                String qidDisplayName = data.getStringExtra(RETURN_DATA_QID_DISPLAY_NAME);

                // enter manager server list fragment
                Fragment fragment = new QidServerListFragment(serverList, qidDisplayName);

                // Go to next fragment
                replaceFragmentToMainContainer(fragment, true);
            } else if(resultCode == 10) {
                // Result code 10 is logged as a target match, and the matching server is read from
                // the "Result_data_match_server" extra.
                DebugLog.log("Target match");
                QCL_Server loginTargetServer = data.getParcelableExtra("Result_data_match_server");

                if (loginTargetServer instanceof NasAccount) {
                    NasAccount loginTarget = (NasAccount) loginTargetServer;
                }
            } else if (resultCode == 11) {
                DebugLog.log("Target not match");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                DebugLog.log("Activity.RESULT_CANCELED");
            }
        } else if (requestCode == 20501) {
            // Only a ManualNasAccountFragment currently visible in the main frame is told that
            // notification setting has finished; otherwise the result is dropped.
            Fragment fragment = mMainFrameFragment.getVisibleChildFragment();
            if (fragment instanceof ManualNasAccountFragment) {
                ((ManualNasAccountFragment) fragment).onNotificationSettingFinished();
            }
        }
    }
}
