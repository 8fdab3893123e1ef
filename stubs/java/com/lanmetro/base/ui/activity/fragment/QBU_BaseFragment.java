// Stand-in for the maker's library class QBU_BaseFragment (not available): written from its callers.
package com.lanmetro.base.ui.activity.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Page of the library. Its view is a frame holding the layout from getIdFragmentContentLayout;
 * init sets the page up on that frame once the view exists and deinit runs when the view goes.
 * The options menu, configuration changes and the toolbar title are handed to the do* hooks.
 */
public abstract class QBU_BaseFragment extends Fragment {
    /** The state the page was created or re-created with; null on a fresh start. */
    protected Bundle mSavedInstanceState = null;
    /** True from a successful init until the view is destroyed. */
    protected boolean mInit = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        setHasOptionsMenu(hasFragmentOptionsMenu());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
        }
        FrameLayout rootView = new FrameLayout(inflater.getContext());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int layoutId = getIdFragmentContentLayout();
        if (layoutId != 0) {
            inflater.inflate(layoutId, rootView, true);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInit = init((ViewGroup) view);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActionBarTitle();
    }

    @Override
    public void onDestroyView() {
        deinit();
        mInit = false;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        doCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        doPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return doOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Puts the page's title and subtitle on the host's toolbar. Only a page placed directly in a
     * QBU_Toolbar screen does so (not one nested in another page), and a null title leaves the
     * current title.
     */
    public void refreshActionBarTitle() {
        if (!(getActivity() instanceof QBU_Toolbar) || getParentFragment() != null || isHidden()) {
            return;
        }
        QBU_Toolbar toolbar = (QBU_Toolbar) getActivity();
        String title = getActionBarTitleString();
        if (title != null) {
            toolbar.setActionBarTitle(title);
        }
        toolbar.setActionBarSubtitle(getActionBarSubtitleString());
    }

    /** Inflates the layout again into the page's frame and runs init on it. */
    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup, int layoutId) {
        if (viewGroup == null) {
            return;
        }
        viewGroup.removeAllViews();
        inflater.inflate(layoutId, viewGroup, true);
        mInit = init(viewGroup);
    }

    /** Layout of the page; 0 for an empty frame. */
    protected int getIdFragmentContentLayout() {
        return 0;
    }

    /** Sets the page up on its view; returns false when it could not. */
    protected boolean init(ViewGroup rootView) {
        return true;
    }

    protected void deinit() {
    }

    protected void doConfigurationChanged(Configuration newConfig) {
    }

    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    protected void doPrepareOptionsMenu(Menu menu) {
    }

    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    public String getActionBarTitleString() {
        return null;
    }

    public String getActionBarSubtitleString() {
        return null;
    }

    /** Returns true when the page handled Back itself. */
    public boolean processBackPressed() {
        return false;
    }
}
