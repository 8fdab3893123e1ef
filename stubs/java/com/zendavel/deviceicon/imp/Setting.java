// Stand-in for the maker's library class Setting (not available): written from its callers.
package com.zendavel.deviceicon.imp;

import android.content.Context;

/** Device icon settings, kept in SharedPreferences "device_icon_setting". */
public class Setting {
    private static final String PREFS = "device_icon_setting";
    private static final String KEY_DEBUG_MODE = "nas_icon_debug_mode";

    public static void changeNASIconDebugMode(Context context, boolean enable) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEBUG_MODE, enable).apply();
    }

    public static boolean isNASIconDebugMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DEBUG_MODE, false);
    }
}
