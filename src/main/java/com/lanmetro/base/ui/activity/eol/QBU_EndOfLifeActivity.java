/*
 * Hosts the end-of-life screen: on setup it puts a QBU_EndOfLifeFragment into the main container,
 * and it keeps back presses unhandled here.
 */
package com.lanmetro.base.ui.activity.eol;

import android.os.Bundle;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

public class QBU_EndOfLifeActivity extends QBU_Toolbar {

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        replaceFragmentToMainContainer(new QBU_EndOfLifeFragment());
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

}
