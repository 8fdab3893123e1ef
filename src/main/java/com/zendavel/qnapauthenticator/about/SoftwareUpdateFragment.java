/*
 * Fills in the base software-update fragment with minimal behavior: empty app name and new
 * version, the second style, no options menu, no setup work and empty lifecycle hooks. The title
 * and content layout come unchanged from the base class.
 */
package com.zendavel.qnapauthenticator.about;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateFragment;

public class SoftwareUpdateFragment extends QBW_SoftwareUpdateFragment {
    @Override
    protected String getApplicationName() {
        // An empty string is returned here and for the new version.
        return "";
    }

    @Override
    protected SoftwareUpdateStyle getSoftwareUpdateStyle() {
        return SoftwareUpdateStyle.STYLE_2;
    }

    @Override
    protected String getNewVersion() {
        return "";
    }

    @Override
    protected boolean init(ViewGroup container) {
        // Reports success without touching the container, so no extra views are set up.
        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }


    @Override
    public String getActionBarTitleString() {
        // The title comes from the base class unchanged, while the subtitle below is blanked.
        return super.getActionBarTitleString();
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return super.getIdFragmentContentLayout();
    }
}
