/*
 * Hosts the three main tabs (bound accounts, OTP codes and the menu) in a view pager and routes
 * incoming Intents to the right page. checkIntent() is the entry point for Intents. Before init()
 * has built the pager, it holds the Intent. After that, it screens the Intent through
 * ExternalIntentGuard, then picks one handler by scheme or extra, switches tabs and calls into
 * BoundAccountPage or OTPPage. Results posted through setPendingInternalResult() wait in a static
 * field and are fed to checkIntent() on the next onResume(). The toolbar search view is rebuilt
 * with the options menu and forwards its text to the current page. A tab switch clears the old
 * page's search and action mode.
 */
package com.zendavel.qnapauthenticator.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.OTP.ui.OTPPage;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.ui.BoundAccountPage;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.viewpager.QBU_ViewpagerFragment;
import com.lanmetro.base.ui.widget.toast.QBU_Snackbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class MainTabsFragment extends QBU_ViewpagerFragment
{
    static final String TAG_EXTERNAL_GUARD = "QAuthExternalGuard";

    /**
     * Page positions. They must match the order in getFragmentArray() and getFragmentTitleArray().
     * mCrtIndex holds the one showing, so the title and finishActionMode() target that page.
     */
    private final int INDEX_ACCOUNT = 0;
    private final int INDEX_OTP = 1;
    private final int INDEX_MENU = 2;
    private int mCrtIndex = INDEX_ACCOUNT;

    // Internal result Intent waiting to be handled on the next onResume()
    private static Intent sPendingInternalResult = null;

    /**
     * Intent that reached checkIntent() before init(), with its external flag. Only the most
     * recent one is kept, and init() replays it.
     */
    private Intent mUnhandledIntent = null;
    private boolean mUnhandledIntentIsExternal = false;

    @Override
    public String getActionBarTitleString()
    {
        // The title follows mCrtIndex. Any value outside the three positions falls back to the
        // accounts title.
        switch (mCrtIndex)
        {
            case INDEX_ACCOUNT:
            {
                return getString(R.string.main_tab_account);
            }
            case INDEX_OTP:
            {
                return getString(R.string.main_tab_otp);
            }
            case INDEX_MENU:
            {
                return getString(R.string.main_tab_menu);
            }
            default:
            {
                return getString(R.string.main_tab_account);
            }
        }
    }

    @Override
    public String getActionBarSubtitleString()
    {
        return null;
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.layout_main_tabs;
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_main, menu);
        initSearchView(menu);
    }

    protected void doPrepareOptionsMenu(Menu menu)
    {

    }

    /**
     * Static, so a result can be posted while this fragment is not resumed. A second call before
     * the next onResume() replaces the first.
     */
    public static void setPendingInternalResult(Intent intent)
    {
        sPendingInternalResult = intent;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clear the stale query listener of the search view
        if (mSearchView != null) {
            // A query listener is set again only when the options menu is recreated through
            // initSearchView().
            mSearchView.setOnQueryTextListener(null);
        }

        // Process the pending internal result Intent once
        Intent pendingIntent = sPendingInternalResult;
        // Cleared before handling, so the same result is processed at most once even if onResume()
        // runs again. It is always passed as internal.
        sPendingInternalResult = null;
        if (pendingIntent != null) {
            // Internal result, so it is not treated as external
            checkIntent(pendingIntent, false);
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {

    }

    @Override
    protected int getViewPagerStartPosition()
    {
        // The pager opens on the accounts tab, matching the initial value of mCrtIndex.
        return INDEX_ACCOUNT;
    }

    @Override
    protected boolean init(ViewGroup containerView)
    {
        super.init(containerView);
        // getTabAt() needs the tabs that super.init() has just created. Icons are placed by the
        // same index constants as the pages.
        mTabLayout.getTabAt(INDEX_ACCOUNT).setIcon(R.drawable.ic_icon_tab_nas_selector_effect);
        mTabLayout.getTabAt(INDEX_OTP).setIcon(R.drawable.ic_icon_tab_otp_selector_effect);
        mTabLayout.getTabAt(INDEX_MENU).setIcon(R.drawable.ic_icon_tab_menu_selector_effect);

        // Replay the Intent that checkIntent() kept before init
        if (mUnhandledIntent != null)
        {
            Intent pendingIntent = mUnhandledIntent;
            boolean isExternal = mUnhandledIntentIsExternal;
            // The fields are cleared before the replay. If checkIntent() stores the Intent again,
            // it is not wiped afterwards.
            mUnhandledIntent = null;
            mUnhandledIntentIsExternal = false;
            checkIntent(pendingIntent, isExternal);
        }
        return true;
    }

    @Override
    protected QBU_BaseFragment[] getFragmentArray()
    {
        return new QBU_BaseFragment[]{new BoundAccountPage(), new OTPPage(), new MenuPage()};
    }

    @Override
    protected String[] getFragmentTitleArray()
    {
        return new String[]{getString(R.string.main_tab_account), getString(R.string.main_tab_otp), getString(R.string.main_tab_menu)};
    }

    @Override
    protected int getAdapterBehavior()
    {
        // Only the visible page is moved to the resumed state. The other pages stay at most
        // started.
        return FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT;
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_scan_qr_code:
            {
                // Opens the scan page with null content. onQnapQrCodeScanResultReceived() passes
                // the scanned string instead.
                CommonResource.gotoScanQRcodePage(getActivity(), null);
                return true;
            }
            default:
            {
                break;
            }
        }
        return false;
    }

    @Override
    protected void onViewPagerSwitch(int viewPagerPosition)
    {
        // Action mode and search are ended on the page being left. finishActionMode() reads
        // mCrtIndex, so the index must be updated only after these two calls.
        finishActionMode();
        finishSearchMode(mCrtIndex);
        mCrtIndex = viewPagerPosition;
        refreshActionBarTitle();
    }

    /**
     * Expects the page at mCrtIndex to be a BaseTabFragment; the cast throws otherwise.
     */
    public void finishActionMode()
    {
        ((BaseTabFragment) (mViewpagerAdapter.getItem(mCrtIndex))).finishActionMode();
    }

    public boolean checkIntent(Intent intent)
    {
        // Callers of the one-argument form are treated as internal, never external.
        return checkIntent(intent, false);
    }

    public boolean checkIntent(Intent intent, boolean isExternal)
    {
        if (intent == null)
            return false;

        // The ViewPager and its adapter are not ready before init()
        if (!mInit)
        {
            // Keep the Intent values; they are only replayed from init()
            mUnhandledIntent = intent;
            mUnhandledIntentIsExternal = isExternal;
            // Reports true for a deferred Intent even though it has not been handled yet.
            return true;
        }

        // Reject OTP import or add requests from an external source as decided by ExternalIntentGuard
        ExternalIntentGuard.Action otpGuardAction = ExternalIntentGuard.resolveOtpAction(isExternal, intent.getScheme(), intent.hasExtra("qrcode_content"), intent.hasExtra("manual_otp_account"), intent.hasExtra("action"));
        // The guard sees only the external flag, the scheme and whether qrcode_content,
        // manual_otp_account and action are present. Any answer other than ALLOW stops handling
        // and returns false. Only REJECT_NOTIFY also shows a toast.
        if (otpGuardAction != ExternalIntentGuard.Action.ALLOW)
        {
            DebugLog.log("QAuthExternalGuard Rejected OTP intent from an external source, scheme=" + intent.getScheme());
            if (otpGuardAction == ExternalIntentGuard.Action.REJECT_NOTIFY)
            {
                showExternalRejectedToast();
            }
            return false;
        }
        else if ("qnapauthenticator".equals(intent.getScheme()) && intent.getDataString() != null)
        {
            // Branches are tried in order and the first match wins. For example, an Intent with
            // both qrcode_content and account_bound is handled only as an OTP scan. The scheme
            // branches also need a data string; without one, checking falls through to the extras.
            return onQnapQrCodeScanResultReceived(intent);
        }
        else if ("otpauth".equals(intent.getScheme()) && intent.getDataString() != null)
        {
            return onOtpQrCodeScanResultReceived(intent);
        }
        else if (intent.hasExtra("qrcode_content"))
        {
            return onOtpQrCodeScanResultReceived(intent);
        }
        else if (intent.hasExtra("account_bound"))
        {
            // true marks a new binding and false an update. The flag only chooses the snackbar
            // text.
            onAccountBoundResultReceived(intent.getParcelableExtra("account_bound"), true);
        }
        else if (intent.hasExtra("account_updated"))
        {
            onAccountBoundResultReceived(intent.getParcelableExtra("account_updated"), false);
        }
        else if (intent.hasExtra("account_denied"))
        {
            onAccountDenied(intent.getParcelableExtra("account_denied"));
        }
        else if (intent.hasExtra("account_login_accepted"))
        {
            // The cast to Parcelable selects the overload that accepts both QCloudEvent and
            // NasAccount.
            onAccountLoginAccepted((Parcelable) intent.getParcelableExtra("account_login_accepted"));
        }
        else if (intent.hasExtra("manual_otp_account"))
        {
            manualAddOtp(intent.getStringExtra("manual_otp_account"), intent.getStringExtra("manual_otp_key"));
        }
        else if (intent.hasExtra("data"))
        {
            return onNotificationReceived(intent);
        }
        else if (intent.hasExtra("Result_data_match_server"))
        {
            DebugLog.log("Target match");
            QCL_Server result = intent.getParcelableExtra("Result_data_match_server");
            // Only a NasAccount is handled. Any other server type makes checkIntent() return
            // false.
            if (result instanceof NasAccount)
            {
                onQidLoginSuccess((NasAccount) result);
            }
            else
            {
                return false;
            }
        }
        else if (intent.hasExtra("action"))
        {
            onOtpListImported(intent);
        }
        else
        {
            return false;
        }
        // The account, manual-add and import branches report true even when their handler caught
        // an exception.
        return true;
    }

    private void onOtpListImported(Intent intent)
    {
        try
        {
            Object action = intent.getSerializableExtra("action");
            // The action extra is compared by identity with the enum constant. Any other action is
            // ignored, yet checkIntent() still returns true.
            if (action == OTPMigrateRecordEntry.Action.IMPORT)
            {
                ArrayList<String> encodeOtpList = intent.getStringArrayListExtra("import_list");
                if (encodeOtpList != null && !encodeOtpList.isEmpty())
                {
                    ArrayList<OTPEntry> otpEntryList = new ArrayList<>();
                    for (String encodeOtpEntry : encodeOtpList)
                    {
                        // The loop runs inside the try. If any one string fails to build an entry,
                        // none of the list is imported.
                        otpEntryList.add(new OTPEntry(encodeOtpEntry));
                    }

                    Fragment fragment = mViewpagerAdapter.getItem(INDEX_OTP);
                    if (fragment instanceof OTPPage)
                    {
                        // The pager is switched to the OTP tab before the entries are handed over.
                        mViewPager.setCurrentItem(INDEX_OTP);
                        ((OTPPage) fragment).importEntryList(otpEntryList);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean onNotificationReceived(Intent intent)
    {
        try
        {
            // Returns true whatever happens, including when the account page throws.
            mViewPager.setCurrentItem(INDEX_ACCOUNT);
            Fragment fragment = mViewpagerAdapter.getItem(INDEX_ACCOUNT);
            if (fragment instanceof  BoundAccountPage)
            {
                ((BoundAccountPage)fragment).onNotificationReceived(intent);
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return true;
    }

    private boolean onOtpQrCodeScanResultReceived(Intent intent)
    {
        // The data string wins over the qrcode_content extra. An otpauth URI from the scheme
        // branch arrives with a data string, while a scan result arrives as the extra.
        String content = intent.getDataString();
        if (content == null)
        {
            content = intent.getStringExtra("qrcode_content");
        }

        if (content == null)
        {
            return true;
        }

        // The tab switches even when the content does not start with otpauth. Such content is
        // otherwise ignored.
        mViewPager.setCurrentItem(INDEX_OTP);
        if (content.startsWith("otpauth"))
        {
            try
            {
                OTPEntry newEntry = new OTPEntry(content);
                addOtpEntry(newEntry);
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }
        return true;
    }

    private void showExternalRejectedToast()
    {
        Context context = getContext();
        // A detached fragment has no context, so no toast is shown.
        if (context == null)
        {
            return;
        }

        Toast.makeText(context, R.string.verify_other_invalid_login_request_title, Toast.LENGTH_LONG).show();
    }

    private boolean onQnapQrCodeScanResultReceived(Intent intent)
    {
        String content = intent.getDataString();
        if (content == null)
        {
            return true;
        }
        // Only content starting with qnapauthenticator is forwarded, and the full string is passed
        // to the scan page.
        if (content.startsWith("qnapauthenticator"))
        {
            try {
                CommonResource.gotoScanQRcodePage(getActivity(), content);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        return true;
    }

    private void onAccountBoundResultReceived(Parcelable account, boolean isOnBound)
    {
        try
        {
            Fragment fragment = mViewpagerAdapter.getItem(INDEX_ACCOUNT);
            if (fragment instanceof BoundAccountPage)
            {
                BoundAccountPage boundAccountPage = (BoundAccountPage) fragment;
                if (account instanceof NasAccount)
                {
                    boundAccountPage.onNasAccountAdded((NasAccount) account);
                }
                else if (account instanceof QCloudEvent)
                {
                    boundAccountPage.onQCloudAccountAdded((QCloudEvent) account);
                }
                // The tab switch and snackbar happen whenever the account page exists, even if the
                // account is neither a NasAccount nor a QCloudEvent.
                mViewPager.setCurrentItem(INDEX_ACCOUNT);
                // From account_bound, isOnBound is true and the added message is shown. From
                // account_updated, it is false and the updated message is shown.
                int messageId = isOnBound ? R.string.finish_account_snack_added : R.string.finish_account_snack_updated;
                QBU_Snackbar.showLong(getView(), messageId, R.id.dashboard_sliding_tabs);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void onAccountDenied(Parcelable account)
    {
        try
        {
            Fragment fragment = mViewpagerAdapter.getItem(INDEX_ACCOUNT);
            if (fragment instanceof BoundAccountPage)
            {
                BoundAccountPage boundAccountPage = (BoundAccountPage) fragment;
                // The tab is switched before the denial is dispatched. Types other than NasAccount
                // or QCloudEvent only cause the switch.
                mViewPager.setCurrentItem(INDEX_ACCOUNT);
                if (account instanceof NasAccount)
                {
                    boundAccountPage.onNasAccountDenied((NasAccount) account);
                }
                else if (account instanceof QCloudEvent)
                {
                    boundAccountPage.onQCloudAccountDenied((QCloudEvent) account);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only a NasAccount. The Parcelable overload below handles QCloudEvent as well.
     */
    private void onAccountLoginAccepted(NasAccount account)
    {
        try
        {
            Fragment fragment = mViewpagerAdapter.getItem(INDEX_ACCOUNT);
            if (fragment instanceof BoundAccountPage)
            {
                BoundAccountPage boundAccountPage = (BoundAccountPage) fragment;
                mViewPager.setCurrentItem(INDEX_ACCOUNT);
                boundAccountPage.onNasAccountAccepted(account);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void onAccountLoginAccepted(Parcelable account)
    {
        try
        {
            Fragment fragment = mViewpagerAdapter.getItem(INDEX_ACCOUNT);
            if (fragment instanceof BoundAccountPage)
            {
                BoundAccountPage boundAccountPage = (BoundAccountPage) fragment;
                mViewPager.setCurrentItem(INDEX_ACCOUNT);
                // QCloudEvent is checked first. Other types only switch the tab.
                if (account instanceof QCloudEvent)
                {
                    boundAccountPage.onQCloudAccountAccepted((QCloudEvent) account);
                }
                else if (account instanceof NasAccount)
                {
                    boundAccountPage.onNasAccountAccepted((NasAccount) account);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void onQidLoginSuccess(NasAccount account)
    {
        try
        {
            Fragment fragment = mViewpagerAdapter.getItem(INDEX_ACCOUNT);
            if (fragment instanceof BoundAccountPage)
            {
                BoundAccountPage boundAccountPage = (BoundAccountPage) fragment;
                mViewPager.setCurrentItem(INDEX_ACCOUNT);
                // The account page receives the server matched by the Result_data_match_server
                // branch.
                boundAccountPage.onQidLoginSuccess(account);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * label is the manual_otp_account extra and secret the manual_otp_key extra; either may be null.
     */
    private void manualAddOtp(String label, String secret)
    {
        try
        {
            // Any exception from building or adding the entry is caught and only printed, so
            // nothing is added.
            OTPEntry newEntry = new OTPEntry(label,secret);
            addOtpEntry(newEntry);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void addOtpEntry(OTPEntry newEntry)
    {
        Fragment fragment = mViewpagerAdapter.getItem(INDEX_OTP);
        if (newEntry != null && fragment instanceof OTPPage)
        {
            OTPPage otpPage = (OTPPage) fragment;
            // The code is refreshed (with false as given) and lastUsed is stamped with the current
            // time in milliseconds before the page receives the entry.
            newEntry.updateOTP(false);
            newEntry.setLastUsed(System.currentTimeMillis());
            otpPage.addOtpEntry(newEntry);
            mViewPager.setCurrentItem(INDEX_OTP);
        }
    }

    /**
     * Set by initSearchView() and cleared by finishSearchMode(). This is why onResume() and the
     * expand and collapse callbacks check for null.
     */
    private SearchView mSearchView = null;
    private MenuItem mSearchMenuItem = null;

    private void initSearchView(Menu menu)
    {
        mSearchMenuItem = menu.findItem(R.id.action_search);
        // Expects menu_main to hold an action_search item whose action view is a SearchView.
        mSearchView = (SearchView) mSearchMenuItem.getActionView();
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setQueryHint(getContext().getString(R.string.search_account_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Text is forwarded only while the search item is expanded, so changes made while
                // it is collapsed never reach a page.
                if (mSearchMenuItem.isActionViewExpanded())
                {
                    int crtIndex = mViewPager.getCurrentItem();
                    Fragment fragment = mViewpagerAdapter.getItem(crtIndex);
                    if (fragment instanceof BaseTabFragment)
                    {
                        ((BaseTabFragment)fragment).onSearchTextChanged(newText);
                    }
                }
                return true;
            }
        });
        MenuItem.OnActionExpandListener actionExpandListener = new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem)
            {
                // The non-null tag marks search mode on the view, and collapse resets it to null.
                if (mSearchView != null)
                {
                    // Convey search mode on SearchView via this tag
                    mSearchView.setTag(new Object());
                }

                // Hide other menu items when in searching mode
                for (int i = 0; i < menu.size(); ++i)
                {
                    // Every item except search is hidden while searching. The items come back when
                    // collapse rebuilds the menu.
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() != R.id.action_search)
                    {
                        item.setVisible(false);
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem)
            {
                if (mSearchView != null)
                {
                    // Exiting search mode
                    mSearchView.setTag(null);
                }

                if (getActivity() != null)
                {
                    // Rebuilding the menu runs doCreateOptionsMenu() again, which re-inflates the
                    // hidden items and sets up a fresh search view.
                    getActivity().invalidateOptionsMenu();
                }
                return true;
            }
        };
        // The expand listener is attached before the restore below, so expandActionView() there
        // also hides the other items.
        mSearchMenuItem.setOnActionExpandListener(actionExpandListener);

        int crtIndex = mViewPager.getCurrentItem();
        Fragment fragment = mViewpagerAdapter.getItem(crtIndex);

        if (fragment instanceof BaseTabFragment)
        {
            BaseTabFragment tabFragment = ((BaseTabFragment) fragment);

            // Restore the search view from BaseTabFragment
            String keyword = tabFragment.getSearchKeyword();
            // A page in search mode gets its search view back. setQuery() with false does not
            // submit, but it fires onQueryTextChange() while the item is expanded, so the page
            // receives its keyword again. clearFocus() leaves the view without input focus.
            if (tabFragment.isInSearchMode())
            {
                mSearchMenuItem.expandActionView();
                mSearchView.setQuery(keyword, false);
                mSearchView.clearFocus();
            }
        }
    }

    private void finishSearchMode(int tabIndex)
    {
        // Empty text resets the page's filter before the search view is collapsed.
        Fragment fragment = mViewpagerAdapter.getItem(tabIndex);
        if (fragment instanceof BaseTabFragment)
        {
            ((BaseTabFragment)fragment).onSearchTextChanged("");
        }

        if (mSearchMenuItem != null)
        {
            mSearchMenuItem.collapseActionView();
        }
        // The references are dropped. The next doCreateOptionsMenu() call sets them again.
        mSearchMenuItem = null;
        mSearchView = null;
    }
}
