/*
 * Base for the app's main activities. On create it requests device-icon updates for types 1 and 2
 * and logs the maximum open-file count. On every resume it sets the icon colour style to "dark" or
 * "light" to match the current dark mode, so a theme change made while the activity was away is
 * picked up.
 */
package com.zendavel.qnapauthenticator.main;

import android.os.Bundle;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

public abstract class BaseMainActivity extends QBU_Toolbar
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QnapDeviceIcon.checkUpdate(1);
        QnapDeviceIcon.checkUpdate(2);
        DebugLog.log("MaxOpenFileNum:"+CommonResource.getMaxOpenFileNum()+"");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(QCL_ScreenUtil.isDarkMode(this)) {
            QnapDeviceIcon.setColorStyle("dark");
        }
        else {
            QnapDeviceIcon.setColorStyle("light");
        }
    }
}
