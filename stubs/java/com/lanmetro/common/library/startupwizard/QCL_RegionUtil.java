// Stand-in for the maker's library class QCL_RegionUtil (not available): written from its callers.
package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The region choice (global or China), kept in SharedPreferences "qcl_region". Until a region is
 * saved the region page has not been shown (first launch) and the region is global.
 */
public class QCL_RegionUtil {
    private static final String PREFS = "qcl_region";
    private static final String KEY_IN_CHINA = "in_china";

    /** Looks of the region page. */
    public enum RegionStyle {
        STYLE_2
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isInChina(Context context) {
        return prefs(context).getBoolean(KEY_IN_CHINA, false);
    }

    public static boolean isRegionFirstLaunch(Context context) {
        return !prefs(context).contains(KEY_IN_CHINA);
    }

    /** Saves the user's choice; for the region page. */
    public static void setInChina(Context context, boolean inChina) {
        prefs(context).edit().putBoolean(KEY_IN_CHINA, inChina).apply();
    }
}
