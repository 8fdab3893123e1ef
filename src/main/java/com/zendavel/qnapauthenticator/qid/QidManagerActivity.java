/*
 * Hosts QidManagerListFragment and handles the sign-in result for request code 11. On RESULT_OK
 * with a returned QID, it replaces the list with QidManagerDetailFragment for that account. Every
 * other request code, including 12, goes to the base class.
 */
package com.zendavel.qnapauthenticator.qid;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qnapauthenticator.main.BaseMainActivity;
import com.lanmetro.debugtools.DebugLog;

public class QidManagerActivity extends BaseMainActivity {

    public static final int REQUEST_CODE_MANAGE_QID_LOGIN = 11;
    public static final int REQUEST_CODE_MANAGE_DETAIL_QID_LOGIN = 12;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState){
        Fragment fragment = new QidManagerListFragment();
        replaceFragmentToMainContainer(fragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_QID_LOGIN) {
            if (resultCode == RESULT_OK) {
                // The QID is the extra that QidLoginFragment sets in its success dialog; without
                // it, nothing is replaced.
                if (data != null && data.hasExtra("Result_data_logged_in_qid")) {
                    String qid = data.getStringExtra("Result_data_logged_in_qid");
                    Fragment replaceFragment = new QidManagerDetailFragment();
                    Intent intent = new Intent();
                    intent.putExtra("ACCOUNT_INFO", qid);
                    // The detail fragment receives the QID inside an Intent stored under "Intent",
                    // keyed "ACCOUNT_INFO".
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("Intent", intent);
                    replaceFragment.setArguments(bundle);
                    replaceFragmentToMainContainer(replaceFragment, true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                DebugLog.log("Activity.RESULT_CANCELED");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected boolean processBackPressed(){
        // Returns false for every back press; the base class decides what that means.
        return false;
    }
}
