// Stand-in for the maker's library class QBW_NetworkUtil (not available): written from its callers.
package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** The kind of network the device is on: "WIFI", "MOBILE", "ETHERNET", "OTHER" or "NONE". */
public class QBW_NetworkUtil {
    private static volatile String sConnectiveType = "NONE";

    public static void updateNetworkInfo(Context context) {
        String type = "NONE";
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "WIFI";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = "MOBILE";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = "ETHERNET";
            } else {
                type = "OTHER";
            }
        }
        sConnectiveType = type;
    }

    public static String getConnectiveType() {
        return sConnectiveType;
    }
}
