// Stand-in for the maker's library class QCL_AndroidVersion (not available): written from its callers.
package com.lanmetro.common.library.util;

import android.os.Build;

public class QCL_AndroidVersion {
    /** Android 13 (API 33) or later. */
    public static boolean isTiramisuOrLatter() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
