// Stand-in for the maker's library class QBU_Snackbar (not available): written from its callers.
package com.lanmetro.base.ui.widget.toast;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a long snackbar from the given view, placed above the anchor view (looked up by id in the
 * same window) when that is on screen. Nothing happens without a view.
 */
public class QBU_Snackbar {

    public static void showLong(View view, int messageResId, int anchorViewId) {
        if (view == null) {
            return;
        }
        showLong(view, view.getResources().getString(messageResId), anchorViewId);
    }

    public static void showLong(View view, String message, int anchorViewId) {
        if (view == null || message == null) {
            return;
        }
        try {
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            View anchor = view.findViewById(anchorViewId);
            if (anchor == null) {
                anchor = view.getRootView().findViewById(anchorViewId);
            }
            if (anchor != null && anchor.isShown()) {
                snackbar.setAnchorView(anchor);
            }
            snackbar.show();
        } catch (IllegalArgumentException e) {
            // The view is not in a window that can hold a snackbar.
        }
    }
}
