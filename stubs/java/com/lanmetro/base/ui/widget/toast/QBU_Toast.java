// Stand-in for the maker's library class QBU_Toast (not available): written from its callers.
package com.lanmetro.base.ui.widget.toast;

import android.content.Context;
import android.widget.Toast;

/** Shows a toast; a new one replaces the one still on screen. */
public class QBU_Toast {
    private static Toast sToast = null;

    /** duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public static void show(Context context, String message, int duration) {
        if (context == null) {
            return;
        }
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(context.getApplicationContext(), message, duration);
        sToast.show();
    }
}
