// Stand-in for the maker's library class QtsHttpServerInfo (not available): written from its callers.
package com.zendavel.qdk.qtshttp;

/** Address and credentials of one NAS connection. */
public class QtsHttpServerInfo {
    private final String mHost;
    private final String mUsername;
    private final String mPassword;
    private final boolean mSsl;
    private final String mQuid;
    private final String mUniqueId;
    private final boolean mSslCertificatePass;
    private final boolean mTvRemote;
    private boolean mRemember = false;
    private String mQtoken = "";

    public QtsHttpServerInfo(String host, String username, String password, boolean ssl, String quid,
                             String uniqueId, boolean sslCertificatePass, boolean tvRemote) {
        mHost = host;
        mUsername = username;
        mPassword = password;
        mSsl = ssl;
        mQuid = quid;
        mUniqueId = uniqueId;
        mSslCertificatePass = sslCertificatePass;
        mTvRemote = tvRemote;
    }

    public void setRemember(boolean remember) {
        mRemember = remember;
    }

    public void setQtoken(String qtoken) {
        mQtoken = qtoken;
    }
}
