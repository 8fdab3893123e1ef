// Stand-in for the maker's library class QCL_CloudLinkUtil (not available): written from its callers.
package com.lanmetro.common.library.login.myqnapcloudlink;

/** Text shown for a connection made through the cloud link (relay) instead of a direct address. */
public class QCL_CloudLinkUtil {
    /** Connect types: 1 peer-to-peer, 2 relay; anything else is shown as plain "CloudLink". */
    public static String getConnectTypeDisplayString(int linkVersion, int connectType) {
        String name = linkVersion > 0 ? "CloudLink v" + linkVersion : "CloudLink";
        switch (connectType) {
            case 1:
                return name + " (P2P)";
            case 2:
                return name + " (Relay)";
            default:
                return name;
        }
    }
}
