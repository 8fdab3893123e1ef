// Stand-in for the maker's library class QCL_Server (not available): written from its callers.
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The NAS account record: address, ports, credentials, cloud (QID) data and free-form metadata.
 * Flags kept as strings ("1" on, "0" off): SSL and remember password.
 * getLocalIP maps each local IP (the keys) to a status value (0 until a caller sets one);
 * setLocalIPstring (";" or "," separated) refills its keys.
 */
public class QCL_Server implements Parcelable {
    /** The NAS's own host name, as seen by an app that runs on the NAS box itself (TAS). */
    public static final String QTS_HOST = "localhost";

    public static final Creator<QCL_Server> CREATOR = new Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel source) {
            return new QCL_Server(source);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new QCL_Server[size];
        }
    };

    private String id = "";
    private String uniqueID = UUID.randomUUID().toString();
    private String name = "";
    private String host = "";
    private String username = "";
    private String password = "";
    private String rememberPassword = "0";
    private String ssl = "0";
    private boolean sslCertificatePass = false;
    private String lastConnectAddr = "";
    private boolean tvRemoteByAuto = false;
    private String cuid = "";
    private String mac0 = "";
    private String deviceName = "";
    private String modelName = "";
    private String displayModelName = "";
    private String fwVersion = "";
    private String firmwareNumber = "";
    private ArrayList<String> ddnsList = new ArrayList<>();
    private String externalIP = "";
    private String localIPstring = "";
    private HashMap<String, Integer> localIP = new HashMap<>();
    private String systemPort = "8080";
    private String systemSSLPort = "443";
    private int internalHttpPort = 0;
    private int internalHttpsPort = 0;
    private int externalHttpPort = 0;
    private int externalHttpsPort = 0;
    private String qtoken = "";
    private String qid = "";
    private String deviceId = "";
    private int cloudDeviceBelongType = -1;
    private String organizationId = "";
    private String organizationName = "";
    private int pairStatus = 0;
    private int myQNAPcloudLinkVersion = 0;
    private int myQNAPcloudLinkConnectType = 0;
    private boolean isQGenie = false;
    private boolean pwUIShown = false;
    private HashMap<String, Object> metaData = new HashMap<>();

    public QCL_Server() {
    }

    public QCL_Server(QCL_Server other) {
        id = other.id;
        uniqueID = other.uniqueID;
        name = other.name;
        host = other.host;
        username = other.username;
        password = other.password;
        rememberPassword = other.rememberPassword;
        ssl = other.ssl;
        sslCertificatePass = other.sslCertificatePass;
        lastConnectAddr = other.lastConnectAddr;
        tvRemoteByAuto = other.tvRemoteByAuto;
        cuid = other.cuid;
        mac0 = other.mac0;
        deviceName = other.deviceName;
        modelName = other.modelName;
        displayModelName = other.displayModelName;
        fwVersion = other.fwVersion;
        firmwareNumber = other.firmwareNumber;
        ddnsList = new ArrayList<>(other.ddnsList);
        externalIP = other.externalIP;
        localIPstring = other.localIPstring;
        localIP = new HashMap<>(other.localIP);
        systemPort = other.systemPort;
        systemSSLPort = other.systemSSLPort;
        internalHttpPort = other.internalHttpPort;
        internalHttpsPort = other.internalHttpsPort;
        externalHttpPort = other.externalHttpPort;
        externalHttpsPort = other.externalHttpsPort;
        qtoken = other.qtoken;
        qid = other.qid;
        deviceId = other.deviceId;
        cloudDeviceBelongType = other.cloudDeviceBelongType;
        organizationId = other.organizationId;
        organizationName = other.organizationName;
        pairStatus = other.pairStatus;
        myQNAPcloudLinkVersion = other.myQNAPcloudLinkVersion;
        myQNAPcloudLinkConnectType = other.myQNAPcloudLinkConnectType;
        isQGenie = other.isQGenie;
        pwUIShown = other.pwUIShown;
        metaData = new HashMap<>(other.metaData);
    }

    protected QCL_Server(Parcel in) {
        id = in.readString();
        uniqueID = in.readString();
        name = in.readString();
        host = in.readString();
        username = in.readString();
        password = in.readString();
        rememberPassword = in.readString();
        ssl = in.readString();
        sslCertificatePass = in.readInt() != 0;
        lastConnectAddr = in.readString();
        tvRemoteByAuto = in.readInt() != 0;
        cuid = in.readString();
        mac0 = in.readString();
        deviceName = in.readString();
        modelName = in.readString();
        displayModelName = in.readString();
        fwVersion = in.readString();
        firmwareNumber = in.readString();
        ddnsList = new ArrayList<>();
        in.readStringList(ddnsList);
        externalIP = in.readString();
        localIPstring = in.readString();
        localIP = new HashMap<>();
        int ipCount = in.readInt();
        for (int i = 0; i < ipCount; i++) {
            localIP.put(in.readString(), in.readInt());
        }
        systemPort = in.readString();
        systemSSLPort = in.readString();
        internalHttpPort = in.readInt();
        internalHttpsPort = in.readInt();
        externalHttpPort = in.readInt();
        externalHttpsPort = in.readInt();
        qtoken = in.readString();
        qid = in.readString();
        deviceId = in.readString();
        cloudDeviceBelongType = in.readInt();
        organizationId = in.readString();
        organizationName = in.readString();
        pairStatus = in.readInt();
        myQNAPcloudLinkVersion = in.readInt();
        myQNAPcloudLinkConnectType = in.readInt();
        isQGenie = in.readInt() != 0;
        pwUIShown = in.readInt() != 0;
        metaData = new HashMap<>();
        int metaCount = in.readInt();
        for (int i = 0; i < metaCount; i++) {
            String key = in.readString();
            metaData.put(key, in.readValue(QCL_Server.class.getClassLoader()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uniqueID);
        dest.writeString(name);
        dest.writeString(host);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(rememberPassword);
        dest.writeString(ssl);
        dest.writeInt(sslCertificatePass ? 1 : 0);
        dest.writeString(lastConnectAddr);
        dest.writeInt(tvRemoteByAuto ? 1 : 0);
        dest.writeString(cuid);
        dest.writeString(mac0);
        dest.writeString(deviceName);
        dest.writeString(modelName);
        dest.writeString(displayModelName);
        dest.writeString(fwVersion);
        dest.writeString(firmwareNumber);
        dest.writeStringList(ddnsList);
        dest.writeString(externalIP);
        dest.writeString(localIPstring);
        dest.writeInt(localIP.size());
        for (Map.Entry<String, Integer> entry : localIP.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue() == null ? 0 : entry.getValue());
        }
        dest.writeString(systemPort);
        dest.writeString(systemSSLPort);
        dest.writeInt(internalHttpPort);
        dest.writeInt(internalHttpsPort);
        dest.writeInt(externalHttpPort);
        dest.writeInt(externalHttpsPort);
        dest.writeString(qtoken);
        dest.writeString(qid);
        dest.writeString(deviceId);
        dest.writeInt(cloudDeviceBelongType);
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeInt(pairStatus);
        dest.writeInt(myQNAPcloudLinkVersion);
        dest.writeInt(myQNAPcloudLinkConnectType);
        dest.writeInt(isQGenie ? 1 : 0);
        dest.writeInt(pwUIShown ? 1 : 0);
        dest.writeInt(metaData.size());
        for (Map.Entry<String, Object> entry : metaData.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = nonNull(id);
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = nonNull(uniqueID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = nonNull(name);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = nonNull(host);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = nonNull(username);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = nonNull(password);
    }

    public String getDoRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(String rememberPassword) {
        this.rememberPassword = nonNull(rememberPassword);
    }

    public String getSSL() {
        return ssl;
    }

    public void setSSL(String ssl) {
        this.ssl = nonNull(ssl);
    }

    public boolean isSSL() {
        return "1".equals(ssl);
    }

    public boolean isSslCertificatePass() {
        return sslCertificatePass;
    }

    public String getLastConnectAddr() {
        return lastConnectAddr;
    }

    public boolean isTVRemoteByAuto() {
        return tvRemoteByAuto;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = nonNull(cuid);
    }

    public String getMAC0() {
        return mac0;
    }

    public void setMAC0(String mac0) {
        this.mac0 = nonNull(mac0);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = nonNull(deviceName);
    }

    public void setModelName(String modelName) {
        this.modelName = nonNull(modelName);
    }

    public String getDisplayModelName() {
        return displayModelName;
    }

    public void setDisplayModelName(String displayModelName) {
        this.displayModelName = nonNull(displayModelName);
    }

    public void setFWversoin(String fwVersion) {
        this.fwVersion = nonNull(fwVersion);
    }

    public void setFirmwareNumber(String firmwareNumber) {
        this.firmwareNumber = nonNull(firmwareNumber);
    }

    public ArrayList<String> getDdnsList() {
        return ddnsList;
    }

    public void setAllDdnsToList(ArrayList<String> list) {
        ddnsList = new ArrayList<>();
        if (list != null) {
            for (String ddns : list) {
                addDdns(ddns);
            }
        }
    }

    /** Empty names and names already listed are skipped. */
    public void addDdns(String ddns) {
        if (!TextUtils.isEmpty(ddns) && !ddnsList.contains(ddns)) {
            ddnsList.add(ddns);
        }
    }

    public String getExternalIP() {
        return externalIP;
    }

    public void setExternalIP(String externalIP) {
        this.externalIP = nonNull(externalIP);
    }

    public String getLocalIPstring() {
        return localIPstring;
    }

    /** Keeps the text as given and makes its IPs the keys of getLocalIP (known values are kept). */
    public void setLocalIPstring(String localIPstring) {
        this.localIPstring = nonNull(localIPstring);
        HashMap<String, Integer> map = new HashMap<>();
        for (String ip : this.localIPstring.split("[;,]")) {
            String trimmed = ip.trim();
            if (!trimmed.isEmpty()) {
                Integer old = localIP.get(trimmed);
                map.put(trimmed, old == null ? 0 : old);
            }
        }
        localIP = map;
    }

    public HashMap<String, Integer> getLocalIP() {
        return localIP;
    }

    public void setLocalIP(HashMap<String, Integer> localIP) {
        this.localIP = localIP == null ? new HashMap<>() : localIP;
    }

    public String getSystemPort() {
        return systemPort;
    }

    public void setSystemPort(String systemPort) {
        this.systemPort = nonNull(systemPort);
    }

    public String getSystemSSLPort() {
        return systemSSLPort;
    }

    public void setSystemSSLPort(String systemSSLPort) {
        this.systemSSLPort = nonNull(systemSSLPort);
    }

    public int getInternalHttpPort() {
        return internalHttpPort;
    }

    public void setInternalHttpPort(int internalHttpPort) {
        this.internalHttpPort = internalHttpPort;
    }

    public int getInternalHttpsPort() {
        return internalHttpsPort;
    }

    public void setInternalHttpsPort(int internalHttpsPort) {
        this.internalHttpsPort = internalHttpsPort;
    }

    public int getExternalHttpPort() {
        return externalHttpPort;
    }

    public void setExternalHttpPort(int externalHttpPort) {
        this.externalHttpPort = externalHttpPort;
    }

    public int getExternalHttpsPort() {
        return externalHttpsPort;
    }

    public void setExternalHttpsPort(int externalHttpsPort) {
        this.externalHttpsPort = externalHttpsPort;
    }

    public String getQtoken() {
        return qtoken;
    }

    public void setQtoken(String qtoken) {
        this.qtoken = nonNull(qtoken);
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = nonNull(qid);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = nonNull(deviceId);
    }

    public int getCloudDeviceBelongType() {
        return cloudDeviceBelongType;
    }

    public void setCloudDeviceBelongType(int cloudDeviceBelongType) {
        this.cloudDeviceBelongType = cloudDeviceBelongType;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = nonNull(organizationId);
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = nonNull(organizationName);
    }

    /** Clears the cloud (QID) data: QID, device ID, belong type and organization. */
    public void resetQIDInfo() {
        resetQIDInfo(true);
    }

    /** As resetQIDInfo(); with clearDeviceId false the cloud device ID stays. */
    public void resetQIDInfo(boolean clearDeviceId) {
        qid = "";
        if (clearDeviceId) {
            deviceId = "";
        }
        cloudDeviceBelongType = -1;
        organizationId = "";
        organizationName = "";
    }

    public int getPairStatus() {
        return pairStatus;
    }

    public void setPairStatus(int pairStatus) {
        this.pairStatus = pairStatus;
    }

    public int getMyQNAPcloudLinkVersion() {
        return myQNAPcloudLinkVersion;
    }

    public void setMyQNAPcloudLinkVersion(int version) {
        this.myQNAPcloudLinkVersion = version;
    }

    public int getMyQNAPcloudLinkConnectType() {
        return myQNAPcloudLinkConnectType;
    }

    public void setMyQNAPcloudLinkConnectType(int connectType) {
        this.myQNAPcloudLinkConnectType = connectType;
    }

    public void setIsQGenie(boolean isQGenie) {
        this.isQGenie = isQGenie;
    }

    public void setPWUIShown(boolean shown) {
        this.pwUIShown = shown;
    }

    public Object getMetaData(String key) {
        return metaData.get(key);
    }

    public void setMetaData(String key, Object value) {
        metaData.put(key, value);
    }
}
