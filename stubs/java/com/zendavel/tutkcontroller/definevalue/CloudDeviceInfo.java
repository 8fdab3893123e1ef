// Stand-in for the maker's library class CloudDeviceInfo (not available): written from its callers.
package com.zendavel.tutkcontroller.definevalue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One NAS in a QID's cloud device list. Belong types: 0 my device, 1 shared with me,
 * 4 organization device. See VlinkController1_1 for the JSON it is read from.
 */
public class CloudDeviceInfo {
    private String deviceId = "";
    private String deviceName = "";
    private String hostName = "";
    private String modelName = "";
    private String displayModelName = "";
    private String mac0 = "";
    private String myQNAPcloudAddress = "";
    private String qid = "";
    private String organizationId = "";
    private String organizationName = "";
    private String clusterUid = "";
    private int internalPort = 0;
    private int internalSslPort = 0;
    private int externalPort = 0;
    private int externalSslPort = 0;
    private ArrayList<String> lanIpV4List = new ArrayList<>();
    private ArrayList<String> wanIpV4List = new ArrayList<>();
    private String firmwareVersion = "";
    private String firmwareNumber = "";
    private int belongType = 0;

    /** Reads one device object; belong_type falls back to defaultBelongType. */
    public static CloudDeviceInfo fromJson(JSONObject json, int defaultBelongType) {
        CloudDeviceInfo info = new CloudDeviceInfo();
        info.deviceId = json.optString("device_id", "");
        info.deviceName = json.optString("device_name", "");
        info.hostName = json.optString("host_name", "");
        info.modelName = json.optString("model_name", "");
        info.displayModelName = json.optString("display_model_name", info.modelName);
        info.mac0 = json.optString("mac0", "");
        info.myQNAPcloudAddress = json.optString("myqnapcloud_address", "");
        info.qid = json.optString("qid", "");
        info.organizationId = json.optString("organization_id", "");
        info.organizationName = json.optString("organization_name", "");
        info.clusterUid = json.optString("cluster_uid", "");
        info.internalPort = json.optInt("internal_port", 0);
        info.internalSslPort = json.optInt("internal_ssl_port", 0);
        info.externalPort = json.optInt("external_port", 0);
        info.externalSslPort = json.optInt("external_ssl_port", 0);
        info.lanIpV4List = readList(json.optJSONArray("lan_ipv4"));
        info.wanIpV4List = readList(json.optJSONArray("wan_ipv4"));
        info.firmwareVersion = json.optString("firmware_version", "");
        info.firmwareNumber = json.optString("firmware_number", "");
        info.belongType = json.optInt("belong_type", defaultBelongType);
        return info;
    }

    private static ArrayList<String> readList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, "");
                if (!value.isEmpty()) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDisplayModelName() {
        return displayModelName;
    }

    public String getMac0() {
        return mac0;
    }

    public String getMyQNAPcloudAddress() {
        return myQNAPcloudAddress;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid == null ? "" : qid;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getClusterUid() {
        return clusterUid;
    }

    public int getInternalPort() {
        return internalPort;
    }

    public int getInternalSslPort() {
        return internalSslPort;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public int getExternalSslPort() {
        return externalSslPort;
    }

    public ArrayList<String> getLanIpV4List() {
        return lanIpV4List;
    }

    public ArrayList<String> getWanIpV4List() {
        return wanIpV4List;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getFirmwareNumber() {
        return firmwareNumber;
    }

    public int getBelongType() {
        return belongType;
    }
}
