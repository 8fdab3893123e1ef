/*
 * Runs the tutorial fragment inside a toolbar activity. In first-run mode, each start sets the
 * action bar text, the status bar text and the toolbar background to the general theme colors.
 * After every configuration change, the toolbar background is set again.
 */
package com.zendavel.qnapauthenticator.about;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;

import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialWithToolbar;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

public class TutorialWithCommActivity extends QBU_TutorialWithToolbar {

    private TutorialFragment tutorialFrag = null;
    @Override
    protected Fragment getTutorialFragment() {
        // The new fragment is kept in a field as well as being returned to the base class.
        tutorialFrag = new TutorialFragment();
        return tutorialFrag;
    }
    @Override
    protected void onStart() {
        super.onStart();
        if(QBU_Tutorial.isFirstTimeRunMode(this)) {
            setActionBarTextColor(R.color.general_text_color);
            setStatusBarTextColor();
            getToolbar().setBackgroundColor(getColor(R.color.general_background_color));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs on every configuration change, not only in first-run mode, so the toolbar
        // keeps the general background after a rotation or theme switch.
        getToolbar().setBackgroundColor(getColor(R.color.general_background_color));
    }

    private void setStatusBarTextColor(){
        if (QCL_ScreenUtil.isDarkMode(this)){
            setStatusBarTextColor(QBU_Toolbar.StatusBarState.Dark);
        }else{
            setStatusBarTextColor(QBU_Toolbar.StatusBarState.Light);
        }
    }
}
