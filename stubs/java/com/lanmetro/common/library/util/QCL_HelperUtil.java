// Stand-in for the maker's library class QCL_HelperUtil (not available): written from its callers.
package com.lanmetro.common.library.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QCL_HelperUtil {
    /** The device language as a tag, for example "en-US". */
    public static String getLanguageString() {
        return Locale.getDefault().toLanguageTag();
    }

    /** As getLanguageString(), in lower case ("en-us") when lowerCase is set. */
    public static String getLanguageString(boolean lowerCase) {
        String tag = getLanguageString();
        return lowerCase ? tag.toLowerCase(Locale.ROOT) : tag;
    }

    public static boolean isApplicationInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApplication(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Opens the app's store page: the store app, else the store web page. */
    public static void downloadApplication(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    /** The package this app runs as. */
    public static String getVlinkAppPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /** Class name of the activity on top of this app's first task, or "" when there is none. */
    public static String getTopActivityClassName(Context context) {
        List<String> names = getTopActivityListClassName(context);
        return names.isEmpty() ? "" : names.get(0);
    }

    /** Class names of the top activities of this app's tasks, most recent task first. */
    public static List<String> getTopActivityListClassName(Context context) {
        List<String> names = new ArrayList<>();
        if (context == null) {
            return names;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return names;
        }
        try {
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                ComponentName top = task.getTaskInfo().topActivity;
                if (top != null) {
                    names.add(top.getClassName());
                }
            }
        } catch (Exception e) {
            // A task that went away while being read is skipped.
        }
        return names;
    }

    /** Null-safe compareTo: null sorts before any text. */
    public static int compareString(String s1, String s2) {
        if (s1 == null) {
            return s2 == null ? 0 : -1;
        }
        if (s2 == null) {
            return 1;
        }
        return s1.compareTo(s2);
    }

    /** A server record for a NAS found by UDP search: its address, ports, MAC and model. */
    public static QCL_Server convertServerInfo(QtsUdpRemoteNAS nas) {
        QCL_Server server = new QCL_Server();
        server.setName(nas.getName());
        server.setHost(nas.getIP());
        server.setLocalIPstring(nas.getIP());
        server.setMAC0(nas.getMAC());
        server.setModelName(nas.getModelName());
        server.setDisplayModelName(nas.getDisplayModelName());
        server.setFWversoin(nas.getFirmwareVersion());
        server.setSystemPort(Integer.toString(nas.getPort()));
        server.setSystemSSLPort(Integer.toString(nas.getSSLPort()));
        server.setInternalHttpPort(nas.getPort());
        server.setInternalHttpsPort(nas.getSSLPort());
        return server;
    }
}
