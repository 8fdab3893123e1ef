// Stand-in for the maker's library class QCL_Session (not available): written from its callers.
package com.lanmetro.common.library.datastruct;

/**
 * A NAS login session: the session id (empty when the login failed), the server it is for and the
 * cloud link used. This base is a failed session with no cloud link; a login makes a subclass.
 */
public class QCL_Session {
    public String getSid() {
        return "";
    }

    public QCL_Server getServer() {
        return new QCL_Server();
    }

    public int getMyQNAPcloudLinkVersion() {
        return 0;
    }

    public int getMyQNAPcloudLinkConnectType() {
        return 0;
    }
}
