// Stand-in for the maker's library class QCL_NetworkCheck (not available): written from its callers.
package com.lanmetro.common.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from ConnectivityManager. Connective types: 0 none, 1 mobile data, 2 Wi-Fi or
 * Ethernet (a LAN where NAS discovery works).
 */
public class QCL_NetworkCheck {
    private static volatile Context sAppContext;

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean networkIsAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return networkIsAvailable(context);
    }

    /** The type of the active network, judged with the context of the last check or the app's. */
    public static int getConnectiveType() {
        Context context = sAppContext != null ? sAppContext : currentApplication();
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return 2;
            default:
                return 1;
        }
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
