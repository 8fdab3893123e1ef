// Stand-in for the maker's library class QBW_SessionManager (not available): written from its callers.
package com.lanmetro.base.wrapper.loginmanager;

import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.concurrent.ConcurrentHashMap;

/** The NAS sessions of this process, by server unique ID. */
public class QBW_SessionManager {
    private static final QBW_SessionManager INSTANCE = new QBW_SessionManager();

    private final ConcurrentHashMap<String, QCL_Session> mSessions = new ConcurrentHashMap<>();

    public static QBW_SessionManager getSingletonObject() {
        return INSTANCE;
    }

    QCL_Session getSession(String serverUniqueId) {
        return mSessions.get(serverUniqueId);
    }

    void putSession(String serverUniqueId, QCL_Session session) {
        mSessions.put(serverUniqueId, session);
    }

    void removeSession(String serverUniqueId) {
        mSessions.remove(serverUniqueId);
    }

    /**
     * Drops the sessions that ran through a cloud tunnel. This stand-in reaches every NAS directly
     * and holds no tunnel, so it drops every session: the next request logs in again.
     */
    public void removeAllQUTK() {
        mSessions.clear();
    }
}
