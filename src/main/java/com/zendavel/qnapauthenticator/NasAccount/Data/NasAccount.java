/*
 * Extends the QCL_Server record with the state needed to answer authentication requests for one
 * NAS user. That state is a numeric list id mirrored into the server ID, the current request's
 * operation type and auth type, a session id, and loading and 2SV-error flags. The display name is
 * kept in the base class metadata under KEY_ACCOUNT_NAME, and the login error code reuses the base
 * pair-status field. The update overloads merge connection data from another server record, a UDP
 * discovery result or a push notification. Parceling appends the subclass fields after the base
 * class's own fields.
 */
package com.zendavel.qnapauthenticator.NasAccount.Data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthServerInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class NasAccount extends QCL_Server {
    public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";
    public static final AtomicLong lastId = new AtomicLong();

    /**
     * Remains -1 until setListId runs or the server ID parses as a long.
     */
    private long listId = -1;
    public enum OperationType {
        BINDING, AUTH, LOGIN
    }
    private OperationType operationType = OperationType.BINDING;
    private int authType = 0;
    private String sessionId = "";

    /**
     * Neither flag is parceled, so both are false again on any copy read back from a Parcel.
     */
    private boolean isLoading = false;
    private boolean ignore2svError = false;

    public NasAccount() {
        super();
        setAccountName("QTS");
    }
    public NasAccount(Parcel in) {
        super(in);
        listId = in.readLong();
        operationType = OperationType.values()[in.readInt()];
        authType = in.readInt();
        sessionId = in.readString();
        // The pair status restored by the base class is overwritten, so a copy read back from a
        // Parcel starts with error code 0.
        setLoginErrorCode(0);
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeLong(listId);
        // The enum is stored by its ordinal, so reordering OperationType's constants changes how
        // the value at 109 is read back.
        parcel.writeInt(operationType.ordinal());
        parcel.writeInt(authType);
        parcel.writeString(sessionId);
    }

    /**
     * Typed for the base class, but every object it creates, including array elements, is a
     * NasAccount.
     */
    public static final Parcelable.Creator<QCL_Server> CREATOR = new Parcelable.Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel in) {
            return new NasAccount(in);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new NasAccount[size];
        }
    };

    public NasAccount(@NonNull QCL_Server qclServer)
    {
        super(qclServer);

        try {
            // The server ID must be a decimal long; otherwise the error is logged and listId stays
            // -1.
            listId = Long.parseLong(qclServer.getID());
        } catch (NumberFormatException ex)
        {
            DebugLog.log("Server ID should be Long");
            ex.printStackTrace();
        }

        // Uses the stored name only if it is a String, and falls back to "QTS" otherwise.
        Object obj = qclServer.getMetaData(KEY_ACCOUNT_NAME);
        String accountName = "QTS";
        if(obj instanceof String)
        {
            accountName = (String)obj;
        }
        setAccountName(accountName);
    }

    public long getListId() {
        return listId;
    }

    public void setListId(long listId) {
        this.listId = listId;
        // Keeps the base ID in step so the QCL_Server constructor can parse it back; for example,
        // 42 becomes "42".
        this.setID(Long.toString(listId));
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setAuthType(int authType)
    {
        this.authType = authType;
    }

    public int getAuthType()
    {
        return authType;
    }

    public void setOperationType(OperationType operationType)
    {
        this.operationType = operationType;
    }

    public OperationType getOperationType()
    {
        return operationType;
    }

    public int getLoginErrorCode()
    {
        return getPairStatus();
    }
    public void setLoginErrorCode(int errorCode)
    {
        setPairStatus(errorCode);
    }

    public String getAccountName()
    {
        // Returns "" when no name is stored or the stored value is not a String.
        String accountName = "";
        Object obj = getMetaData(KEY_ACCOUNT_NAME);
        if(obj instanceof String)
            accountName = (String)obj;

        return accountName;
    }

    public String getLowerCaseUserName()
    {
        // Locale.ROOT keeps the lowering the same on every device locale, which avoids special
        // rules such as Turkish dotless i.
        return getUsername().toLowerCase(Locale.ROOT);
    }

    public void setAccountName(String accountName)
    {
        setMetaData(KEY_ACCOUNT_NAME, accountName);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isIgnore2svError() {
        return ignore2svError;
    }

    public void setIgnore2svError(boolean ignore2svError) {
        this.ignore2svError = ignore2svError;
    }

    public void setupSystemInfo(QAuthServerInfo qAuthServerInfo)
    {
        setName(qAuthServerInfo.hostNmae);
        setUsername(qAuthServerInfo.username);
        setCuid(qAuthServerInfo.cuid);
        setMAC0(qAuthServerInfo.mac0);
    }

    public void update(NasAccount nasAccount)
    {
        // The cast picks the QCL_Server overload; without it this call would resolve to this same
        // method and recurse forever.
        this.update((QCL_Server)nasAccount);
        this.sessionId = nasAccount.sessionId;
        this.operationType = nasAccount.operationType;
        this.authType = nasAccount.authType;
    }

    public void update(QCL_Server qclServer)
    {
        setMycloudnas(qclServer.getMycloudnas());
        setExternalIP(qclServer.getExternalIP());
        setLocalIPstring(qclServer.getLocalIPstring());
        setSystemPort(qclServer.getSystemPort());
        setSystemSSLPort(qclServer.getSystemSSLPort());
        setInternalHttpPort(qclServer.getInternalHttpPort());
        setInternalHttpsPort(qclServer.getInternalHttpsPort());
        setExternalHttpPort(qclServer.getExternalHttpPort());
        setExternalHttpsPort(qclServer.getExternalHttpsPort());

        // An empty token in the source leaves the current token in place.
        if(!qclServer.getQtoken().isEmpty()) {
            setQtoken(qclServer.getQtoken());
        }
        setSSL(qclServer.getSSL());
    }

    public void updateFromUdp(QCL_Server qclServer)
    {
        // The host the discovery reply came from becomes the local IP.
        setLocalIPstring(qclServer.getHost());
        setSystemPort(qclServer.getSystemPort());
        setSystemSSLPort(qclServer.getSystemSSLPort());
        setSSL(qclServer.getSSL());
    }

    public void update(QAuthPushNotification qAuthPushNotification)
    {
        this.sessionId = qAuthPushNotification.sessionId;
        // An op other than these three leaves operationType unchanged.
        if(qAuthPushNotification.op.equals("binding")){
            this.operationType = OperationType.BINDING;
        }else if(qAuthPushNotification.op.equals("login")){
            this.operationType = OperationType.LOGIN;
        }else if(qAuthPushNotification.op.equals("auth")){
            this.operationType = OperationType.AUTH;
        }
        this.authType = qAuthPushNotification.authType;
        setMycloudnas(qAuthPushNotification.myqnapcloud);
        // The same ports are stored both as strings for the system ports and as ints for the
        // internal ports.
        setSystemPort(Integer.toString(qAuthPushNotification.port));
        setSystemSSLPort (Integer.toString(qAuthPushNotification.sslPort));
        setInternalHttpPort(qAuthPushNotification.port);
        setInternalHttpsPort(qAuthPushNotification.sslPort);

        setExternalHttpPort(qAuthPushNotification.extPort);
        setExternalHttpsPort(qAuthPushNotification.extSslPort);
        // Only the first entry is kept, so "a,b" gives "a"; an empty list splits to one empty
        // string and sets "".
        String[] ips = qAuthPushNotification.extIpList.split(",");
        setExternalIP(ips.length > 0 ? ips[0] : "");
    }

    public void updateQidInfo(QCL_Server qclServer)
    {
        // Copies only identity and organisation fields and leaves the connection data alone.
        setQid(qclServer.getQid());
        setDeviceId(qclServer.getDeviceId());
        setCloudDeviceBelongType(qclServer.getCloudDeviceBelongType());
        setOrganizationId(qclServer.getOrganizationId());
        setOrganizationName(qclServer.getOrganizationName());
    }
}
