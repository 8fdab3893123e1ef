/*
 * Holds one process-wide screen wake lock that turns the screen on, released manually or by a
 * 15-second timeout.
 */
package com.zendavel.qnapauthenticator.common;

import android.content.Context;
import android.os.PowerManager;

import com.lanmetro.debugtools.DebugLog;

public abstract class WakeLocker {

    private static final String WAKE_LOCKER_TAG = "[WakeLocker]----";
    /**
     * Shared by acquire and release; only the most recent lock is kept.
     */
    static private android.os.PowerManager.WakeLock wakeLock = null;

    public static void acquire(Context mContext) {
        try {
            // Releasing a held lock first keeps repeated acquire calls from stacking several
            // locks.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLocker");
                DebugLog.log(WAKE_LOCKER_TAG + "acquire called timeout 15 seconds");
                // The timeout lets the lock drop by itself even if release is never called.
                wakeLock.acquire(15 * 1000 /*15 seconds*/);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void release() {
        // Any exception from releasing is logged, not thrown.
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
