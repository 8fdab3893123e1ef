// Stand-in for the maker's library class QBU_Toolbar (not available): written from its callers.
package com.lanmetro.base.ui.activity.toolbar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;

import java.util.HashMap;

/**
 * Activity with a toolbar as its action bar over a content frame. Subclasses may inflate their own
 * content layout into the frame (getIdMainContentLayout) and name the view that holds the pages
 * (getIdMainContainerView); they place their first page in initMainFrameControl. Back goes to the
 * shown page first, then to processBackPressed, then pops the page stack or closes the screen.
 */
public abstract class QBU_Toolbar extends QBU_Base {

    /** Dark: light status bar text on a dark bar. Light: dark text on a light bar. */
    public enum StatusBarState { Dark, Light }

    protected ActionBar mActionBar = null;
    protected MainFrame mMainFrameFragment = null;

    private Toolbar mToolbar;
    private View mToolbarExtendBackground;
    private ViewGroup mContentFrame;
    private int mDefaultStatusBarColor;
    private QBU_Base.ToolbarDefaultLayout mActivityToolbarLayout = null;
    private final HashMap<Class<? extends Fragment>, QBU_Base.ToolbarDefaultLayout> mFragmentToolbarLayouts = new HashMap<>();
    private QBU_DynamicPermission mQbuDynamicPermission = null;

    /** The view that holds the pages of this screen. */
    public class MainFrame {
        private final ViewGroup mContainer;

        MainFrame(ViewGroup container) {
            mContainer = container;
        }

        public View getFragmentView() {
            return mContainer;
        }

        /** The page on top in the container, or null before the first page is placed. */
        public Fragment getVisibleChildFragment() {
            return getSupportFragmentManager().findFragmentById(mContainer.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The toolbar below is the action bar, so the theme's own bar is dropped.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            // The window is already set up; the toolbar is then hidden below.
        }
        setContentView(R.layout.qbu_ui_toolbar_activity);
        mToolbar = findViewById(R.id.qbu_ui_toolbar);
        mToolbarExtendBackground = findViewById(R.id.qbu_ui_toolbar_extend_background);
        mContentFrame = findViewById(R.id.qbu_ui_main_content);
        if (getSupportActionBar() == null) {
            setSupportActionBar(mToolbar);
        } else {
            mToolbar.setVisibility(View.GONE);
        }
        mActionBar = getSupportActionBar();
        mDefaultStatusBarColor = getWindow().getStatusBarColor();
        mQbuDynamicPermission = new QBU_DynamicPermission(this, null);

        int contentLayoutId = getIdMainContentLayout();
        if (contentLayoutId != 0) {
            getLayoutInflater().inflate(contentLayoutId, mContentFrame, true);
        }
        View container = getIdMainContainerView() != 0 ? findViewById(getIdMainContainerView()) : null;
        if (!(container instanceof ViewGroup) || container.getId() == View.NO_ID) {
            container = mContentFrame;
        }
        mMainFrameFragment = new MainFrame((ViewGroup) container);

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this::onMainPageChanged);
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(@NonNull FragmentManager manager, @NonNull Fragment f) {
                if (mMainFrameFragment != null && f.getId() == mMainFrameFragment.getFragmentView().getId()) {
                    applyToolbarLayout();
                }
            }
        }, false);
        applyToolbarLayout();
        initMainFrameControl(savedInstanceState);
    }

    /** Layout inflated into the content frame; 0 for none. */
    protected int getIdMainContentLayout() {
        return 0;
    }

    /** Id of the view in the content layout that holds the pages; 0 uses the content frame. */
    protected int getIdMainContainerView() {
        return 0;
    }

    /** Places the first page. */
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        return false;
    }

    /** Returns true when the screen handled Back itself. */
    protected boolean processBackPressed() {
        return false;
    }

    /** A result that the page on top asked for through this activity goes on to that page. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment page = mMainFrameFragment != null ? mMainFrameFragment.getVisibleChildFragment() : null;
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void replaceFragmentToMainContainer(Fragment fragment) {
        replaceFragmentToMainContainer(fragment, false);
    }

    /** Shows the page in place of the current one; with addToBackStack, Back returns to it. */
    public void replaceFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        if (fragment == null || mMainFrameFragment == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(mMainFrameFragment.getFragmentView().getId(), fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /** Shows the page on top of the current one, which is kept (hidden while on the back stack). */
    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        if (fragment == null || mMainFrameFragment == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment current = mMainFrameFragment.getVisibleChildFragment();
        if (addToBackStack && current != null) {
            ft.hide(current);
        }
        ft.add(mMainFrameFragment.getFragmentView().getId(), fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setActionBarTitle(String title) {
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    public void setActionBarSubtitle(String subtitle) {
        if (mActionBar != null) {
            mActionBar.setSubtitle(subtitle);
        }
    }

    /** Colour resource for the toolbar title and subtitle. */
    public void setActionBarTextColor(int colorResId) {
        int color = ContextCompat.getColor(this, colorResId);
        mToolbar.setTitleTextColor(color);
        mToolbar.setSubtitleTextColor(color);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * With true the page is laid out from the top of the window, under the toolbar and a
     * transparent status bar; false restores the normal layout.
     */
    public void enableActionBarOverlay2(boolean enable) {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, !enable);
        window.setStatusBarColor(enable ? Color.TRANSPARENT : mDefaultStatusBarColor);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContentFrame.getLayoutParams();
        if (enable) {
            lp.removeRule(RelativeLayout.BELOW);
        } else {
            lp.addRule(RelativeLayout.BELOW, R.id.qbu_ui_toolbar);
        }
        mContentFrame.setLayoutParams(lp);
    }

    public void setStatusBarTextColor(StatusBarState state) {
        Window window = getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(state == StatusBarState.Light);
    }

    /** The screen's own toolbar look, else the app-wide one (may be null). */
    public QBU_Base.ToolbarDefaultLayout getToolbarLayout() {
        return mActivityToolbarLayout != null ? mActivityToolbarLayout : QBU_Base.getToolbarDefaultLayout();
    }

    public void setToolbarActivityCustomLayout(QBU_Base.ToolbarDefaultLayout layout) {
        mActivityToolbarLayout = layout;
        applyToolbarLayout();
    }

    /** Toolbar look used while a page of the given class is shown. */
    public void updateToolbarFragmentCustomLayout(Class<? extends Fragment> fragmentClz, QBU_Base.ToolbarDefaultLayout layout) {
        mFragmentToolbarLayouts.put(fragmentClz, layout);
        applyToolbarLayout();
    }

    /** Lets the toolbar background reach extendHeightDp below the toolbar while that page shows. */
    public void extendToolbarBackgroundHeight(Class<? extends Fragment> fragmentClz, int extendHeightDp) {
        QBU_Base.ToolbarDefaultLayout current = getToolbarLayout();
        updateToolbarFragmentCustomLayout(fragmentClz, new QBU_Base.ToolbarDefaultLayout(true,
                current != null ? current.getBackgroundResId() : 0,
                current != null ? current.getDrawerLogoResId() : 0, extendHeightDp));
    }

    public QBU_DynamicPermission getQbuDynamicPermission() {
        return mQbuDynamicPermission;
    }

    public void setQbuDynamicPermission(QBU_DynamicPermission dynamicPermission) {
        mQbuDynamicPermission = dynamicPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mQbuDynamicPermission != null) {
            mQbuDynamicPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment page = mMainFrameFragment != null ? mMainFrameFragment.getVisibleChildFragment() : null;
        if (page instanceof QBU_BaseFragment && ((QBU_BaseFragment) page).processBackPressed()) {
            return;
        }
        if (processBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onMainPageChanged() {
        applyToolbarLayout();
        Fragment page = mMainFrameFragment.getVisibleChildFragment();
        if (page instanceof QBU_BaseFragment && page.isResumed()) {
            ((QBU_BaseFragment) page).refreshActionBarTitle();
        }
    }

    private void applyToolbarLayout() {
        if (mToolbar == null || mMainFrameFragment == null) {
            return;
        }
        QBU_Base.ToolbarDefaultLayout layout = getToolbarLayout();
        Fragment page = mMainFrameFragment.getVisibleChildFragment();
        if (page != null && mFragmentToolbarLayouts.containsKey(page.getClass())) {
            layout = mFragmentToolbarLayouts.get(page.getClass());
        }
        int extendPx = 0;
        if (layout != null && layout.isEnabled()) {
            if (layout.getBackgroundResId() != 0) {
                mToolbar.setBackgroundResource(layout.getBackgroundResId());
                mToolbarExtendBackground.setBackgroundResource(layout.getBackgroundResId());
            }
            extendPx = Math.round(layout.getExtendHeightDp() * getResources().getDisplayMetrics().density);
        }
        ViewGroup.LayoutParams lp = mToolbarExtendBackground.getLayoutParams();
        lp.height = extendPx;
        mToolbarExtendBackground.setLayoutParams(lp);
        mToolbarExtendBackground.setVisibility(extendPx > 0 ? View.VISIBLE : View.GONE);
    }
}
