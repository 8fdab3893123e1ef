/*
 * Renders the first-add layout with scan, add-manually and "more" buttons, and the "more" button
 * opens a popup for settings, about and contact. Each init starts a background thread that calls
 * wipeKeys and then getOrCreateAesKeyWithBackup on the OTP AES key manager, in that order.
 * System-bar and display-cutout insets on the main container become padding on this fragment's
 * container. The fragment adds no options menu of its own, so the popup carries those actions
 * instead.
 */
package com.zendavel.qnapauthenticator.firstadd;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.about.AboutWithCommActivity;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.main.BaseTabFragment;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.setting.CustomerPortal;
import com.zendavel.qnapauthenticator.setting.SettingsActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

public class FirstAddAccountFragment extends QBU_BaseFragment
{
    /**
     * Set in init and read by the click listeners and the key thread, so it is null until init
     * runs.
     */
    private Activity mActivity = null;

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.layout_first_add_account;
    }

    @Override
    protected boolean init(ViewGroup container)
    {
        mActivity = getActivity();
        setWindowInsetListener(container);
        container.findViewById(R.id.iv_first_add_more).setOnClickListener(clickListener);
        container.findViewById(R.id.scan_btn).setOnClickListener(clickListener);
        container.findViewById(R.id.add_manually_btn).setOnClickListener(clickListener);
        // A new thread is started on every init, so init returns without waiting for the key work,
        // and the two key calls run in order on that thread.
        new Thread(()->{
            OtpAesKeyManager akm = OtpAesKeyManager.getInstance();
            akm.wipeKeys(mActivity);
            akm.getOrCreateAesKeyWithBackup(mActivity);
        }).start();

        return true;
    }

    private void setWindowInsetListener(ViewGroup container){
        // If the fragment is detached or the main container view is missing, no insets listener is
        // set and no padding is applied.
        if(getActivity() == null) return;
        View mainContainerView = getActivity().findViewById(R.id.qbu_rl_main_container);
        if(mainContainerView == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(mainContainerView, (v, windowInsets) -> {
            // This is the union of both inset types, in pixels: for example, a top status bar of
            // 24 and a bottom navigation bar of 48 give a top padding of 24 and a bottom padding
            // of 48.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            container.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // CONSUMED stops the insets from reaching child views, so the padding is applied only
            // once, here.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public String getActionBarTitleString()
    {
        return null;
    }
    @Override
    public String getActionBarSubtitleString()
    {
        return null;
    }

    private final View.OnClickListener clickListener = v ->
    {
        if(R.id.scan_btn == v.getId())
        {
            // The scan result comes back to FirstAddAccountActivity.onActivityResult, which
            // expects it under IntentIntegrator.REQUEST_CODE.
            CommonResource.gotoScanQRcodePage(mActivity, null);
        }
        else if(R.id.add_manually_btn == v.getId())
        {
        Intent intent = new Intent();
        intent.setClass(mActivity, ManualAddAccountActivity.class);
        // Starting this from the activity rather than the fragment keeps the request code
        // unchanged, so the activity's switch matches REQUEST_CODE_MANUAL_ADD and moves on to
        // MainActivity.
        getActivity().startActivityForResult(intent, BaseTabFragment.REQUEST_CODE_MANUAL_ADD);
        }
        else if (R.id.iv_first_add_more == v.getId())
        {
            // The popup is anchored to the tapped view and reuses the menu resource that the
            // activity inflates for its options menu.
            PopupMenu popupMenu = new PopupMenu(getContext(),v);
            popupMenu.getMenuInflater().inflate(R.menu.first_add_account, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(getOnMenuItemClickListener());
            popupMenu.show();
        }
    };
    private PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener(){
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            if(R.id.action_setting == item.getItemId()){
                Intent intent = new Intent(getContext(),SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Unlike manual add, this starts from the fragment, so the result is routed
                // through the fragment and the activity's switch does not act on it.
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities stacked above an existing
                // SettingsActivity.
                startActivityForResult(intent, MainActivity.REQUEST_CODE_SETTING);
            }else if(R.id.action_about == item.getItemId()){
                startActivity(AboutWithCommActivity.createIntent(getActivity()));
            }else if(R.id.action_contact == item.getItemId()){
                CustomerPortal customerPortal = new CustomerPortal(3);
                customerPortal.start(getActivity());
            }else{
                // Unknown item ids return false, so the popup leaves them unhandled.
                return false;
            }
            return true;
            }
        };
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

    }

    @Override
    public boolean processBackPressed()
    {
        // Returning false lets the activity handle back, which moves the task to the background.
        return false;
    }
}
