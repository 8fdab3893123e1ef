// Stand-in for the maker's library class QCL_SoftwareUpdateHelper (not available): written from its callers.
package com.lanmetro.common.library.util;

import android.content.Context;

/** Software update settings; asks no server. */
public class QCL_SoftwareUpdateHelper {
    /** From the system property "qcl.software.update.auto" ("true" turns it on); off by default. */
    public static boolean isAutoSoftwareUpdateEnabled(Context context) {
        return Boolean.parseBoolean(System.getProperty("qcl.software.update.auto", "false"));
    }
}
