/*
 * Shows a NotificationFragment and hands it each Intent the activity receives, both at creation
 * and from onNewIntent(). After each hand-off the stored Intent is replaced with an empty one, so
 * getIntent() no longer returns it.
 */
package com.zendavel.qnapauthenticator.main;

import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends BaseMainActivity
{
    private NotificationFragment fragment = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        fragment = new NotificationFragment();
        replaceFragmentToMainContainer(fragment);
        fragment.checkIntent(getIntent());
        setIntent(new Intent());
        return true;
    }
    @Override
    protected boolean processBackPressed()
    {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        fragment.checkIntent(intent);
        setIntent(new Intent());
    }
}
