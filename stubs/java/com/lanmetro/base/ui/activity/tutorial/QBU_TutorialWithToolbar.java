// Stand-in for the maker's library class QBU_TutorialWithToolbar (not available): written from its callers.
package com.lanmetro.base.ui.activity.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Toolbar screen that shows the subclass's tutorial page. On the first run there is no screen to
 * go back to, so the up arrow is shown only on later runs.
 */
public abstract class QBU_TutorialWithToolbar extends QBU_Toolbar {

    protected abstract Fragment getTutorialFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        replaceFragmentToMainContainer(getTutorialFragment());
        setActionBarDisplayHomeAsUpEnabled(!QBU_Tutorial.isFirstTimeRunMode(this));
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
