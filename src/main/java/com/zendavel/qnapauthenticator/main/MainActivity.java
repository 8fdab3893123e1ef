/*
 * Hosts MainTabsFragment and sends incoming intents to its checkIntent: the launch intent,
 * onNewIntent, every activity result, local "push_notification_action_login" broadcasts while
 * resumed, and the newest active notification's extras. Only the launch intent and onNewIntent
 * pass isExternal as true. After either of those is handled, the activity's intent is replaced
 * with an empty one so later getIntent calls see no content. The launch intent is not passed on
 * while a software-update or new-feature screen is showing.
 */
package com.zendavel.qnapauthenticator.main;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.debugtools.DebugLog;

public class MainActivity extends BaseMainActivity
{
    public static final int REQUEST_CODE_SETTING = 0;

    /**
     * This is null until initMainFrameControl runs, and until then checkIntent returns false.
     */
    private MainTabsFragment mMainTabsFragment = null;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are treated as internal, with isExternal set to false.
            checkIntent(intent, false);
        }
    };


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        checkIntent(intent, true);
        setIntent(new Intent());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so broadcasts are
        // handled only in the foreground, and these two calls must stay paired.
        setupBroadcastReceiver(true);
        updateActionbarIcon();
        // The newest notification is read before the cancel on the next line clears notifications.
        checkActiveNotification();
        CloudMessagingService.cancelAllNotification(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        setupBroadcastReceiver(false);
    }

    @Override
    protected int getIdMainContentLayout()
    {
        return R.layout.layout_main_fragment_with_more_control;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.content_container;
    }

    @Override
    public void extendToolbarBackgroundHeight(Class<? extends Fragment> fragmentClz, int extendHeightDp)
    {
        QBU_Base.ToolbarDefaultLayout toolbarLayout = getToolbarLayout();
        Toolbar toolbar = getToolbar();
        if(toolbarLayout != null && toolbar != null) {
            // The new layout copies the background and drawer logo from the current layout and
            // uses extendHeightDp for the height, then it is applied to both the activity and the
            // given fragment class.
            QBU_Base.ToolbarDefaultLayout extendToolbarLayout = new QBU_Base.ToolbarDefaultLayout(true, toolbarLayout.getBackgroundResId(), toolbarLayout.getDrawerLogoResId(), extendHeightDp);
            setToolbarActivityCustomLayout(extendToolbarLayout);
            updateToolbarFragmentCustomLayout(fragmentClz, extendToolbarLayout);
        }
    }


    private void checkActiveNotification()
    {
        Notification notification = CloudMessagingService.getNewestActiveNotification(this);
        CloudMessagingService.cancelAllNotification(MainActivity.this);
        if(notification != null)
        {
            // Ignore notifications older than 3 minutes
            if(System.currentTimeMillis() - notification.when > 180*1000)
            {
                DebugLog.log("");
                return;
            }

            Bundle extras = notification.extras;
            // Only notifications with a "data" key are forwarded: their extras are copied into a
            // fresh Intent and passed as internal.
            if(extras.containsKey("data"))
            {
                try
                {
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    checkIntent(intent, false);
                    DebugLog.log("Received data: " + extras.getString("data"));
                }
                catch(Exception e)
                {
                    DebugLog.log(e);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request or result code, is forwarded, and null data makes
        // checkIntent return false.
        checkIntent(data, false);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        mMainTabsFragment = new MainTabsFragment();
        replaceFragmentToMainContainer(mMainTabsFragment);

        // Returning here still reports init as successful, but the launch intent is never passed
        // to the fragment.
        if (QBW_SoftwareUpdateManager.checkSoftwareUpdateOrNewFeatureIsShowing(this)) {
            DebugLog.log("QAuthExternalGuard Dropped launch intent, software update or new feature is pending");
            return true;
        }

        checkIntent(getIntent(), true);
        setIntent(new Intent());

        return true;
    }

    @Override
    protected boolean processBackPressed()
    {
        return false;
    }

    private void updateActionbarIcon(){
        // Invalidating the menu rebuilds it, which re-runs doPrepareOptionsMenu in BaseTabFragment
        // and recaptures the search view.
        invalidateOptionsMenu();
    }

    private void setupBroadcastReceiver( boolean isEnable )
    {
        LocalBroadcastManager aBroadcastMgr = LocalBroadcastManager.getInstance(this);
        IntentFilter intentfilter = new IntentFilter("push_notification_action_login");

        if( isEnable )
        {
            aBroadcastMgr.registerReceiver(mBroadcastReceiver, intentfilter);
        }
        else
        {
            aBroadcastMgr.unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Returns the fragment's result, or false when the intent is null or the fragment does not
     * exist yet.
     */
    private boolean checkIntent(Intent intent, boolean isExternal){
        if(intent != null){
            if(mMainTabsFragment != null)
                return mMainTabsFragment.checkIntent(intent, isExternal);
        }
        return false;
    }
}
