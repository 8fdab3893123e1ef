// Stand-in for the maker's library class QCL_AndroidDevice (not available): written from its callers.
package com.lanmetro.common.library.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/** Facts about this phone, and the app-wide "rounded UI" switch. */
public class QCL_AndroidDevice {
    private static volatile boolean sSupportUiRounded = false;

    public static boolean isSupportUiRounded() {
        return sSupportUiRounded;
    }

    public static void setSupportUIRounded(boolean supported) {
        sSupportUiRounded = supported;
    }

    /** True when the phone has a secure lock screen (PIN, pattern, password or biometrics). */
    public static boolean isScreenLockEnable(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    /** True when the Google Play services package is installed and enabled. */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** For example "Google Pixel 8"; the model alone when it already starts with the maker. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
