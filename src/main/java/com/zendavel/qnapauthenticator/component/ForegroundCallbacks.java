/*
 * Registers one activity lifecycle callback for the whole application. It changes pause handling
 * so that moving between this app's own activities is not passed to the base class as a pause. The
 * base class's other lifecycle handling is unchanged.
 */
package com.zendavel.qnapauthenticator.component;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.lanmetro.base.ui.activity.passcode.QBU_ForegroundCallbacks;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

public class ForegroundCallbacks extends QBU_ForegroundCallbacks {
    public static QBU_ForegroundCallbacks init(Application application){
        // init registers only the first time; later calls return the existing instance unchanged.
        if(instance==null){
            instance=new ForegroundCallbacks();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        boolean isInActivityPause=true;
        if(activity!=null){
            // Activities started with the "Open from other app" extra skip the top-activity check,
            // so their pause is always forwarded.
            if(!activity.getIntent().hasExtra("Open from other app")){
                boolean isActivityInTopStack = true;
                String topActivityName = QCL_HelperUtil.getTopActivityClassName(activity);
                // Example: pausing activity A while activity B of the same package is on top
                // suppresses the pause. An empty top name, or a top activity from another package,
                // keeps it forwarded.
                if (!TextUtils.isEmpty(topActivityName) && topActivityName.startsWith(activity.getPackageName()) && !activity.getClass().getName().equals(topActivityName)) {
                    isActivityInTopStack = false;
                    DebugLog.log("onActivityPaused - 1. topActivityName:" + topActivityName);
                    DebugLog.log("onActivityPaused - 2. activity.getClass().getName():" + activity.getClass().getName());

                }
                // Another activity of this app is on top, so this pause is not a move to background
                if (!isActivityInTopStack) {
                    isInActivityPause=false;
                }
            }
        }
        if(isInActivityPause) {
            super.onActivityPaused(activity);
        }

    }
}
