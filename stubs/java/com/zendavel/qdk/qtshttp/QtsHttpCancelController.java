// Stand-in for the maker's library class QtsHttpCancelController (not available): written from its callers.
package com.zendavel.qdk.qtshttp;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;

/** Cancel flag shared by a run of NAS requests, plus the result of the latest request. */
public class QtsHttpCancelController {
    private volatile boolean mCancelled = false;
    private volatile QBW_CommandResultController mResult = new QBW_CommandResultController();

    public void setCancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /** Clears the cancel flag and starts a fresh command result. */
    public void reset() {
        mCancelled = false;
        mResult = new QBW_CommandResultController();
    }

    public QBW_CommandResultController getCommandResultController() {
        return mResult;
    }
}
