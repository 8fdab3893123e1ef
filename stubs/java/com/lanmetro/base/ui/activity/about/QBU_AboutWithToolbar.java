// Stand-in for the maker's library class QBU_AboutWithToolbar (not available): written from its callers.
package com.lanmetro.base.ui.activity.about;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/** Toolbar screen that shows the subclass's about page. */
public abstract class QBU_AboutWithToolbar extends QBU_Toolbar {

    protected abstract Fragment getAboutFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        replaceFragmentToMainContainer(getAboutFragment());
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
