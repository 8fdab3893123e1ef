// Stand-in for the maker's library class QtsUdpRemoteNAS (not available): written from its callers.
package com.lanmetro.qdk.qtsudp;

import org.json.JSONObject;

/** One NAS that answered a UDP search, read from its JSON reply (see QtsUdpSearchController). */
public class QtsUdpRemoteNAS {
    private final String name;
    private final String ip;
    private final String mac;
    private final String modelName;
    private final String displayModelName;
    private final String firmwareVersion;
    private final int port;
    private final int sslPort;
    private final String type;

    public QtsUdpRemoteNAS(JSONObject reply, String senderIp) {
        name = reply.optString("name", "");
        ip = reply.optString("ip", senderIp);
        mac = reply.optString("mac", "");
        modelName = reply.optString("model", "");
        displayModelName = reply.optString("displayModel", modelName);
        firmwareVersion = reply.optString("fwVersion", "");
        port = reply.optInt("port", 8080);
        sslPort = reply.optInt("sslPort", 443);
        type = reply.optString("type", "nas");
    }

    public String getName() {
        return name;
    }

    public String getIP() {
        return ip;
    }

    public String getMAC() {
        return mac;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDisplayModelName() {
        return displayModelName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getPort() {
        return port;
    }

    public int getSSLPort() {
        return sslPort;
    }

    public String getType() {
        return type;
    }
}
