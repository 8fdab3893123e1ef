// Stand-in for the maker's library class VlinkController1_1 (not available): written from its callers.
package com.zendavel.tutkcontroller;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A QID's cloud device lists, fetched from the cloud site. The site is the QCL_CloudInfo's site
 * when given, else QCL_CloudUtil.getCloudSiteUrl (system property "qauth.cloud.url", else the
 * region's site); the token is the QCL_CloudInfo's, else the one stored for the QID.
 *
 * GET  {site}/qid/v1/devices/{list}?qid={qid}   list: my, shared, organization
 * POST {site}/qid/v1/signout?qid={qid}
 * Both send "Authorization: Bearer {access token}" and get JSON back:
 * {"code": 0, "message": "", "client_public_ip": "203.0.113.7", "devices": [ {
 *   "device_id", "device_name", "host_name", "model_name", "display_model_name", "mac0",
 *   "myqnapcloud_address", "qid", "organization_id", "organization_name", "cluster_uid",
 *   "internal_port", "internal_ssl_port", "external_port", "external_ssl_port",
 *   "lan_ipv4": [..], "wan_ipv4": [..], "firmware_version", "firmware_number",
 *   "belong_type" (default 0 my, 1 shared, 4 organization by list) } ] }
 * A non-zero "code" (e.g. 1013001 or 9000001: token expired) is a failure, kept as the error code;
 * a reply without JSON gives the HTTP status, a failed connection -1.
 */
public class VlinkController1_1 {
    private static final int TIMEOUT_MS = 15000;
    private final Context mContext;
    private ArrayList<CloudDeviceInfo> mMyDeviceList;
    private ArrayList<CloudDeviceInfo> mSharedToMeDeviceList;
    private ArrayList<CloudDeviceInfo> mOrganizationDeviceList;
    private CloudDeviceConnectionInfo mConnectionInfo;
    private int mErrorCode = 0;
    private String mQidDisplayName = "";

    public VlinkController1_1(Context context) {
        mContext = context;
    }

    public boolean fetchMyDeviceList(QCL_CloudInfo cloudInfo) {
        mMyDeviceList = fetchList(cloudInfo, "my", 0);
        return mMyDeviceList != null;
    }

    public boolean fetchSharedDeviceList(QCL_CloudInfo cloudInfo) {
        mSharedToMeDeviceList = fetchList(cloudInfo, "shared", 1);
        return mSharedToMeDeviceList != null;
    }

    public boolean fetchOrganizationDeviceList(QCL_CloudInfo cloudInfo) {
        mOrganizationDeviceList = fetchList(cloudInfo, "organization", 4);
        return mOrganizationDeviceList != null;
    }

    public ArrayList<CloudDeviceInfo> getMyDeviceList() {
        return mMyDeviceList;
    }

    public ArrayList<CloudDeviceInfo> getSharedToMeDeviceList() {
        return mSharedToMeDeviceList;
    }

    public ArrayList<CloudDeviceInfo> getOrganizationDeviceList() {
        return mOrganizationDeviceList;
    }

    /** The signed-in ID's display name, as the last device-list reply gave it. */
    public String getQIDDisplayName() {
        return mQidDisplayName;
    }

    /** The error code of the last request, 0 when it succeeded. */
    public int getErrorCode() {
        return mErrorCode;
    }

    /** What the cloud site reported of this phone's connection, or null before any reply. */
    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return mConnectionInfo;
    }

    /**
     * Signs the QID out at the cloud site; with removeLocalInfo its stored row (tokens and cloud
     * devices) is deleted as well, whatever the site answered. Returns whether the site agreed.
     */
    public boolean signOutQid(QCL_CloudInfo cloudInfo, boolean removeLocalInfo) {
        JSONObject reply = request(cloudInfo, "POST", "/qid/v1/signout");
        if (removeLocalInfo) {
            QCL_QidInfoDatabaseManager db = new QCL_QidInfoDatabaseManager(mContext,
                    QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext), null,
                    QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(mContext));
            try {
                db.delete(cloudInfo.getQid());
            } finally {
                db.close();
            }
        }
        return reply != null;
    }

    private ArrayList<CloudDeviceInfo> fetchList(QCL_CloudInfo cloudInfo, String list, int belongType) {
        JSONObject reply = request(cloudInfo, "GET", "/qid/v1/devices/" + list);
        if (reply == null) {
            return null;
        }
        ArrayList<CloudDeviceInfo> devices = new ArrayList<>();
        JSONArray array = reply.optJSONArray("devices");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    devices.add(CloudDeviceInfo.fromJson(item, belongType));
                }
            }
        }
        return devices;
    }

    /** The JSON reply when its code is 0; null (with mErrorCode set) otherwise. */
    private JSONObject request(QCL_CloudInfo cloudInfo, String method, String path) {
        String site = TextUtils.isEmpty(cloudInfo.getSiteUrl()) ? QCL_CloudUtil.getCloudSiteUrl(mContext) : cloudInfo.getSiteUrl();
        if (site.endsWith("/")) {
            site = site.substring(0, site.length() - 1);
        }
        String token = TextUtils.isEmpty(cloudInfo.getAccessToken())
                ? QCL_CloudUtil.getAccessToken(mContext, cloudInfo.getQid(), "") : cloudInfo.getAccessToken();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(site + path + "?qid=" + Uri.encode(cloudInfo.getQid()));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write("{}".getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject reply;
            try {
                reply = new JSONObject(readAll(in));
            } catch (Exception e) {
                mErrorCode = status;
                return null;
            }
            String publicIp = reply.optString("client_public_ip", "");
            if (!publicIp.isEmpty()) {
                mConnectionInfo = new CloudDeviceConnectionInfo(publicIp);
            }
            mQidDisplayName = reply.optString("display_name", mQidDisplayName);
            mErrorCode = reply.optInt("code", status < 400 ? 0 : status);
            return mErrorCode == 0 ? reply : null;
        } catch (Exception e) {
            mErrorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
