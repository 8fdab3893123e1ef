// Stand-in for the maker's library class QBU_TutorialFragment (not available): written from its callers.
package com.lanmetro.base.ui.activity.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;

/**
 * Tutorial pages from getTutorialPageInfo (position 0 upwards until it returns null), with skip
 * and next buttons. Finishing it on the first run ends first-run mode and opens the start page;
 * on later runs it returns to where it was opened from.
 */
public abstract class QBU_TutorialFragment extends QBU_BaseFragment {
    private static final int MAX_PAGES = 50;

    public enum TutorialStyle { STYLE_2 }

    /** One page: title string, picture and detail string resources. */
    public static class TutorialPageInfo {
        final int mTitleResId;
        final int mImageResId;
        final int mDetailResId;

        public TutorialPageInfo(int titleResId, int imageResId, int detailResId) {
            mTitleResId = titleResId;
            mImageResId = imageResId;
            mDetailResId = detailResId;
        }
    }

    private final ArrayList<TutorialPageInfo> mPages = new ArrayList<>();
    private ViewPager mPager;
    private TextView mIndicator;
    private Button mNextButton;

    /** Activity opened when the first-run tutorial is finished. */
    protected abstract Class<?> getStartPageClass();

    protected abstract TutorialStyle getTutorialStyle();

    protected abstract TutorialPageInfo getTutorialPageInfo(int pagePosition);

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_ui_tutorial;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_ui_tutorial_title);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mPages.clear();
        for (int i = 0; i < MAX_PAGES; i++) {
            TutorialPageInfo info = getTutorialPageInfo(i);
            if (info == null) {
                break;
            }
            mPages.add(info);
        }
        mPager = rootView.findViewById(R.id.qbu_ui_tutorial_pager);
        mIndicator = rootView.findViewById(R.id.qbu_ui_tutorial_indicator);
        mNextButton = rootView.findViewById(R.id.qbu_ui_tutorial_next);
        mPager.setAdapter(new PagesAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });
        rootView.findViewById(R.id.qbu_ui_tutorial_skip).setOnClickListener(v -> finishTutorial());
        mNextButton.setOnClickListener(v -> {
            int next = mPager.getCurrentItem() + 1;
            if (next < mPages.size()) {
                mPager.setCurrentItem(next);
            } else {
                finishTutorial();
            }
        });
        updateControls();
        return true;
    }

    private void updateControls() {
        int position = mPager.getCurrentItem();
        mIndicator.setText(getString(R.string.qbu_ui_tutorial_page_indicator, Math.min(position + 1, mPages.size()), mPages.size()));
        mNextButton.setText(position + 1 >= mPages.size() ? R.string.qbu_ui_tutorial_start : R.string.qbu_ui_tutorial_next);
    }

    private void finishTutorial() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (QBU_Tutorial.isFirstTimeRunMode(activity)) {
            QBU_Tutorial.setFirstTimeRunMode(activity, false);
            Class<?> startPage = getStartPageClass();
            if (startPage != null) {
                startActivity(new Intent(activity, startPage));
            }
            activity.finish();
        } else if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            TutorialPageInfo info = mPages.get(position);
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.qbu_ui_tutorial_page, container, false);
            if (info.mImageResId != 0) {
                ((ImageView) page.findViewById(R.id.qbu_ui_tutorial_page_image)).setImageResource(info.mImageResId);
            }
            if (info.mTitleResId != 0) {
                ((TextView) page.findViewById(R.id.qbu_ui_tutorial_page_title)).setText(info.mTitleResId);
            }
            if (info.mDetailResId != 0) {
                ((TextView) page.findViewById(R.id.qbu_ui_tutorial_page_detail)).setText(info.mDetailResId);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
