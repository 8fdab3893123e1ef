/*
 * Holds the state of one connection job: the target given at construction (link id, port and
 * server id), a cancel flag and a status code, each read and replaced through plain accessors
 * without checks.
 */
package com.zendavel.tutkcontroller;

public class TutkJobInfo {

    /**
     * Status codes pair a start and an end value for the connect step and for the mapped-port
     * step; a new job starts at NONE.
     */
    public static final int JOBSTATUS_NONE =  0;
    public static final int JOBSTATUS_CONNECT_START = 1;
    public static final int JOBSTATUS_CONNECT_END =  2;
    public static final int JOBSTATUS_MAPPEDPORT_START =  3;
    public static final int JOBSTATUS_MAPPEDPORT_END =  4;

    private int mConnetingPort = 0;
    private String mConnetingVlinkId = "";
    private String mConnetingServerId = "";
    /**
     * Only records a cancel request; it has effect only where other code checks isCancel.
     */
    private boolean mDoCancel = false;
    private int mJobStatus = JOBSTATUS_NONE;

    public TutkJobInfo(String vLinkId, int port, String serverId) {
        mConnetingPort = port;
        mConnetingVlinkId = vLinkId;
        mConnetingServerId = serverId;
    }

    public int getConnetingPort() {
        return mConnetingPort;
    }

    public void setConnetingPort(int connetingPort) {
        this.mConnetingPort = connetingPort;
    }

    public String getConnetingVlinkId() {
        return mConnetingVlinkId;
    }

    public void setConnetingVlinkId(String connetingVlinkId) {
        this.mConnetingVlinkId = connetingVlinkId;
    }

    public String getConnetingServerId() {
        return mConnetingServerId;
    }

    public void setConnetingServerId(String connetingServerId) {
        this.mConnetingServerId = connetingServerId;
    }

    public boolean isCancel() {
        return mDoCancel;
    }

    public void setCancel(boolean doCancel) {
        this.mDoCancel = doCancel;
    }

    public int getJobStatus() {
        return mJobStatus;
    }

    /**
     * Any int is stored as given; nothing limits it to the JOBSTATUS constants or enforces their
     * order.
     */
    public void setJobStatus(int jobStatus) {
        this.mJobStatus = jobStatus;
    }

}
