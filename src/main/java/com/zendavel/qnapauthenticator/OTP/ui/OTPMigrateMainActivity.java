/*
 * Hosts the migrate screens and picks the first fragment from the "actionFrag" extra. IMPORT opens
 * the import start screen, RECORD opens the record list, and MENU or a missing extra opens the
 * menu. Each start also sets the up arrow and the title.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.os.Bundle;

import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

public class OTPMigrateMainActivity extends QBU_Toolbar {
    /**
     * Sent in the intent's "actionFrag" extra to choose the first screen.
     */
    public enum ActionFrag { MENU, IMPORT, RECORD }
    
    @Override
    protected boolean processBackPressed() {
        return false;
    }
    
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        QBU_BaseFragment frag;
        ActionFrag actionFrag = ActionFrag.MENU;
        
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("actionFrag") != null) {
            // The extra must be an ActionFrag; a value of any other type fails this cast.
            actionFrag = (ActionFrag)getIntent().getExtras().get("actionFrag");
        }
        
        if(actionFrag == ActionFrag.IMPORT) {
            frag = new OTPMigrateImportStartFragment();
        }
        else if(actionFrag == ActionFrag.RECORD) {
            frag = new OTPMigrateRecordFragment();
        }
        else {
            frag = new OTPMigrateMenuFragment();
        }
        
        replaceFragmentToMainContainer(frag);
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.migrate_account));
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The up arrow is set again after the base class handles the back press.
        setActionBarDisplayHomeAsUpEnabled(true);
    }
}
