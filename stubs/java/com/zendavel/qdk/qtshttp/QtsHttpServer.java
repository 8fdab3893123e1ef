// Stand-in for the maker's library class QtsHttpServer (not available): written from its callers.
package com.zendavel.qdk.qtshttp;

import android.content.Context;

/** One NAS connection: its server info, the port in use, the forwarded client IP and the timeout. */
public class QtsHttpServer {
    private final QtsHttpServerInfo mServerInfo;
    private final Context mContext;
    private int mSystemPort = 8080;
    private int mSystemSslPort = 443;
    private String mXForwardIp = "";
    private int mTimeoutMs = 30000;

    public QtsHttpServer(QtsHttpServerInfo serverInfo, Context context) {
        mServerInfo = serverInfo;
        mContext = context;
    }

    public void setSystemPortNum(int port) {
        mSystemPort = port;
    }

    public void setSystemSSLPortNum(int port) {
        mSystemSslPort = port;
    }

    public void setXForwardIp(String ip) {
        mXForwardIp = ip;
    }

    public void setTimeout(int timeoutMs) {
        mTimeoutMs = timeoutMs;
    }
}
