/*
 * Shows the first-run screen for adding an account. It hosts a FirstAddAccountFragment in full
 * screen with the action bar hidden, and it opens the region-setting screen on top when the region
 * has never been set. A QR scan result or a manual-add result is handed to MainTabsFragment as a
 * pending result, and then the activity switches to MainActivity and closes itself. Back sends the
 * whole task to the background instead of closing this screen.
 */
package com.zendavel.qnapauthenticator.firstadd;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.main.BaseMainActivity;
import com.zendavel.qnapauthenticator.main.BaseTabFragment;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.main.MainTabsFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

public class FirstAddAccountActivity extends BaseMainActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.first_add_account, menu);
        return true;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        FirstAddAccountFragment fragment = new FirstAddAccountFragment();
        Bundle args = new Bundle();
        // The launching Intent goes to the fragment as a Parcelable argument under the key
        // "Intent".
        args.putParcelable("Intent", getIntent());
        fragment.setArguments(args);
        replaceFragmentToMainContainer(fragment);
        setActionBarDisplayHomeAsUpEnabled(false);
        if(mActionBar != null){
            mActionBar.hide();
        }
        // Status-bar padding is added only when the status bar is translucent, so the content is
        // not drawn under it.
        if(QCL_ScreenUtil.isStatusBarTranslucentEnabled(this)){
            QCL_ScreenUtil.addPaddingForStatusBarHeight(this, mMainFrameFragment.getFragmentView(), true, 0);
        }
        // This runs after the fragment is placed, so the region screen is started on top of the
        // first-add screen and is seen first.
        checkRegionPage();
        return true;
    }

    @Override
    protected boolean processBackPressed()
    {
        // The activity stays alive in the background rather than finishing, and returning true
        // marks the back press as handled.
        moveTaskToBack(true);
        return true;
    }

    @Override
    protected int getIdMainContentLayout()
    {
        return R.layout.qbu_activity_fragment;
    }

    @Override
    public int getIdMainContainerView() {
        return R.id.content_container;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // This runs in onStart, so a dark-mode change made while the screen was hidden is applied
        // each time it becomes visible.
        enableActionBarOverlay2(true);
        setStatusBarTextColor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 49374: QR code scan result, 1: manual add result
        switch(requestCode){
            case IntentIntegrator.REQUEST_CODE:
            case BaseTabFragment.REQUEST_CODE_MANUAL_ADD:
                // The data, possibly null, must be stored before MainActivity starts, because the
                // result is not passed in the new Intent.
                MainTabsFragment.setPendingInternalResult(data);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // Finishing here means back from MainActivity does not return to this screen.
                finish();
                break;
        }
    }

    private void setStatusBarTextColor() {
        boolean isDarkMode = QCL_ScreenUtil.isDarkMode(this);
        // Dark mode maps to StatusBarState.Dark, and anything else maps to Light.
        setStatusBarTextColor(isDarkMode ? QBU_Toolbar.StatusBarState.Dark : QBU_Toolbar.StatusBarState.Light);
    }

    private void checkRegionPage(){
        try {
            if(QCL_RegionUtil.isRegionFirstLaunch(this)){
                Intent intent = new Intent(this, QBU_RegionSettingActivity.class);
                intent.putExtra("QBU_REGION_TYPE", 1);
                intent.putExtra("QBU_REGION_STYLE", QCL_RegionUtil.RegionStyle.STYLE_2);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
