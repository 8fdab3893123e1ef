// Stand-in for the maker's library class QCL_BoxServerUtil (not available): written from its callers.
package com.lanmetro.common.library.boxremoteserver;

import android.os.Build;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Locale;

/**
 * For apps running on a NAS-attached TV box (TAS model): there the NAS answers at QTS_HOSTIP
 * under the host name QCL_Server.QTS_HOST.
 */
public class QCL_BoxServerUtil {
    public static final String QTS_HOSTIP = "127.0.0.1";

    /** This device is a TAS box (its model name starts with "TAS"). */
    public static boolean isTASDevice() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ROOT).startsWith("TAS");
    }

    /** On a TAS box the NAS host name becomes its IP; any other address is returned as it is. */
    public static String transferHostNameToIP(String host) {
        if (isTASDevice() && QCL_Server.QTS_HOST.equalsIgnoreCase(host)) {
            return QTS_HOSTIP;
        }
        return host;
    }
}
