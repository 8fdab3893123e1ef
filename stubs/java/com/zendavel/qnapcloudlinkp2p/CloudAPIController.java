// Stand-in for the maker's library class CloudAPIController (not available): written from its callers.
package com.zendavel.qnapcloudlinkp2p;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

/**
 * Cloud link (peer-to-peer relay) controller. This stand-in opens no relay, so there is never a
 * connection or session to close; while its log is recorded each request is noted in DebugLog
 * (and so in the LogReporter file).
 */
public class CloudAPIController {
    private static final CloudAPIController sInstance = new CloudAPIController();
    private volatile boolean mRecordLog = false;

    public static CloudAPIController getInstance() {
        return sInstance;
    }

    public void startRecordLog(Context context) {
        mRecordLog = true;
        DebugLog.log("CloudAPIController: log recording on for " + context.getPackageName());
    }

    public void stopRecordLog() {
        mRecordLog = false;
    }

    /** Drops the connection kept ready for the next session (none here). */
    public void closePreparedConnection() {
        if (mRecordLog) {
            DebugLog.log("CloudAPIController: closePreparedConnection");
        }
    }

    /** Closes sessions: mode 0 all of them, mode 1 idle ones (none here). */
    public void removeAllSessionConcurrently(int checkStateMode) {
        if (mRecordLog) {
            DebugLog.log("CloudAPIController: removeAllSessionConcurrently mode " + checkStateMode);
        }
    }
}
