/*
 * Shared base for the tab fragments. It handles the options-menu actions for manual add, OTP
 * migration and edit, runs the action-mode lifecycle, and provides a click handler for adding
 * accounts. The action mode lives in mActionMode: it is created only when that field is null,
 * cleared in onDestroyActionMode, and finished on deinit or on back. The search view is captured
 * while the menu is prepared, and subclasses supply the hooks for action-mode start and end and
 * for search.
 */
package com.zendavel.qnapauthenticator.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;

import com.zendavel.qnapauthenticator.OTP.ui.OTPMigrateMainActivity;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

public abstract class BaseTabFragment extends QBU_BaseFragment
{
    /**
     * FirstAddAccountActivity.onActivityResult compares result codes against this value (1) to
     * recognise a returning manual add.
     */
    public static final int REQUEST_CODE_MANUAL_ADD = 1;
    public static final int REQUEST_CODE_MIGRATE_OTP = 2;

    protected ActionMode mActionMode = null;
    protected SearchView mSearchView = null;

    protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            onActionModeEnabled(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the action-mode menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            onActionModeDisabled();
            // Clearing the field here lets startActionMode open a new mode, and this runs however
            // the mode ends.
            mActionMode = null;
        }
    };

    @Override
    protected void deinit()
    {
        // Finishing the mode also triggers onActionModeDisabled through the callback, so
        // subclasses can undo their edit state before teardown.
        if(mActionMode != null)
            mActionMode.finish();
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {
        MenuItem itemSearch = menu.findItem(R.id.action_search);
        // When the menu has no search item, mSearchView keeps its previous value.
        if(itemSearch != null)
            mSearchView = (SearchView) itemSearch.getActionView();
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_add_manually) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ManualAddAccountActivity.class);
            // This uses the fragment's startActivityForResult, so the result comes back through
            // the fragment. Migration below uses the activity's instead, so
            // MainActivity.onActivityResult receives request code 2 unchanged.
            startActivityForResult(intent,REQUEST_CODE_MANUAL_ADD);
            return true;
        } else if (id == R.id.action_migrate) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), OTPMigrateMainActivity.class);
            requireActivity().startActivityForResult(intent, REQUEST_CODE_MIGRATE_OTP);
            return true;
        }else if (id == R.id.action_edit){
            startActionMode();
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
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

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {

    }

    protected abstract void onActionModeEnabled(ActionMode mode);

    protected abstract void onActionModeDisabled();

    @Override
    public boolean processBackPressed()
    {
        // Back presses inside OTPMigrateMainActivity are left to that activity
        if (getActivity() instanceof OTPMigrateMainActivity) {
            return false;
        }
        if(mActionMode != null)
        {
            // An open action mode consumes the back press; otherwise false lets the activity
            // handle it.
            mActionMode.finish();
            return true;
        }
        return false;
    }

    protected abstract String getSearchKeyword();

    protected abstract void onSearchTextChanged(String searchText);

    protected final View.OnClickListener mOnAddAccountBtnClick = v -> {

        // Only the import button opens migration, in IMPORT mode, and any other view using this
        // listener goes to the QR scan.
        if(v.getId() == R.id.btn_no_otp_import)
        {
            Intent intent = new Intent();
            intent.putExtra("actionFrag", OTPMigrateMainActivity.ActionFrag.IMPORT);
            intent.setClass(getActivity(), OTPMigrateMainActivity.class);
            requireActivity().startActivityForResult(intent, REQUEST_CODE_MIGRATE_OTP);
        }
        else
        {
            CommonResource.gotoScanQRcodePage(getActivity(), null);
        }

    };

    public void startActionMode() {
        if(mActionMode == null)
            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallback);
    }

    public void finishActionMode() {
        if(mActionMode != null)
        {
            mActionMode.finish();
            // onDestroyActionMode also clears the field, but it is set to null here as well so the
            // state is reset right after finish.
            mActionMode = null;
        }
    }

    public boolean isInSearchMode() {
        // Search mode needs both a captured search view and a non-null tag on it.
        return (mSearchView != null) && (mSearchView.getTag() != null);
    }
}
