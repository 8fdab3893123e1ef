// Stand-in for the maker's library class QtsUdpRemoteNASType (not available): written from its callers.
package com.lanmetro.qdk.qtsudp;

public enum QtsUdpRemoteNASType {
    QTS_UDP_NAS_TYPE_NAS,
    QTS_UDP_NAS_TYPE_QGENIE
}
