// Stand-in for the maker's library class that VlinkController1_1.getCloudDeviceConnectionInfo returns (its name is not known; not available): written from its callers.
package com.zendavel.tutkcontroller.definevalue;

/** What the cloud site saw of this phone's connection: its public IP. */
public class CloudDeviceConnectionInfo {
    private final String clientPublicIp;

    public CloudDeviceConnectionInfo(String clientPublicIp) {
        this.clientPublicIp = clientPublicIp == null ? "" : clientPublicIp;
    }

    public String getClientPublicIp() {
        return clientPublicIp;
    }
}
