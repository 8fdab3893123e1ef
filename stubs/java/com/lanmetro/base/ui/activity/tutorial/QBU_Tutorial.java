// Stand-in for the maker's library class QBU_Tutorial (not available): written from its callers.
package com.lanmetro.base.ui.activity.tutorial;

import android.content.Context;

/**
 * Whether the app is still on its first run, that is the tutorial has not been finished yet. Kept
 * in SharedPreferences "qbu_tutorial".
 */
public class QBU_Tutorial {
    private static final String PREFS = "qbu_tutorial";
    private static final String KEY_FIRST_TIME_RUN = "first_time_run";

    public static boolean isFirstTimeRunMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_TIME_RUN, true);
    }

    /** Set to false when the first-run tutorial is finished. */
    public static void setFirstTimeRunMode(Context context, boolean firstTimeRun) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST_TIME_RUN, firstTimeRun).apply();
    }
}
