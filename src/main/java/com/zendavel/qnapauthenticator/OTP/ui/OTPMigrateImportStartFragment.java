/*
 * Shows the import start screen, whose scan button opens the QR scanner page through
 * CommonResource. The map passed to the scanner has a single key, "qrcode_migrate_import", with an
 * empty value. When the scanner returns with the zxing IntentIntegrator request code and
 * RESULT_OK, the scanner's intent is passed unchanged as this activity's result, and the activity
 * finishes. Any other result leaves the screen open so the user can scan again.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class OTPMigrateImportStartFragment extends QBU_BaseFragment {
    @Override
    protected int getIdFragmentContentLayout() { return R.layout.layout_import_otp_start; }
    @Override
    protected boolean hasFragmentOptionsMenu() { return false; }
    
    @Override
    protected boolean init(ViewGroup layoutView) {
        layoutView.findViewById(R.id.btn_scan_qr_code).setOnClickListener(v -> {
            // The map carries the key alone; its value is left empty.
            Map<String, String> map = new HashMap<>();
            map.put("qrcode_migrate_import", "");
            CommonResource.gotoScanQRcodePageWithData(this, map);
        });
        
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
    public String getActionBarTitleString() { return getString(R.string.migrate_import_account); }
    @Override
    public String getActionBarSubtitleString() { return null; }
    
    @Override
    public boolean processBackPressed() { return false; }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code of the QR code scanner page
        if(IntentIntegrator.REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            // The scan data stays in the intent as returned, so the caller reads it from the same
            // extras.
            requireActivity().setResult(Activity.RESULT_OK, data);
            requireActivity().finish();
        }
    }
}
