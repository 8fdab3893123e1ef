// Stand-in for the maker's library class DebugToast (not available): written from its callers.
package com.lanmetro.debugtools;

import android.content.Context;
import android.widget.Toast;

/** Toasts for developers: shown only while enabled. */
public class DebugToast {
    private static volatile boolean sEnabled = false;

    public static void setEnable(boolean enable) {
        sEnabled = enable;
    }

    public static void show(Context context, String text, int duration) {
        if (sEnabled && context != null) {
            Toast.makeText(context, text, duration).show();
        }
    }
}
