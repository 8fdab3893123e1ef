// Stand-in for the maker's library class QBU_ViewpagerFragment (not available): written from its callers.
package com.lanmetro.base.ui.activity.viewpager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * Page that hosts child pages in a ViewPager with a tab per page. The ViewPager and TabLayout are
 * taken from the subclass's layout (the first of each kind found); when the layout has none they
 * are created. All pages are kept alive, so getItem always returns the live page.
 */
public abstract class QBU_ViewpagerFragment extends QBU_BaseFragment {
    protected ViewPager mViewPager = null;
    protected TabLayout mTabLayout = null;
    protected PagesAdapter mViewpagerAdapter = null;

    /** The pages, in tab order. */
    protected abstract QBU_BaseFragment[] getFragmentArray();

    /** The tab titles, in the same order as the pages. */
    protected abstract String[] getFragmentTitleArray();

    protected int getViewPagerStartPosition() {
        return 0;
    }

    /** A FragmentStatePagerAdapter behaviour constant. */
    protected int getAdapterBehavior() {
        return FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT;
    }

    /** Called when the user moves to another page. */
    protected void onViewPagerSwitch(int viewPagerPosition) {
    }

    @Override
    protected boolean init(ViewGroup containerView) {
        mViewPager = findView(containerView, ViewPager.class);
        mTabLayout = findView(containerView, TabLayout.class);
        if (mViewPager == null || mTabLayout == null) {
            LinearLayout column = new LinearLayout(containerView.getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            if (mViewPager == null) {
                mViewPager = new ViewPager(containerView.getContext());
                column.addView(mViewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            if (mTabLayout == null) {
                mTabLayout = new TabLayout(containerView.getContext());
                column.addView(mTabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            containerView.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mViewPager.getId() == View.NO_ID) {
            mViewPager.setId(View.generateViewId());
        }
        QBU_BaseFragment[] pages = getFragmentArray();
        mViewpagerAdapter = new PagesAdapter(getChildFragmentManager(), getAdapterBehavior(), pages, getFragmentTitleArray());
        mViewPager.setOffscreenPageLimit(Math.max(1, pages.length - 1));
        mViewPager.setAdapter(mViewpagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onViewPagerSwitch(position);
            }
        });
        mViewPager.setCurrentItem(getViewPagerStartPosition(), false);
        // Initialised once the pager is built, so that a subclass's init may go on to use it.
        mInit = true;
        return true;
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adapter over the page array; pages re-created by the fragment manager replace their entry. */
    public static class PagesAdapter extends FragmentStatePagerAdapter {
        private final QBU_BaseFragment[] mPages;
        private final String[] mTitles;

        PagesAdapter(FragmentManager fm, int behavior, QBU_BaseFragment[] pages, String[] titles) {
            super(fm, behavior);
            mPages = pages;
            mTitles = titles;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mPages[position];
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles != null && position < mTitles.length ? mTitles[position] : null;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (page instanceof QBU_BaseFragment) {
                mPages[position] = (QBU_BaseFragment) page;
            }
            return page;
        }
    }
}
