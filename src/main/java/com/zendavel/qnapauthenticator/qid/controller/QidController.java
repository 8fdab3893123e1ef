/*
 * Reads the QID account records stored in the local SQLite database, and links the saved server
 * list to the cloud devices registered under a QID. Each database method opens its own manager and
 * closes it in a finally block, so the only per-instance state is the corruption-logging handler
 * plus the inherited context and server controller. There are two matching paths.
 * getMatchingServerList only tags matching servers in memory and returns them.
 * updateSimilarCloudDeviceToServer writes matches to the server database, matching first by
 * cluster UID and then by score, and clears QID data from bound servers that no longer match any
 * device.
 */
package com.zendavel.qnapauthenticator.qid.controller;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.text.TextUtils;

import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.login.QCL_QidInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QidController extends QBW_QidController {
    public QidController(Context context) {
        super(context);
    }

    /**
     * Passed to every QID database manager opened here, so a corruption report from SQLite is
     * logged together with the database file path.
     */
    private final DatabaseErrorHandler mDatabaseErrorHandler = db ->
            DebugLog.log("CMNANDAU-918 - DatabaseErrorHandler onCorruption. Db path: " + db.getPath());

    /**
     * Description:Get all QidInfo records stored in the database
     */
    public ArrayList<QCL_QidInfo> getQidInfoList() {
        // A new manager is opened on each call and closed in the finally block, so no connection
        // outlives the method.
        QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context), mDatabaseErrorHandler);
        ArrayList<QCL_QidInfo> qidInfoArrayList = new ArrayList();

        Cursor cursor = null;
        try {
            cursor = qidInfoDatabaseManager.query();
            // moveToFirst is only called when at least one row exists. A null or empty cursor
            // gives an empty list, never null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    QCL_QidInfo qclQidInfo = new QCL_QidInfo();
                    qclQidInfo.setQid(cursor.getString(cursor.getColumnIndex("qid")));
                    qclQidInfo.setQidEmail(cursor.getString(cursor.getColumnIndex("qid_email")));
                    qclQidInfo.setQidPhone(cursor.getString(cursor.getColumnIndex("qid_phone")));
                    qclQidInfo.setQidDisplayName(cursor.getString(cursor.getColumnIndex("qid_display_name")));
                    qclQidInfo.setQidUserId(cursor.getString(cursor.getColumnIndex("qid_user_id")));
                    qclQidInfo.setAccessToken(cursor.getString(cursor.getColumnIndex("access_token")));
                    qclQidInfo.setRefreshToken(cursor.getString(cursor.getColumnIndex("refresh_token")));
                    // The cursor is advanced before the record is added. The do-while then stops
                    // once the cursor is past the last row, so each row is read exactly once.
                    cursor.moveToNext();
                    qidInfoArrayList.add(qclQidInfo);
                } while (!cursor.isAfterLast());
            } else {
                qidInfoArrayList = new ArrayList();
            }
        } catch (Exception e) {
            // On a failure mid-read the error is only logged, and the rows read before it are
            // still returned.
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            qidInfoDatabaseManager.close();
        }
        return qidInfoArrayList;
    }

    /**
     * Runs the same full query as getQidInfoList and only counts the rows. It returns 0 when the
     * cursor is null or the query throws.
     */
    public int getQidInfoCount() {
        QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context), mDatabaseErrorHandler);
        int count = 0;

        Cursor cursor = null;
        try {
            cursor = qidInfoDatabaseManager.query();
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            qidInfoDatabaseManager.close();
        }
        return count;
    }

    /**
     * Description:Get all server list which have matching CloudDeviceInfo via QID
     */
    public ArrayList<QCL_Server> getMatchingServerList(String qid) {
        // A null or empty QID returns an empty list without loading servers or devices.
        if(TextUtils.isEmpty(qid))
            return new ArrayList<>();
        ArrayList<QCL_Server> qclServerList = mServerController.getServerList();
        ArrayList<QCL_Server> matchingServerList = new ArrayList<>();
        ArrayList<Integer> checkSimilarList;
        ArrayList<CloudDeviceInfo> cloudDeviceInfoList = getDeviceListFromDB(qid);
        int finalIndex;
        // Each server is scored against every device stored for this QID. The index of the best
        // score picks the device whose belong type the server receives.
        for (QCL_Server qclServer : qclServerList) {
            checkSimilarList = new ArrayList<>();
            for (int j = 0; j < cloudDeviceInfoList.size(); j++) {
                int checkMatchPriority = calculateSimilarScore(qclServer, cloudDeviceInfoList.get(j));
                checkSimilarList.add(checkMatchPriority);
            }
            finalIndex = maxScoreIndex(checkSimilarList);
            // A negative index means no device was picked, so the server is left out. Matched
            // servers are the same objects the server controller returned, and their belong type
            // is changed in place without being saved.
            if (finalIndex > -1) {
                qclServer.setCloudDeviceBelongType(cloudDeviceInfoList.get(finalIndex).getBelongType());
                matchingServerList.add(qclServer);
            }
        }
        return matchingServerList;
    }

    /**
     * Updates the saved servers to reflect the QID's cloud devices. Each server is matched, its
     * update is persisted, and cloud access permission is granted where allowed, or its QID info
     * is reset when it is bound to this QID but no longer matches.
     */
    @Override
    public void updateSimilarCloudDeviceToServer(String qid, ArrayList<CloudDeviceInfo> cloudDeviceList) {
        ArrayList<QCL_Server> qnapServerList = mServerController.getServerList();
        // A null list means the caller supplied no devices, so the devices stored for the QID are
        // loaded instead. That null test is passed on again as the last argument of the per-server
        // update.
        ArrayList<CloudDeviceInfo> calcCloudDeviceList = cloudDeviceList;
        if(calcCloudDeviceList == null){
            calcCloudDeviceList = getDeviceListFromDB(qid);
        }
        // With no saved servers there is nothing to update, so the method returns before any
        // server database manager is opened.
        if (qnapServerList.size() == 0) {
            return;
        }
        // Keyed by cluster UID for the direct match. If two devices share a cluster UID, the later
        // one in the list wins.
        Map<String, CloudDeviceInfo> cuidAndDeviceMap = new HashMap<>();
        if (calcCloudDeviceList != null) {
            for (CloudDeviceInfo device : calcCloudDeviceList) {
                cuidAndDeviceMap.put(device.getClusterUid(), device);
            }
        }
        QCL_ServerListDatabaseManager serverListDatabaseManager = new QCL_ServerListDatabaseManager(context);
        for (QCL_Server qnapServer : qnapServerList) {
            CloudDeviceInfo cloudDeviceMatched = cuidAndDeviceMap.get(qnapServer.getCuid());
            // Score matching is a fallback, used only when the cluster UID found nothing and the
            // server is bound to the same QID or has an empty QID. For example, a server with cuid
            // A and a device with cluster UID A is matched directly and skips scoring.
            if (cloudDeviceMatched == null && calcCloudDeviceList != null && (QCL_CloudUtil.compareTwoQidInfo(context, qnapServer.getQid(), qid) || qnapServer.getQid().isEmpty())) {
                DebugLog.log("Matching failed by cuid:" + qnapServer.getCuid() + ", try mac0 now.");
                ArrayList<Integer> matchScoreList = new ArrayList<>();
                for (int i = 0; i < calcCloudDeviceList.size(); i++) {
                    int finalScore = calculateSimilarScore(qnapServer, calcCloudDeviceList.get(i));
                    matchScoreList.add(finalScore);
                }
                int idx = maxScoreIndex(matchScoreList);
                if (idx > -1) {
                    cloudDeviceMatched = calcCloudDeviceList.get(idx);
                    DebugLog.log("Matching found by mac0/myqnapcloud. For server cuid:" + qnapServer.getCuid());
                }
            }
            if (cloudDeviceMatched != null) {
                // The QID check is repeated because a direct cluster-UID match reaches here
                // without it. A matched server bound to a different QID is left untouched.
                if (QCL_CloudUtil.compareTwoQidInfo(context, qnapServer.getQid(), qid) || qnapServer.getQid().isEmpty()) {
                    QCL_Server qnapServerUpdate = updateSimilarCloudDeviceToServer(qnapServer, cloudDeviceMatched, cloudDeviceList != null);
                    mServerController.updateServerNoChangeOrderToDB(qnapServerUpdate.getUniqueID(), qnapServerUpdate);
                    // A failure to set the permission is logged without stopping the loop, so the
                    // remaining servers are still processed.
                    try {
                        serverListDatabaseManager.setCloudAccessPermission(qnapServer.getUniqueID(), true);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            } else {
                // Only servers bound to this same QID are reset, so a server whose QID compares
                // unequal is left as it is.
                if (QCL_CloudUtil.compareTwoQidInfo(context, qnapServer.getQid(), qid)) {
                    qnapServer.resetQIDInfo(false);
                    mServerController.updateServerNoChangeOrderToDB(qnapServer.getUniqueID(), qnapServer);
                }
            }
        }
        // One server list manager serves the whole loop and is closed once after it.
        serverListDatabaseManager.close();
    }

}
