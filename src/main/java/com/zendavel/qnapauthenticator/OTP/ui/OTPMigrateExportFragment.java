/*
 * Builds migration QR codes on a worker thread and shows them one per page in a ViewPager, with
 * step icons and next/previous buttons. The selected account list and migrate code come from the
 * argument bundle and go to OTPTransferHelper, which returns one bitmap per page. The bitmaps are
 * kept in mQrCodeList, which is read by both the fragment and its pager adapter. The button clicks
 * and the pager's page-selected callback both change mCurrentPagePos, and each change runs
 * updateTitle to refresh the title, the buttons and the step icons. Pressing next on the last
 * page, or on the only page, sets RESULT_OK with an EXPORT action and finishes the activity.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPTransferHelper;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OTPMigrateExportFragment extends QBU_BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private QrCodePagerAdapter mPagerAdapter;
    /**
     * Stays null until the background task assigns it, and also stays null if the fragment has no
     * arguments.
     */
    private List<Bitmap> mQrCodeList = null;
    /**
     * Zero-based index of the page shown; the click handler and onPageSelected both write it.
     */
    private int mCurrentPagePos = 0;
    /**
     * Holds one indicator per QR page, and is only built when there are two or more pages; while
     * null, updateStepBtn does nothing.
     */
    private List<ImageButton> mStepImageButtonList = null;
    /**
     * mSingleNextBtn is used alone while there is at most one page; otherwise the mNextBtn and
     * mPreviousBtn pair is shown.
     */
    private AppCompatButton mSingleNextBtn, mNextBtn, mPreviousBtn;
    private TextView mTitleTv;
    private HorizontalScrollView mStepBtnScrollView;
    private ViewPager mViewPager;
    /**
     * Shows the loading dialog while the codes are generated, and is dismissed in the main-thread
     * callback.
     */
    private final QAuthDialog mDialog = new QAuthDialog();
    
    @Override
    protected int getIdFragmentContentLayout() { return R.layout.layout_migrate_export; }
    @Override
    protected boolean hasFragmentOptionsMenu() { return false; }
    
    @Override
    protected boolean init(ViewGroup layoutView) {
        initUI(layoutView);
        return true;
    }
    
    @Override
    protected void deinit() {}
    
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {}
    
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {}
    
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) { return false; }
    
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {}
    
    @Override
    public String getActionBarTitleString() { return getString(R.string.migrate_export_account); }
    @Override
    public String getActionBarSubtitleString() { return null; }
    
    @Override
    public boolean processBackPressed() { return false; }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    
    @Override
    public void onPageSelected(int position) {
        // Keeps the index in step with swipes as well as with button moves, so the title and
        // buttons match the visible page.
        mCurrentPagePos = position;
        updateTitle();
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_export_next || view.getId() == R.id.btn_export_single_next) {
            // With 3 codes, next at index 2 finishes the activity; with 1 code, it finishes at
            // index 0.
            if(mQrCodeList != null && (mCurrentPagePos == mQrCodeList.size() - 1 || mQrCodeList.size() == 1)) {
                if(getActivity() != null) {
                    Intent intent = new Intent();
                    // The caller reads this action extra from the result intent.
                    intent.putExtra("action", OTPMigrateRecordEntry.Action.EXPORT);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
            else {
                // setCurrentItem makes the pager call onPageSelected, which runs updateTitle, so
                // the buttons are not refreshed here.
                mCurrentPagePos ++;
                if(mQrCodeList != null && mCurrentPagePos < mQrCodeList.size()) {
                    mViewPager.setCurrentItem(mCurrentPagePos, true);
                }
            }
        }
        else if(view.getId() == R.id.btn_export_previous) {
            mCurrentPagePos --;
            if(mCurrentPagePos >= 0) {
                // At index 0 the previous button is invisible, so a move below zero is skipped by
                // this check.
                mViewPager.setCurrentItem(mCurrentPagePos, true);
            }
        }
    }
    
    private void initUI(ViewGroup layoutView) {
        mTitleTv = layoutView.findViewById(R.id.tv_export_title);
        Context context = layoutView.getContext();
        // Shown before the worker starts, so it covers the whole generation.
        mDialog.showLoadingDialog(context, context.getString(R.string.generating_qr_code), null);
        
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Views may only be touched on the main looper, so the result is posted back through this
        // handler.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Bundle bundle = getArguments();
            if(bundle != null) {
                ArrayList<String> selectedAccountList = bundle.getStringArrayList("sel_account_list");
                String migrateCode = bundle.getString("migrate_code");
                OTPTransferHelper otpTransferHelper = new OTPTransferHelper();
                // The list is assigned before the post below, so the posted code sees it.
                mQrCodeList = otpTransferHelper.generateQrCodeList(selectedAccountList, migrateCode);
            }
            handler.post(() -> {
                mDialog.dismiss();
                // The screen was left (or rotated) meanwhile: no pages for it.
                if(getActivity() == null) {
                    return;
                }
                // The adapter is created before updateTitle runs, because updateTitle skips the
                // title while the adapter is null.
                initViewPager(layoutView);
                initStepBtn(layoutView);
                updateTitle();
            });
        });
        // Stops new tasks from being accepted; the task already submitted still runs to the end,
        // and then the thread exits.
        executor.shutdown();
        
        // The buttons are wired at once, before any codes exist.
        mSingleNextBtn = layoutView.findViewById(R.id.btn_export_single_next);
        mNextBtn = layoutView.findViewById(R.id.btn_export_next);
        mPreviousBtn = layoutView.findViewById(R.id.btn_export_previous);
        mSingleNextBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mPreviousBtn.setOnClickListener(this);
        // This first call runs with no adapter and no list, so the title is skipped and the single
        // button shows "done" alone.
        updateTitle();
    }
    
    private void initViewPager(ViewGroup layoutView) {
        mViewPager = layoutView.findViewById(R.id.vp_export_qr_code);
        // getCount reads mQrCodeList directly, so the page count follows that field.
        mPagerAdapter = new QrCodePagerAdapter(getActivity());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
    }
    
    private void initStepBtn(ViewGroup layoutView) {
        LinearLayout linearLayout = layoutView.findViewById(R.id.ll_step);
        mStepBtnScrollView = layoutView.findViewById(R.id.sv_step);
        // A single code needs no steps, so the row is hidden.
        if(mQrCodeList.size() > 1) {
            if(getActivity() != null) {
                mStepImageButtonList = new ArrayList<>();
                for(int i = 0; i < mQrCodeList.size(); i++) {
                    ImageButton imageButton = new ImageButton(getActivity());
                    // A left padding of 30 px spaces the icons apart in the row.
                    imageButton.setPadding(30, imageButton.getPaddingTop(), imageButton.getPaddingRight(), imageButton.getPaddingBottom());
                    imageButton.setImageResource(R.drawable.export_otp_step_unselected);
                    imageButton.setBackgroundColor(Color.TRANSPARENT);
                    imageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.addView(imageButton);
                    mStepImageButtonList.add(imageButton);
                }
            }
        }
        else {
            linearLayout.setVisibility(View.GONE);
        }
    }
    
    private void updateTitle() {
        // A non-null adapter means generation has finished. Example: index 1 of 3 formats the
        // title with 2 and 3. One page keeps the layout's title.
        if(mPagerAdapter != null && mCurrentPagePos < mQrCodeList.size() && mCurrentPagePos >= 0) {
            if(mQrCodeList.size() > 1) {
                mTitleTv.setText(String.format(getString(R.string.migrate_export_scan_qr_code_many_title), mCurrentPagePos + 1, mPagerAdapter.getCount()));
            }
        }
        // These run even when the title is skipped, so the buttons always match the index.
        updateBtn();
        updateStepBtn();
    }
    
    private void updateBtn() {
        int nextTitleId;
        // The label is "done" on the last page, on the only page, and before the list exists;
        // otherwise it is "next".
        if(mQrCodeList == null || mCurrentPagePos == mQrCodeList.size() - 1 || mQrCodeList.size() == 1) {
            nextTitleId = R.string.done;
        }
        else {
            nextTitleId = R.string.migrate_export_scan_qr_code_next;
        }
        
        // On the first page the previous button is INVISIBLE, not GONE, so it keeps its space and
        // the next button stays in place.
        if(mCurrentPagePos == 0) {
            if(mQrCodeList != null && mQrCodeList.size() >= 2) {
                mSingleNextBtn.setVisibility(View.GONE);
                mNextBtn.setVisibility(View.VISIBLE);
                mNextBtn.setText(nextTitleId);
            }
            else {
                mSingleNextBtn.setVisibility(View.VISIBLE);
                mSingleNextBtn.setText(nextTitleId);
                mNextBtn.setVisibility(View.INVISIBLE);
            }
            mPreviousBtn.setVisibility(View.INVISIBLE);
        }
        else {
            mSingleNextBtn.setVisibility(View.GONE);
            mNextBtn.setVisibility(View.VISIBLE);
            mNextBtn.setText(nextTitleId);
            mPreviousBtn.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateStepBtn() {
        if(mStepImageButtonList != null) {
            for(int i = 0; i < mStepImageButtonList.size(); i++) {
                ImageButton imageButton = mStepImageButtonList.get(i);
                if(imageButton != null) {
                    if(i == mCurrentPagePos) {
                        imageButton.setImageResource(R.drawable.export_otp_step_selected);
                        // Asks the scroll view to bring the current step icon into view when the
                        // row is wider than the screen.
                        mStepBtnScrollView.requestChildFocus(imageButton, imageButton);
                    }
                    else {
                        imageButton.setImageResource(R.drawable.export_otp_step_unselected);
                    }
                }
            }
        }
    }
    
    /**
     * Reads the enclosing fragment's mQrCodeList, so it needs that list to be set before the pager
     * gets this adapter.
     */
    private class QrCodePagerAdapter extends PagerAdapter {
        private final Context mContext;
        
        public QrCodePagerAdapter(Context context) {
            mContext = context;
        }
        
        @Override
        public int getCount() {
            return mQrCodeList.size();
        }
        
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object is the inflated layout itself, so it is matched by identity.
            return view.equals(object);
        }
        
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if(position >= 0 && position < mQrCodeList.size()) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.widget_export_qr_code, container, false);
                
                ImageView imageView = layout.findViewById(R.id.imageView_qr_code);
                imageView.setImageBitmap(mQrCodeList.get(position));
                container.addView(layout);
                // Pages can be built after the icons exist, so the highlight is refreshed here
                // too.
                updateStepBtn();
                return layout;
            }
            
            return super.instantiateItem(container, position);
        }
        
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the layout that instantiateItem added for this page.
            container.removeView((View)object);
        }
    }
}
