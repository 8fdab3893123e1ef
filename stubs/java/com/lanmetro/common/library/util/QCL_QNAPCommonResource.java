// Stand-in for the maker's library class QCL_QNAPCommonResource (not available): written from its callers.
package com.lanmetro.common.library.util;

import android.text.TextUtils;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Locale;

public class QCL_QNAPCommonResource {
    private static final String MYQNAPCLOUD_SUFFIX = ".myqnapcloud.";

    /**
     * The device name from a myQNAPcloud DDNS name, for example "mynas" from
     * "mynas.myqnapcloud.com"; "" when the name is not a myQNAPcloud one.
     */
    public static String getDeviceNameFromMyqnapcloudDDNS(String ddns) {
        if (TextUtils.isEmpty(ddns)) {
            return "";
        }
        int index = ddns.toLowerCase(Locale.ROOT).indexOf(MYQNAPCLOUD_SUFFIX);
        return index > 0 ? ddns.substring(0, index) : "";
    }

    /** The server's device name, else the one read from its first myQNAPcloud DDNS name. */
    public static String getDeviceNameFromServer(QCL_Server server) {
        if (server == null) {
            return "";
        }
        if (!TextUtils.isEmpty(server.getDeviceName())) {
            return server.getDeviceName();
        }
        for (String ddns : server.getDdnsList()) {
            String name = getDeviceNameFromMyqnapcloudDDNS(ddns);
            if (!name.isEmpty()) {
                return name;
            }
        }
        return "";
    }
}
