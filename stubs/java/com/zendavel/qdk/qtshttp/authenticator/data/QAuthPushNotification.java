// Stand-in for the maker's library class QAuthPushNotification (not available): written from its callers.
package com.zendavel.qdk.qtshttp.authenticator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A login or binding request of a NAS, read from JSON by field name (receivedTime in epoch ms,
 * remain in seconds, -1 unknown). errorCode 0: a request was read; 15: this device is not bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QAuthPushNotification {
    public int errorCode = -1;
    public String op = "";
    public String sessionId = "";
    public int authType = 0;
    public String cuid = "";
    public String mac0 = "";
    public String userName = "";
    public String host = "";
    public String myqnapcloud = "";
    public String myqnapcloudDeviceName = "";
    public int port = 0;
    public int sslPort = 0;
    public int extPort = 0;
    public int extSslPort = 0;
    public String extIpList = "";
    public String localIpList = "";
    public String verifyCode = "";
    public String webApp = "";
    public String geo = "";
    public Date receivedTime = new Date();
    public int remain = -1;

    public boolean hasPnError() {
        return errorCode != 0;
    }
}
