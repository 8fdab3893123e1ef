// Stand-in for the maker's library class QBW_QidController (not available): written from its callers.
package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;

import java.util.ArrayList;

/**
 * The cloud devices of each QID and their match with the saved servers. A QID's devices are kept
 * as JSON in column cloud_device_list of its qid_info row (QCL_QidInfoDatabaseManager).
 */
public class QBW_QidController {
    private static final Gson GSON = new Gson();
    private static final String[] QID_COLUMNS = {"qid", "qid_email", "qid_phone", "qid_display_name",
            "qid_user_id", "access_token", "refresh_token", "cloud_device_list"};

    protected final Context context;
    protected final QBW_ServerController mServerController;

    public QBW_QidController(Context context) {
        this.context = context;
        mServerController = new QBW_ServerController(context);
    }

    /** Number of cloud devices stored for all QIDs. */
    public int getCloudDeviceListCount() {
        int count = 0;
        for (String qid : QCL_CloudUtil.getQidListFromDB(context)) {
            count += getDeviceListFromDB(qid).size();
        }
        return count;
    }

    public void deleteCloudDeviceListFromDB(String qid) {
        QCL_CloudUtil.deleteCloudDeviceListFromDB(context, qid);
    }

    /** Stores the QID's tokens and devices (the QID's row is made when missing). */
    public void writeCloudDeviceIntoDB(String qid, String accessToken, String refreshToken, ArrayList<CloudDeviceInfo> devices) {
        ContentValues values = readQidRow(qid);
        values.put("qid", qid);
        if (!TextUtils.isEmpty(accessToken)) {
            values.put("access_token", accessToken);
        }
        if (!TextUtils.isEmpty(refreshToken)) {
            values.put("refresh_token", refreshToken);
        }
        values.put("cloud_device_list", GSON.toJson(devices == null ? new ArrayList<CloudDeviceInfo>() : devices));
        QCL_QidInfoDatabaseManager db = openQidDb();
        try {
            db.insert(values);
        } finally {
            db.close();
        }
    }

    protected ArrayList<CloudDeviceInfo> getDeviceListFromDB(String qid) {
        String json = readQidRow(qid).getAsString("cloud_device_list");
        ArrayList<CloudDeviceInfo> devices = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                devices = GSON.fromJson(json, new TypeToken<ArrayList<CloudDeviceInfo>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return devices == null ? new ArrayList<>() : devices;
    }

    /** How well the device fits the server: 100 same cuid, 50 same MAC, 20 same device name; 0 none. */
    protected int calculateSimilarScore(QCL_Server server, CloudDeviceInfo device) {
        int score = 0;
        if (!TextUtils.isEmpty(server.getCuid()) && server.getCuid().equalsIgnoreCase(device.getClusterUid())) {
            score += 100;
        }
        if (!TextUtils.isEmpty(server.getMAC0()) && server.getMAC0().equalsIgnoreCase(device.getMac0())) {
            score += 50;
        }
        if (!TextUtils.isEmpty(server.getDeviceName()) && server.getDeviceName().equalsIgnoreCase(device.getDeviceName())) {
            score += 20;
        }
        return score;
    }

    /** Index of the highest score above 0 (the first on a tie), or -1. */
    protected int maxScoreIndex(ArrayList<Integer> scores) {
        int index = -1;
        for (int i = 0; i < scores.size(); i++) {
            if (scores.get(i) > 0 && (index == -1 || scores.get(i) > scores.get(index))) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Gives each saved server of the QID (or of no QID) the cloud data of its best matching device
     * and saves it in place. A null list uses the devices stored for the QID.
     */
    public void updateSimilarCloudDeviceToServer(String qid, ArrayList<CloudDeviceInfo> cloudDeviceList) {
        ArrayList<CloudDeviceInfo> devices = cloudDeviceList != null ? cloudDeviceList : getDeviceListFromDB(qid);
        for (QCL_Server server : mServerController.getServerList()) {
            if (!server.getQid().isEmpty() && !QCL_CloudUtil.compareTwoQidInfo(context, server.getQid(), qid)) {
                continue;
            }
            int index = bestDevice(server, devices);
            if (index > -1) {
                QCL_Server updated = updateSimilarCloudDeviceToServer(server, devices.get(index), cloudDeviceList != null);
                if (TextUtils.isEmpty(updated.getQid())) {
                    updated.setQid(qid);
                }
                mServerController.updateServerNoChangeOrderToDB(updated.getUniqueID(), updated);
            }
        }
    }

    /**
     * Copies the device's cloud data (QID, device id, belong type, organization, cloud address)
     * into the server; fromCloud (a list just fetched) also copies its addresses and ports.
     */
    protected QCL_Server updateSimilarCloudDeviceToServer(QCL_Server server, CloudDeviceInfo device, boolean fromCloud) {
        if (!TextUtils.isEmpty(device.getQid())) {
            server.setQid(device.getQid());
        }
        server.setDeviceId(device.getDeviceId());
        server.setCloudDeviceBelongType(device.getBelongType());
        server.setOrganizationId(device.getOrganizationId());
        server.setOrganizationName(device.getOrganizationName());
        if (!TextUtils.isEmpty(device.getMyQNAPcloudAddress()) && !server.getDdnsList().contains(device.getMyQNAPcloudAddress())) {
            server.addDdns(device.getMyQNAPcloudAddress());
        }
        if (TextUtils.isEmpty(server.getCuid()) && !TextUtils.isEmpty(device.getClusterUid())) {
            server.setCuid(device.getClusterUid());
        }
        if (TextUtils.isEmpty(server.getDeviceName())) {
            server.setDeviceName(device.getDeviceName());
        }
        if (fromCloud) {
            if (device.getLanIpV4List() != null && !device.getLanIpV4List().isEmpty()) {
                server.setLocalIPstring(TextUtils.join(";", device.getLanIpV4List()));
            }
            if (device.getWanIpV4List() != null && !device.getWanIpV4List().isEmpty()) {
                server.setExternalIP(device.getWanIpV4List().get(device.getWanIpV4List().size() - 1));
            }
            server.setInternalHttpPort(device.getInternalPort());
            server.setInternalHttpsPort(device.getInternalSslPort());
            server.setExternalHttpPort(device.getExternalPort());
            server.setExternalHttpsPort(device.getExternalSslPort());
        }
        return server;
    }

    /** Gives the server the QID data of its best matching device among all stored QIDs (not saved). */
    public void updateSimilarCloudDeviceQidInfoToServer(QCL_Server server) {
        int bestScore = 0;
        String bestQid = null;
        CloudDeviceInfo bestDevice = null;
        for (String qid : QCL_CloudUtil.getQidListFromDB(context)) {
            for (CloudDeviceInfo device : getDeviceListFromDB(qid)) {
                int score = calculateSimilarScore(server, device);
                if (score > bestScore) {
                    bestScore = score;
                    bestQid = qid;
                    bestDevice = device;
                }
            }
        }
        if (bestDevice != null) {
            updateSimilarCloudDeviceToServer(server, bestDevice, false);
            server.setQid(bestQid);
        }
    }

    private int bestDevice(QCL_Server server, ArrayList<CloudDeviceInfo> devices) {
        ArrayList<Integer> scores = new ArrayList<>();
        for (CloudDeviceInfo device : devices) {
            scores.add(calculateSimilarScore(server, device));
        }
        return maxScoreIndex(scores);
    }

    private QCL_QidInfoDatabaseManager openQidDb() {
        return new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context), null);
    }

    /** The stored columns of the QID's row; empty when the QID is not stored. */
    private ContentValues readQidRow(String qid) {
        ContentValues values = new ContentValues();
        QCL_QidInfoDatabaseManager db = openQidDb();
        try (Cursor cursor = db.query()) {
            while (cursor != null && cursor.moveToNext()) {
                String rowQid = cursor.getString(cursor.getColumnIndex("qid"));
                if (rowQid == null || !rowQid.equalsIgnoreCase(qid)) {
                    continue;
                }
                for (String column : QID_COLUMNS) {
                    int index = cursor.getColumnIndex(column);
                    if (index >= 0 && !cursor.isNull(index)) {
                        values.put(column, cursor.getString(index));
                    }
                }
                break;
            }
        } finally {
            db.close();
        }
        return values;
    }
}
