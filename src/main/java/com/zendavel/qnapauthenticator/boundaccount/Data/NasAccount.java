/*
 * Represents one bound NAS account. It extends the shared server record with a list ID, operation
 * type, auth type, session ID and two UI flags, and exposes it through BoundAccount. An account is
 * created empty, copied from a server record or rebuilt from a Parcel. The update overloads then
 * refresh it from another account, a server record, a UDP result or a push notification. The
 * account name lives in the server metadata, and the login error code reuses the pair status
 * field.
 */
package com.zendavel.qnapauthenticator.boundaccount.Data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthServerInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.Locale;

public class NasAccount extends QCL_Server implements BoundAccount {
    public static final Parcelable.Creator<QCL_Server> CREATOR = new Parcelable.Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel source) {
            return new NasAccount(source);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new NasAccount[size];
        }
    };
    public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";

    public enum OperationType {BINDING, AUTH, LOGIN}

    /**
     * Stays -1 until setListId runs or the server-record constructor parses a numeric ID.
     */
    private long listId = -1;
    private OperationType operationType = OperationType.BINDING;
    private int authType = 0;
    private String sessionId = "";
    /**
     * isLoading and ignore2svError are not written to the parcel, so a copy rebuilt from a parcel
     * starts with both false.
     */
    private boolean isLoading = false;
    private boolean ignore2svError = false;

    public NasAccount() {
        super();
        this.setAccountName("");
    }

    public NasAccount(Parcel source) {
        // The base fields come first because writeToParcel writes them first, and the four extra
        // fields must also follow its order.
        super(source);
        listId = source.readLong();
        // The ordinal is used as an index, so reordering the enum constants changes what a parcel
        // decodes to. An out-of-range value throws.
        operationType = OperationType.values()[source.readInt()];
        authType = source.readInt();
        this.sessionId = source.readString();
        // The login error code is reset to 0 on each unparcel instead of being carried over.
        this.setLoginErrorCode(0);
    }

    public NasAccount(QCL_Server baseServer) {
        super(baseServer);
        try {
            // On a parse failure, listId stays -1 and construction continues.
            this.listId = Long.parseLong(baseServer.getID());
        } catch (NumberFormatException e) {
            DebugLog.log("Server ID should be Long");
            e.printStackTrace();
        }

        // A missing or non-string entry gives an empty name. That empty name is written back, so
        // the key is set afterwards.
        Object valueObj = baseServer.getMetaData(KEY_ACCOUNT_NAME); // get metadata directly
        String name = "";
        if (valueObj instanceof String) {
            name = (String) valueObj;
        }
        this.setAccountName(name);
    }

    @Override
    public String getAccountListId() {
        return this.getUniqueID();
    }

    @Override
    public String getAccountLabel() {
        return this.getAccountName();
    }

    @Override
    public String getAccountUserName() {
        return this.getUsername() + "@" + this.getName();
    }

    @Override
    public boolean isAccountLoading() {
        return this.isLoading;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.listId);
        dest.writeInt(this.operationType.ordinal());
        dest.writeInt(this.authType);
        dest.writeString(this.sessionId);
    }

    @Override
    public boolean equals(Object obj) {
        // Two accounts are equal when their unique IDs match. They are also equal when the user
        // names match ignoring case and either the other account's CUID or its MAC0 is non-empty
        // and equal to this one's. For example, two accounts with different IDs and the same user
        // count as equal if their MAC0 values match, even when the other account's CUID is empty.
        if (this == obj) {
            return true;
        } else if (obj instanceof NasAccount) {
            NasAccount account = (NasAccount) obj;
            if (this.getUniqueID().equals(account.getUniqueID())) {
                return true;
            } else {
                return this.getUsername().equalsIgnoreCase(account.getUsername()) &&
                        ((!account.getCuid().isEmpty() && account.getCuid().equals(this.getCuid())) || (!account.getMAC0().isEmpty() && account.getMAC0().equals(this.getMAC0())));
            }
        }
        return false;
    }

    public void setListId(long listId) {
        this.listId = listId;
        // Keeps the numeric listId and the base string ID in step, so 42 is stored as "42".
        this.setID(Long.toString(listId));
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public int getAuthType() {
        return this.authType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public OperationType getOperationType() {
        return this.operationType;
    }

    public int getLoginErrorCode() {
        // The login error shares the base record's pair status field instead of having a field of
        // its own.
        return this.getPairStatus();
    }

    public void setLoginErrorCode(int code) {
        this.setPairStatus(code);
    }

    public String getAccountName() {
        Object valueObj = this.getMetaData(KEY_ACCOUNT_NAME);
        if (valueObj instanceof String) {
            return (String) valueObj;
        }
        return "";
    }

    public String getLowerCaseUserName() {
        return this.getUsername().toLowerCase(Locale.ROOT);
    }

    public void setAccountName(String name) {
        this.setMetaData(KEY_ACCOUNT_NAME, name);
    }

    public void setLoading(boolean loading) {
        this.isLoading = loading;
    }

    public boolean isIgnore2svError() {
        return ignore2svError;
    }

    public void setIgnore2svError(boolean ignore2svError) {
        this.ignore2svError = ignore2svError;
    }

    public void setupSystemInfo(QAuthServerInfo info) {
        this.setName(info.hostNmae);
        this.setUsername(info.username);
        this.setCuid(info.cuid);
        this.setMAC0(info.mac0);
    }

    public void update(NasAccount account) {
        // The network fields are copied first, then the three session fields. listId, the account
        // name, the user name and the UI flags stay as they are.
        this.update((QCL_Server) account);
        this.sessionId = account.sessionId;
        this.operationType = account.operationType;
        this.authType = account.authType;
    }

    public void update(QCL_Server base) {
        // An empty host name never overwrites the current one, and an empty token never clears the
        // stored token. Every other field is copied even when it is empty.
        if (!TextUtils.isEmpty(base.getName())) this.setName(base.getName());
        this.setDeviceName(base.getDeviceName());
        this.setAllDdnsToList(base.getDdnsList());
        this.setExternalIP(base.getExternalIP());
        this.setLocalIPstring(base.getLocalIPstring());
        this.setSystemPort(base.getSystemPort());
        this.setSystemSSLPort(base.getSystemSSLPort());
        this.setInternalHttpPort(base.getInternalHttpPort());
        this.setInternalHttpsPort(base.getInternalHttpsPort());
        this.setExternalHttpPort(base.getExternalHttpPort());
        this.setExternalHttpsPort(base.getExternalHttpsPort());
        if (!base.getQtoken().isEmpty()) {
            this.setQtoken(base.getQtoken());
        }
        this.setSSL(base.getSSL());
    }

    public void updateFromUdp(QCL_Server base) {
        // Only the host, stored as the local IP, and the two system ports are taken. Every other
        // field keeps its value.
        this.setLocalIPstring(base.getHost());
        this.setSystemPort(base.getSystemPort());
        this.setSystemSSLPort(base.getSystemSSLPort());
    }

    public void update(QAuthPushNotification data) {
        this.sessionId = data.sessionId;
        // An op string other than the three listed leaves the operation type unchanged.
        switch (data.op){
            case "login": this.operationType = OperationType.LOGIN; break;
            case "auth": this.operationType = OperationType.AUTH; break;
            case "binding": this.operationType = OperationType.BINDING; break;
            default: break;
        }
        this.authType = data.authType;
        if(!TextUtils.isEmpty(data.host))this.setName(data.host);
        // When the notification has no cloud device name, one is derived from the cloud DDNS name.
        this.setDeviceName(TextUtils.isEmpty(data.myqnapcloudDeviceName) ? QCL_QNAPCommonResource.getDeviceNameFromMyqnapcloudDDNS(data.myqnapcloud) : data.myqnapcloudDeviceName);
        this.addDdns(data.myqnapcloud);
        // The same ports are stored twice: as strings for the system ports and as ints for the
        // internal ports.
        this.setSystemPort(Integer.toString(data.port));
        this.setSystemSSLPort(Integer.toString(data.sslPort));
        this.setInternalHttpPort(data.port);
        this.setInternalHttpsPort(data.sslPort);
        this.setExternalHttpPort(data.extPort);
        this.setExternalHttpsPort(data.extSslPort);
        // Only the first comma-separated external IP is kept, so "a,b" gives "a" and an empty list
        // gives "". The local IP list is stored whole.
        String[] extIps = data.extIpList.split(",");
        this.setExternalIP(extIps.length > 0 ? extIps[0] : "");
        this.setLocalIPstring(data.localIpList);
    }

    public void updateQidInfo(QCL_Server data) {
        this.setQid(data.getQid());
        this.setDeviceId(data.getDeviceId());
        this.setCloudDeviceBelongType(data.getCloudDeviceBelongType());
        this.setOrganizationId(data.getOrganizationId());
        this.setOrganizationName(data.getOrganizationName());
    }
}
