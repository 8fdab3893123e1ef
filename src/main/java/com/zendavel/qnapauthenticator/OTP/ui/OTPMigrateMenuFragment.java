/*
 * Shows the migrate menu, with an export row and an import row that share one row layout and get
 * their texts in initUI. Export first runs a passcode check, and only its success callback opens
 * the account selection screen; the error and failure callbacks do nothing. Import opens the
 * import start screen directly. The options menu's recent events item opens the record list. Each
 * move needs the host to be a QBU_Toolbar; with any other host the tap has no effect.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

public class OTPMigrateMenuFragment extends QBU_BaseFragment implements View.OnClickListener {
    @Override
    protected boolean hasFragmentOptionsMenu() { return true; }
    @Override
    protected int getIdFragmentContentLayout() { return R.layout.layout_migrate_main; }
    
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
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.migrate_account_menu, menu);
    }
    
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        // True is returned for this item even when the host is not a QBU_Toolbar, so the tap
        // counts as handled either way.
        if(item.getItemId() == R.id.recent_events) {
            if(getActivity() instanceof QBU_Toolbar) {
                ((QBU_Toolbar)getActivity()).replaceFragmentToMainContainer(new OTPMigrateRecordFragment(), true);
            }
            bRet = true;
        }
        return bRet;
    }
    
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {}
    
    @Override
    public String getActionBarTitleString() { return getString(R.string.migrate_account); }
    @Override
    public String getActionBarSubtitleString() { return null; }
    
    @Override
    public boolean processBackPressed() { return false; }
    
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.export_item) {
            // Opening the export screen waits on this callback, so the passcode result alone
            // decides whether export goes on.
            PasscodeController passcodeController = new PasscodeController(getActivity(), new PasscodeController.Callback() {
                @Override
                public void onSuccess() {
                    if(getActivity() instanceof QBU_Toolbar) {
                        ((QBU_Toolbar)getActivity()).replaceFragmentToMainContainer(new OTPMigrateSelectFragment(), true);
                    }
                }
                
                @Override
                public void onError() {}
                
                @Override
                public void onFailed() {}
            });
            // Starts the passcode check; what happens next comes only from the callbacks above.
            passcodeController.verifyAnyway();
        }
        else if(view.getId() == R.id.import_item) {
            if(getActivity() instanceof QBU_Toolbar) {
                ((QBU_Toolbar)getActivity()).replaceFragmentToMainContainer(new OTPMigrateImportStartFragment(), true);
            }
        }
    }
    
    private void initUI(ViewGroup layoutView) {
        // Both rows use the same child ids, so each lookup is done inside its own row view.
        View exportView = layoutView.findViewById(R.id.export_item);
        exportView.setOnClickListener(this);
        ((TextView)exportView.findViewById(R.id.tv_migrate_item_title)).setText(R.string.migrate_export_account);
        ((TextView)exportView.findViewById(R.id.tv_migrate_item_description)).setText(R.string.migrate_export_account_description);
        
        View importView = layoutView.findViewById(R.id.import_item);
        importView.setOnClickListener(this);
        ((TextView)importView.findViewById(R.id.tv_migrate_item_title)).setText(R.string.migrate_import_account);
        ((TextView)importView.findViewById(R.id.tv_migrate_item_description)).setText(R.string.migrate_import_account_description);
    }
}
