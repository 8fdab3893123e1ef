package com.zendavel.qnapauthenticator.NasAccount.utility;

import android.content.Context;
import android.os.Handler;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNASType;
import com.lanmetro.qdk.qtsudp.udpsearch.QtsUdpSearchController;

import java.util.ArrayList;

/**
 * Qnap UDP search
 */
public class UdpSearch {
    /**
     * At most 10 s (10 * 1000 ms) after start, the search stops and the callback fires.
     */
    private final static int TIMEOUT_SEARCH_SERVER=10 * 1000;
    private final static int MSG_UPDATE_SERVER_LIST=0;
    private final static int MSG_STOP_TO_SEARCH_SERVER=1;
    private final Context mContext;
    private QtsUdpSearchController mSearchController=null;
    private ArrayList<QCL_Server> mServerList=null;
    private OnUdpSearchCallback mSearchResultCallback;

    public UdpSearch( Context context,OnUdpSearchCallback callback) {
        super();
        mContext=context;
        mSearchResultCallback=callback;
    }

    /**
     * The callback runs when the timeout stops the search, not on each update. If setup throws,
     * the stop message is sent at once, so the callback still fires. It then gets null.
     */
    public void startSearch() {
        if(mContext==null)
            return;
        try{
            // Stops any running search first, so only one controller and one pending timeout exist
            // at a time.
            stopSearch();
            // A new search starts with no list, so an earlier result is neither reported again nor
            // cleared under the caller that received it.
            mServerList=null;
            mSearchController=new QtsUdpSearchController(mContext, 3, 1, MSG_UPDATE_SERVER_LIST, mMsgHandler);
            mSearchController.startSearchNAS();
            mMsgHandler.sendEmptyMessageDelayed(MSG_STOP_TO_SEARCH_SERVER,TIMEOUT_SEARCH_SERVER);
        }catch(Exception e) {
            DebugLog.log(e);
            mMsgHandler.sendEmptyMessage(MSG_STOP_TO_SEARCH_SERVER);
        }
    }

    /**
     * Drops queued updates and the pending timeout. Does not call the callback.
     */
    public void stopSearch() {
        mMsgHandler.removeMessages(MSG_UPDATE_SERVER_LIST);
        mMsgHandler.removeMessages(MSG_STOP_TO_SEARCH_SERVER);
        if(mSearchController!=null) {
            mSearchController.stopSearchNAS();
            mSearchController =null;
        }
    }

    /**
     * Each update replaces the list contents, so the result holds only the latest batch. Updates
     * arriving after stopSearch are ignored because the controller is null.
     */
    private void updateServerList(ArrayList<QtsUdpRemoteNAS> inputlist) {
        if(inputlist==null||mSearchController==null)
            return;
        // The callback gets this instance once the search stops; a new search starts a new one.
        if(mServerList!=null)
            mServerList.clear();
        else
            mServerList=new ArrayList<>();
        for(int index=0;index<inputlist.size();index++){
            QCL_Server server=QCL_HelperUtil.convertServerInfo(inputlist.get(index));
            if(mSearchController.GetRemoteNASType(inputlist.get(index))==QtsUdpRemoteNASType.QTS_UDP_NAS_TYPE_QGENIE)
                server.setIsQGenie(true);
            mServerList.add(server);
        }
    }

    /**
     * Handler(Callback) binds to the looper of the thread that creates this object.
     */
    private final Handler mMsgHandler=new Handler(msg -> {
        switch(msg.what){
            case MSG_UPDATE_SERVER_LIST:
                if(msg.obj instanceof ArrayList)
                    updateServerList((ArrayList<QtsUdpRemoteNAS>)msg.obj);
                break;
            case MSG_STOP_TO_SEARCH_SERVER:
                // Stop first, so no queued update changes the list after the callback receives it.
                stopSearch();
                if(mSearchResultCallback!=null)
                    mSearchResultCallback.getSearchResult(mServerList);
                break;
        }
        return false;
    });

    public interface OnUdpSearchCallback{
        void getSearchResult(ArrayList<QCL_Server> list);
    }
}
