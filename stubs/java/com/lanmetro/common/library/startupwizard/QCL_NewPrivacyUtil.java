// Stand-in for the maker's library class QCL_NewPrivacyUtil (not available): written from its callers.
package com.lanmetro.common.library.startupwizard;

import android.content.Context;

/**
 * Whether the user accepted the privacy terms, kept in SharedPreferences "qcl_privacy". The
 * listener hears the answer: at once when the terms were already accepted, else when
 * setUserAccept is called (by the privacy page).
 */
public class QCL_NewPrivacyUtil {
    private static final String PREFS = "qcl_privacy";
    private static final String KEY_ACCEPTED = "user_accepted";
    private static OnUserAcceptListener sListener;

    public interface OnUserAcceptListener {
        void onUserAccept(boolean isAccept);
    }

    public static void setUserAcceptListener(Context context, OnUserAcceptListener listener) {
        sListener = listener;
        if (listener != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false)) {
            listener.onUserAccept(true);
        }
    }

    /** Saves the user's answer and tells the listener. */
    public static void setUserAccept(Context context, boolean isAccept) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, isAccept).apply();
        OnUserAcceptListener listener = sListener;
        if (listener != null) {
            listener.onUserAccept(isAccept);
        }
    }
}
