// Stand-in for the maker's library class QCP_Toolbar (not available): written from its callers.
package com.lanmetro.customerportallibrary.qid;

/** Holds the toolbar look that the customer portal's screens use by default. */
public class QCP_Toolbar {
    private static ToolbarDefaultLayout sDefaultLayout;

    public static class ToolbarDefaultLayout {
        final boolean useCustomLayout;
        final int headerBackgroundResId;
        final int navigationIconResId;

        public ToolbarDefaultLayout(boolean useCustomLayout, int headerBackgroundResId, int navigationIconResId) {
            this.useCustomLayout = useCustomLayout;
            this.headerBackgroundResId = headerBackgroundResId;
            this.navigationIconResId = navigationIconResId;
        }
    }

    public static void setToolbarDefaultLayout(ToolbarDefaultLayout layout) {
        sDefaultLayout = layout;
    }
}
