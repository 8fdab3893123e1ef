/*
 * Hosts SettingsFragment in the toolbar base activity's main container with the Up arrow shown,
 * and turns the Up arrow back on after each back press.
 */
package com.zendavel.qnapauthenticator.setting;

import android.os.Bundle;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

public class SettingsActivity extends QBU_Toolbar {

    @Override
    protected int getIdMainContentLayout() {
        return 0;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {

        replaceFragmentToMainContainer(new SettingsFragment());

        setActionBarDisplayHomeAsUpEnabled(true);

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setActionBarDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
