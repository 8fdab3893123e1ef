/*
 * Opens ManualNasAccountFragment for the NasAccount passed in the "server" extra, and finishes at
 * once when that extra is absent. A server with a non-empty QID goes straight to the fragment;
 * otherwise QID sign-in is started and onActivityResult decides what follows. Code 10 stores the
 * returned server and opens the fragment with it, code 11 is passed back to the caller and the
 * activity finishes, and a cancel finishes. Request code 20501 is forwarded to a visible
 * ManualNasAccountFragment.
 */
package com.zendavel.qnapauthenticator.manualadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.qid.QidLoginHelper;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

public class ManualNasAccountActivity extends QBU_Toolbar {
    public static final int REQUEST_CODE_QID_LOGIN = 1;
    public static final int REQUEST_CODE_MANUAL_NAS = 2;

    @Override
    protected boolean initMainFrameControl(Bundle bundle) {
        Intent intent = getIntent();
        // Without the extra there is no server to show, so the activity closes; returning true
        // still reports setup as handled.
        if (intent == null || !intent.hasExtra("server")) {
            DebugLog.log("Server should not be null");
            this.finish();
            return true;
        }

        NasAccount server = intent.getParcelableExtra("server");
        if (!server.getQid().isEmpty()) {
            goManualNasFragment(server);
        } else {
            // Sign-in receives the server and its QID, which is empty on this branch.
            QidLoginHelper.signInQID(this, server, server.getQid(), REQUEST_CODE_QID_LOGIN);
        }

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
            if(resultCode == 10) {
                DebugLog.log("Target match");
                QCL_Server loginTargetServer = data.getParcelableExtra("Result_data_match_server");

                if (loginTargetServer instanceof NasAccount) {
                    NasAccount loginTarget = (NasAccount) loginTargetServer;
                    // The returned server is saved under its unique ID before the fragment is
                    // built, so the fragment gets the updated copy.
                    new NasAccountController(this).updateServer(loginTarget.getUniqueID(), loginTargetServer);
                    goManualNasFragment(loginTarget);
                }
            } else if (resultCode == 11) {
                DebugLog.log("Target not match");
                // Passes code 11 on to whoever started this activity before closing.
                setResult(11);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                DebugLog.log("Activity.RESULT_CANCELED");
                finish();
            }
        } else if (requestCode == 20501) {
            Fragment fragment = mMainFrameFragment.getVisibleChildFragment();
            if (fragment instanceof ManualNasAccountFragment) {
                ((ManualNasAccountFragment) fragment).onNotificationSettingFinished();
            }
        }
    }

    /**
     * The fragment reads the server from its arguments under the "server" key.
     */
    private void goManualNasFragment(NasAccount server) {
        Fragment fragment = new ManualNasAccountFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("server", server);
        fragment.setArguments(bundle);
        // Go to next fragment
        replaceFragmentToMainContainer(fragment);
        setActionBarDisplayHomeAsUpEnabled(true);
    }
}
