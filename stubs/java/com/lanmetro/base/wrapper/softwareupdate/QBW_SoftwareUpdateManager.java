// Stand-in for the maker's library class QBW_SoftwareUpdateManager (not available): written from its callers.
package com.lanmetro.base.wrapper.softwareupdate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

/**
 * Software update check. It asks nothing on the network: the newest version is the system
 * property qauth.update.latestVersion (none set: the app is up to date).
 */
public class QBW_SoftwareUpdateManager {
    private static boolean sAppInitLaunch = false;
    private static volatile String sNewVersion = null;
    private static boolean sShowing = false;

    /** Marks this start of the app, so the first main screen may show a found update. */
    public static void setAppInitLaunch() {
        sAppInitLaunch = true;
    }

    /**
     * Compares the newest version with the installed one of packageName (empty: this app).
     * Returns true when a newer version exists.
     */
    public static boolean getSoftwareUpdateStatus(Context context, String packageName) {
        String newVersion = newerVersion(context, packageName);
        sNewVersion = newVersion;
        return newVersion != null;
    }

    /** Shows a found update once after the app's start; true while that notice is showing. */
    public static boolean checkSoftwareUpdateOrNewFeatureIsShowing(Activity activity) {
        if (sShowing) {
            return true;
        }
        if (!sAppInitLaunch || sNewVersion == null || activity == null) {
            return false;
        }
        sAppInitLaunch = false;
        sShowing = true;
        QBU_DialogManagerV2.showMessageDialog(activity, "Software update",
                "Version " + sNewVersion + " is available.", R.string.ok, (dialog, which) -> sShowing = false);
        return true;
    }

    /** The newest version when it is newer than the installed one of packageName, else null. */
    static String newerVersion(Context context, String packageName) {
        String latest = System.getProperty("qauth.update.latestVersion", "");
        if (TextUtils.isEmpty(latest)) {
            return null;
        }
        try {
            String name = TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName;
            String installed = context.getPackageManager().getPackageInfo(name, 0).versionName;
            return compareVersions(latest, installed) > 0 ? latest : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Compares dotted versions number by number ("1.10" is newer than "1.9"). */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? number(left[i]) : 0;
            long r = i < right.length ? number(right[i]) : 0;
            if (l != r) {
                return Long.compare(l, r);
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
