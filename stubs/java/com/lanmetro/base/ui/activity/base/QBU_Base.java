// Stand-in for the maker's library class QBU_Base (not available): written from its callers.
package com.lanmetro.base.ui.activity.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the library. It keeps the app-wide toolbar look that the application sets once
 * at start-up and that every QBU_Toolbar screen applies.
 */
public abstract class QBU_Base extends AppCompatActivity {
    private static ToolbarDefaultLayout sToolbarDefaultLayout = null;

    public static void setToolbarDefaultLayout(ToolbarDefaultLayout layout) {
        sToolbarDefaultLayout = layout;
    }

    public static ToolbarDefaultLayout getToolbarDefaultLayout() {
        return sToolbarDefaultLayout;
    }

    /**
     * Toolbar look: whether it is used, the toolbar background drawable, the drawer logo and how
     * many dp the background reaches below the toolbar.
     */
    public static class ToolbarDefaultLayout {
        private final boolean mEnabled;
        private final int mBackgroundResId;
        private final int mDrawerLogoResId;
        private final int mExtendHeightDp;

        public ToolbarDefaultLayout(boolean enabled, int backgroundResId, int drawerLogoResId) {
            this(enabled, backgroundResId, drawerLogoResId, 0);
        }

        public ToolbarDefaultLayout(boolean enabled, int backgroundResId, int drawerLogoResId, int extendHeightDp) {
            mEnabled = enabled;
            mBackgroundResId = backgroundResId;
            mDrawerLogoResId = drawerLogoResId;
            mExtendHeightDp = extendHeightDp;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public int getBackgroundResId() {
            return mBackgroundResId;
        }

        public int getDrawerLogoResId() {
            return mDrawerLogoResId;
        }

        public int getExtendHeightDp() {
            return mExtendHeightDp;
        }
    }
}
