/*
 * On each connectivity broadcast, work moves to a new thread that reads the NetworkInfo extra and
 * refreshes QBW_NetworkUtil's state. When the state is not CONNECTED, it closes the cloud
 * connections and removes all sessions. mDisconnectTutkThread serves as a 5-second guard: while it
 * sleeps, further disconnect broadcasts skip the teardown, so a burst of them triggers a single
 * cleanup.
 */
package com.zendavel.qnapauthenticator.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Parcelable;

import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.debugtools.DebugLog;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Volatile because worker threads set it under the lock, while the guard thread clears it
     * without the lock.
     */
    private volatile Thread mDisconnectTutkThread = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // onReceive returns at once, and the work runs on a thread that does not depend on the
        // receiver's lifetime.
        new Thread(){
            @Override
            public void run() {
                super.run();
                DebugLog.log("20230111 - ConnectivityChangeBroadcastReceiver()");
                Parcelable info = intent.getParcelableExtra("networkInfo");
                // A missing extra, or one of another type, ends the thread with no action.
                if (info instanceof NetworkInfo) {
                    NetworkInfo networkInfo = (NetworkInfo) info;

                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state ==
                            NetworkInfo.State.CONNECTED;
                    DebugLog.log("20230111 - Connection changed. state:" + state + ", networkInfo type:" + networkInfo.getType());
                    QBW_NetworkUtil.updateNetworkInfo(context);
                    DebugLog.log("20230111 - Connection changed. type:" + QBW_NetworkUtil.getConnectiveType());
                    // Any state other than CONNECTED, such as CONNECTING or DISCONNECTED, counts
                    // as a disconnect.
                    if (!isConnected) synchronized (ConnectivityChangeBroadcastReceiver.this) {
                        // The check and the start happen under the same lock, so two broadcasts
                        // handled at once cannot both run the teardown.
                        if (mDisconnectTutkThread == null) {
                            mDisconnectTutkThread = new Thread(() -> {
                                try {
                                    // An interrupt ends the sleep early, which also clears the
                                    // guard early.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mDisconnectTutkThread = null;
                            });
                            mDisconnectTutkThread.start();
                            CloudAPIController.getInstance().closePreparedConnection();

                            QBW_SessionManager.getSingletonObject().removeAllQUTK();
                            DebugLog.log("20230111 - removeAllTUTK in background!!");
                            CloudAPIController.getInstance().removeAllSessionConcurrently(0);
                            DebugLog.log("20230505 - QUTK released");
                        }
                    }
                }
            }
        }.start();
    }

}
