/*
 * Third tab of the main pager: a list of rows that open settings, the about screen and the
 * customer portal, plus the app's version name. It shows no options menu, has no search or
 * action-mode behaviour, and clears the window's secure flag each time it resumes.
 */
package com.zendavel.qnapauthenticator.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.about.AboutWithCommActivity;
import com.zendavel.qnapauthenticator.setting.CustomerPortal;
import com.zendavel.qnapauthenticator.setting.SettingsActivity;

public class MenuPage extends BaseTabFragment
{
    @Override
    public void onResume()
    {
        super.onResume();
        // FLAG_SECURE is cleared on every resume, which allows screenshots of the window while
        // this tab is shown.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.layout_menu_page;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing the menu leaves the toolbar with no items on this tab.
        menu.clear();
    }

    @Override
    protected void onActionModeEnabled(ActionMode mode)
    {

    }

    @Override
    protected void onActionModeDisabled()
    {

    }

    @Override
    protected String getSearchKeyword()
    {
        // No keyword and a no-op search handler, so search has no effect here.
        return null;
    }

    @Override
    protected void onSearchTextChanged(String query)
    {

    }

    @Override
    protected boolean init(ViewGroup containerView)
    {
        // One shared listener serves all three rows and tells them apart by view id.
        ViewGroup viewGroupSettings = containerView.findViewById(R.id.row_settings);
        ViewGroup viewGroupAbout = containerView.findViewById(R.id.row_about);
        ViewGroup viewGroupContact = containerView.findViewById(R.id.row_contact);

        viewGroupSettings.setOnClickListener(mOnMenuItemClickListener);
        viewGroupAbout.setOnClickListener(mOnMenuItemClickListener);
        viewGroupContact.setOnClickListener(mOnMenuItemClickListener);

        try
        {
            TextView version = containerView.findViewById(R.id.app_version_text);
            if (version != null)
            {
                // The version name comes from this app's own package info. If the lookup fails,
                // the text is left unchanged.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version.setText(pInfo.versionName);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    private View.OnClickListener mOnMenuItemClickListener = (view) ->{
        // Returns early when the fragment is detached, since every branch needs the activity.
        if(getActivity() == null)
        {
            return;
        }
        if (R.id.row_settings == view.getId())
        {
            Intent toSetting = new Intent(getContext(), SettingsActivity.class);
            toSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Started for a result under MainActivity.REQUEST_CODE_SETTING.
            // FLAG_ACTIVITY_CLEAR_TOP reuses a settings screen already in the task.
            startActivityForResult(toSetting, MainActivity.REQUEST_CODE_SETTING);
        }
        else if (R.id.row_about == view.getId())
        {
            Intent toAboutActivity = AboutWithCommActivity.createIntent(getActivity());
            startActivity(toAboutActivity);
        }
        else if(R.id.row_contact == view.getId())
        {
            new CustomerPortal(3).start(getActivity());
        }
    };

}
