// Stand-in for the maker's library class QBW_CommandResultController (not available): written from its callers.
package com.lanmetro.base.wrapper.loginmanager.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of the latest NAS request: error code (codes in QBW_AuthenticationAPI), the address it
 * went to and extra values by key.
 */
public class QBW_CommandResultController {
    private volatile int mErrorCode = 0;
    private volatile String mLastConnectionIP = "";
    private final Map<String, Object> mExtraInfo = new HashMap<>();

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public String getLastConnectionIP() {
        return mLastConnectionIP;
    }

    public void setLastConnectionIP(String ip) {
        mLastConnectionIP = ip == null ? "" : ip;
    }

    /** 1 when the NAS was reached through its cloud link; this stand-in always reaches it directly. */
    public int getCloudWithVlinkStatus() {
        return 0;
    }

    public synchronized Object getExtraInfo(String key) {
        return mExtraInfo.get(key);
    }

    public synchronized void setExtraInfo(String key, Object value) {
        mExtraInfo.put(key, value);
    }
}
