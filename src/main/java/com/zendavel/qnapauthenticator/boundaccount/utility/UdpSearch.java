/*
 * Runs a timed LAN search for NAS devices and reports the result once. startSearch stops any
 * earlier search and then creates a controller that posts MSG_UPDATE_SERVER_LIST messages to
 * mMsgHandler. Each update rebuilds mServerList from the latest result. After 10 seconds, or at
 * once if setup fails, MSG_STOP_TO_SEARCH_SERVER stops the controller and passes mServerList to
 * the callback, which is null if no update arrived.
 */
package com.zendavel.qnapauthenticator.boundaccount.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNASType;
import com.lanmetro.qdk.qtsudp.udpsearch.QtsUdpSearchController;

import java.util.ArrayList;

public class UdpSearch {
    private static final int MSG_UPDATE_SERVER_LIST = 0;
    private static final int MSG_STOP_TO_SEARCH_SERVER = 1;
    private static final int TIMEOUT_SEARCH_SERVER = 10000; //10 seconds
    private OnUdpSearchCallback mSearchResultCallback = null;
    private final Context mContext;
    private QtsUdpSearchController mSearchController = null;
    private ArrayList<QCL_Server> mServerList = null;
    public static interface OnUdpSearchCallback{
        public void getSearchResult(ArrayList<QCL_Server> serverList);
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that builds this object, so the
     * controller's updates and the timeout are handled on that thread.
     */
    private final Handler mMsgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case MSG_UPDATE_SERVER_LIST:{
                    // Payloads that are not lists are ignored.
                    if(msg.obj instanceof ArrayList){
                        updateServerList((ArrayList<QtsUdpRemoteNAS>) msg.obj);
                    }
                    break;
                }
                case MSG_STOP_TO_SEARCH_SERVER:{
                    stopSearch();
                    // The callback may get null when no update came in before the timeout.
                    if (mSearchResultCallback != null) {
                        mSearchResultCallback.getSearchResult(mServerList);
                    }
                }
            }
            return false;
        }
    });

    public UdpSearch(Context context,OnUdpSearchCallback callback){
        mContext = context;
        mSearchResultCallback = callback;
    }

    public void startSearch(){
        if (mContext != null) {
            try {
                stopSearch(); //要反覆搜尋，先停止上次的搜尋
                // A new search starts with no list, so an earlier result is neither reported again
                // nor cleared under the caller that received it.
                mServerList = null;
                // The controller reports through mMsgHandler, using MSG_UPDATE_SERVER_LIST as the
                // message's what value.
                mSearchController = new QtsUdpSearchController(mContext, 3,
                        1,
                        MSG_UPDATE_SERVER_LIST,
                        mMsgHandler);
                mSearchController.startSearchNAS();
                // This timeout message ends the search; a new startSearch removes it through
                // stopSearch and schedules a fresh one.
                mMsgHandler.sendEmptyMessageDelayed(MSG_STOP_TO_SEARCH_SERVER, TIMEOUT_SEARCH_SERVER);
            } catch (Exception e) {
                DebugLog.log(e);
                // When setup fails, the search ends right away, so the callback still fires, with
                // a null list.
                mMsgHandler.sendEmptyMessage(MSG_STOP_TO_SEARCH_SERVER);
            }
        }
    }

    public void stopSearch(){
        // Both pending messages are removed, so a search stopped directly by a caller never
        // reaches the callback, not even through a queued update or timeout.
        mMsgHandler.removeMessages(MSG_UPDATE_SERVER_LIST);
        mMsgHandler.removeMessages(MSG_STOP_TO_SEARCH_SERVER);
        if (mSearchController != null) {
            mSearchController.stopSearchNAS();
            mSearchController = null;
        }
    }
    private void updateServerList(ArrayList<QtsUdpRemoteNAS> result) {
        if (result == null) return;
        // Updates that arrive after stopSearch, when the controller is null, are dropped.
        if (mSearchController != null) {
            if(mServerList != null) {
                // The list is replaced, not merged, because each update carries the full current
                // result.
                mServerList.clear();
            }else{
                mServerList = new ArrayList<QCL_Server>();
            }
            for (int index = 0; index < result.size(); index++) {
                QCL_Server data = QCL_HelperUtil.convertServerInfo(result.get(index));
                // Entries the controller classifies as the QGenie type are flagged on the
                // converted server object.
                if (mSearchController.GetRemoteNASType(result.get(index)) == QtsUdpRemoteNASType.QTS_UDP_NAS_TYPE_QGENIE) {
                    data.setIsQGenie(true);
                }
                mServerList.add(data);
            }
        }
    }
}
