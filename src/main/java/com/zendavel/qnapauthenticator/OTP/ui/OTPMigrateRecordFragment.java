/*
 * Shows the list of past migrate records, loaded once from OTPDatabaseHelper when the view is
 * initialised. When records exist, the list gets a vertical LinearLayoutManager and an
 * OTPMigrateRecordAdapter that holds the loaded list. When the result is null or empty, only the
 * no-event group is made visible. Nothing reloads the list while the fragment is shown.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;

public class OTPMigrateRecordFragment extends QBU_BaseFragment {
    @Override
    protected int getIdFragmentContentLayout() { return R.layout.layout_migrate_record; }
    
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
    public String getActionBarTitleString() { return getString(R.string.migrate_recent_events); }
    @Override
    public String getActionBarSubtitleString() { return null; }
    
    @Override
    public boolean processBackPressed() { return false; }
    
    private void initUI(ViewGroup layoutView) {
        // The load runs inside init, on the same thread as the view setup.
        ArrayList<OTPMigrateRecordEntry> entries = OTPDatabaseHelper.loadMigrateRecordDb(getActivity());
        if(entries != null && !entries.isEmpty()) {
            RecyclerView recyclerView = layoutView.findViewById(R.id.record_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(new OTPMigrateRecordAdapter(entries));
        }
        else {
            // In this case the recycler view gets no adapter and stays empty.
            layoutView.findViewById(R.id.group_no_event).setVisibility(View.VISIBLE);
        }
    }
}
