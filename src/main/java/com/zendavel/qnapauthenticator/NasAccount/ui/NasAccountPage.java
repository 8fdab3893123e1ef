/*
 * Shows the stored NAS accounts in a list, polls each one in the background for pending sign-in
 * requests, and opens approve, verify or deny dialogs for the requests it finds. onResume reloads
 * the list and starts checkLoginRequestLoop, which every round runs one CheckLoginRequestRunnable
 * per account on a thread pool. Each task checks the account, fetches its push notification,
 * refreshes its row and posts showLoginRequestDialog to the main thread. Notifications and QID
 * sign-ins instead go through doNASLogin and LoginStatusListener to the same dialog. Per-account
 * concurrent maps and CommonResource.finishedApproveRequestSessionIdList are shared between those
 * threads, and onPause must stop the loop that onResume started.
 */
package com.zendavel.qnapauthenticator.NasAccount.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.NasAccount.Data.LoginRequestDetail;
import com.zendavel.qnapauthenticator.NasAccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.NasAccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.NasAccount.utility.UdpSearch;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.DefineValue;
import com.zendavel.qnapauthenticator.common.LoginHelper;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.common.PingIpHandler;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperCallback;
import com.zendavel.qnapauthenticator.component.OnListEventListener;
import com.zendavel.qnapauthenticator.component.OnStartDragListener;
import com.zendavel.qnapauthenticator.main.BaseTabFragment;
import com.zendavel.qnapauthenticator.qid.QidLoginHelper;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;
import com.zendavel.qnapauthenticator.setting.SystemConfig;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.toast.QBU_Snackbar;
import com.lanmetro.base.ui.widget.toast.QBU_Toast;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_QidInfo;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tab fragment whose UI work runs on the main thread, while account checks, API calls and cloud
 * refresh run on short-lived executors that post their results back through main-looper Handlers.
 */
@SuppressWarnings("FieldCanBeLocal")
public class NasAccountPage extends BaseTabFragment {

    /**
     * Stays null until init runs; onNotificationReceived uses that null to decide whether to defer
     * an intent.
     */
    private Context mContext = null;
    private RecyclerView mRecyclerView;
    private Group mNoAccountGroup;
    private Group mNoSearchResultGroup;
    private SwipeRefreshLayout mSwipeRefresh = null;
    private ItemTouchHelper mItemTouchHelper;
    private NasAccountAdapter mAdapter;
    private final QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    private final NasAccountDialog mNasAccountDialog = new NasAccountDialog();
    /**
     * Handle of the periodic check task; while it is non-null and not cancelled,
     * checkLoginRequestLoop returns without scheduling a second loop.
     */
    private ScheduledFuture mCheckRequestFuture = null;
    private QNAPAuthenticatorAPI mApi = null;
    /**
     * An intent that arrived before init had a context; init replays it once and clears this
     * field.
     */
    private Intent mUnhandledIntent = null;
    /**
     * Indefinite no-connection snackbar; it is null whenever it has been dismissed through
     * showNotInternetSnackbar(true), so the next loss creates a new one.
     */
    private Snackbar mNoInternetSnackbar = null;
    private int mCrtCheckingPos = 0;
    /**
     * Makes onResume run its body only once until onPause resets it, so a second onResume does not
     * register the network callback twice or start a second loop.
     */
    private boolean isResumed = false;
    /**
     * Static, so it is shared by every instance in the process; once refreshCloudDevice finishes,
     * later init calls skip the permission reset and cloud refresh.
     */
    private static boolean isCloudDeviceAlreadyRefresh = false;
    /**
     * Per-account flag that forces an availability check even when the account already has an
     * error code; a missing entry counts as true, a non-cancelled check sets it to false, and
     * resume or manual refresh sets every entry back to true.
     */
    private final Map<NasAccount, Boolean> mNeedCheckAccountMap = new ConcurrentHashMap<>();
    /**
     * Cancel controller of each account's in-flight check, so stopping a round can abort that
     * account's HTTP calls.
     */
    private final Map<NasAccount, QtsHttpCancelController> mCancelCheckAccountMap = new ConcurrentHashMap<>();
    /**
     * Future of each account's task in the current round; a task looks up its own entry before
     * showing anything, so clearing this map makes running tasks stop early.
     */
    private final Map<NasAccount, Future<?>> mCheckAccountFutureMap = new ConcurrentHashMap<>();
    /**
     * Scheduler that runs the rounds; it is replaced, after shutdownNow on the old one, each time
     * the loop starts.
     */
    private ScheduledExecutorService mCheckAccountExeService = null;

    /**
     * The snackbar helper's argument means hide, so a network becoming available hides the
     * no-connection snackbar and losing one shows it.
     */
    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            showNotInternetSnackbar(true);
        }

        @Override
        public void onLost(@NonNull Network network) {
            showNotInternetSnackbar(false);
        }
    };

    /**
     * Matches each device found by UDP to the listed accounts and refreshes matching rows; an
     * empty result or an empty list ends at once.
     */
    private final UdpSearch.OnUdpSearchCallback mUdpSearchCallback = servers -> {
        if (servers == null || servers.size() == 0 || mAdapter == null || mAdapter.getItemCount() == 0) {
            return;
        }

        for(QCL_Server device : servers) {
            for(NasAccount nasAccount : mAdapter.getAccountList()) {
                String cuid = device.getCuid();
                String mac0 = device.getMAC0().replace(":", "");
                String targetCuid = nasAccount.getCuid();
                String targetMac0 = nasAccount.getMAC0().replace(":", "");

                // An account is skipped only when neither key matches: a non-empty CUID equal to
                // the account's, ignoring case, wins outright, and otherwise MAC0 is compared with
                // colons removed, e.g. "AA:BB:CC" on the device matches "aa:bb:cc" on the account.
                if (TextUtils.isEmpty(cuid) || !targetCuid.equalsIgnoreCase(cuid)) {
                    if (TextUtils.isEmpty(mac0) || !targetMac0.equalsIgnoreCase(mac0))
                        continue;
                }

                // The account is updated in place and its row redrawn; one device can match, and
                // update, several accounts.
                nasAccount.updateFromUdp(device);
                mAdapter.updateItem(mAdapter.getItemPosition(nasAccount), nasAccount, true);
            }
        }
    };

    @Override
    protected boolean init(ViewGroup rootView) {
        mContext = getContext();
        mApi = new QNAPAuthenticatorAPI(mContext);

        setupRecyclerView(rootView);
        mNoSearchResultGroup = rootView.findViewById(R.id.group_no_search_result);

        mSwipeRefresh = rootView.findViewById(R.id.layout_nas_account_swipe_refresh);
        // Pull-to-refresh clears the handled-session list, so requests already answered in this
        // process are no longer filtered out, and marks every account for a fresh check. It then
        // stops the running loop so the restarted one begins a round immediately instead of
        // waiting for the fixed delay.
        mSwipeRefresh.setOnRefreshListener(() -> {
            CommonResource.finishedApproveRequestSessionIdList.clear();
            mNeedCheckAccountMap.replaceAll((nasAccount, aBoolean) -> true);
            mSwipeRefresh.setRefreshing(true);
            stopCheckLoginRequest();
            checkLoginRequestLoop();
        });

        if (mUnhandledIntent != null) {
            onNotificationReceived(mUnhandledIntent);
            mUnhandledIntent = null;
        }

        if(!isCloudDeviceAlreadyRefresh){
            resetCloudDevicePermission();
            refreshCloudDevice();
        }

        startUdpSearch();

        return true;
    }

    @Override
    protected void onActionModeEnabled(ActionMode mode) {
        mode.setTitle(getString(R.string.main_tab_title_edit, getString(R.string.main_tab_account)));
        mAdapter.setActionMode(true);
        mSwipeRefresh.setEnabled(false);
    }

    @Override
    protected void onActionModeDisabled() {
        mAdapter.setActionMode(false);
        mSwipeRefresh.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isResumed){
            return;
        }

        isResumed = true;

        // FLAG_SECURE blocks screenshots and screen recording of the window unless
        // SystemConfig.SCREEN_CAPATURE allows capture.
        if(SystemConfig.SCREEN_CAPATURE){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        registerNetworkChange(true);
        mAdapter.loadEntries();
        // Marks every account for checking after entries are reloaded, so each account gets one
        // real availability check in the next round.
        mNeedCheckAccountMap.replaceAll((nasAccount, aBoolean) -> true);

        // Polling starts only when no passcode is set or the passcode is already unlocked.
        if(!PasscodeController.isEnabled(mContext) || PasscodeController.isUnlocked())
            checkLoginRequestLoop();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        stopCheckLoginRequest();
        registerNetworkChange(false);
        if (mNoInternetSnackbar != null) {
            mNoInternetSnackbar.dismiss();
        }
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        super.doPrepareOptionsMenu(menu);

        boolean hasAccount = (mAdapter != null && mAdapter.getItemCount() > 0);
        for (int i = 0; i < menu.size(); i++) {
            if (isInSearchMode()) {
                menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_search);
            } else {
                if(menu.getItem(i).getItemId() == R.id.action_migrate){
                    menu.getItem(i).setVisible(false);
                }else{
                    menu.getItem(i).setVisible(hasAccount);
                }
            }
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_check_login_request){
            if (mSwipeRefresh != null) {
                CommonResource.finishedApproveRequestSessionIdList.clear();
                mSwipeRefresh.post(() -> {
                    mSwipeRefresh.setRefreshing(true);
                    stopCheckLoginRequest();
                });

                mSwipeRefresh.postDelayed(() -> {
                    mNeedCheckAccountMap.replaceAll((nasAccount, aBoolean) -> true);
                    checkLoginRequestLoop();
                }, 1000);
            }

            // Returns true even when mSwipeRefresh is null and nothing was scheduled, so the item
            // is still treated as handled.
            return true;
        }

        return super.doOptionsItemSelected(item);
    }

    @Override
    protected void onSearchTextChanged(String text) {
        if (mAdapter != null)
            mAdapter.onSearchTextChanged(text);
    }

    @Override
    protected String getSearchKeyword() {
        return mAdapter == null ? null : mAdapter.getSearchKeyword();
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_nas_account_page;
    }

    /**
     * For an account with the same CUID, MAC0 and username already in the list, clears its error
     * code and copies only non-empty password and qtoken, so an empty value never wipes stored
     * credentials. The list is saved and refreshed even when no match is found.
     */
    public void onNasAccountAdded(NasAccount nasAccount) {
        if (mAdapter != null) {
            NasAccount targetNasAccount = mAdapter.getMatchingItem(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getUsername());
            if (targetNasAccount != null) {
                targetNasAccount.setLoginErrorCode(0);
                if (!nasAccount.getPassword().isEmpty())
                    targetNasAccount.setPassword(nasAccount.getPassword());
                if (!nasAccount.getQtoken().isEmpty())
                    targetNasAccount.setQtoken(nasAccount.getQtoken());
            }
            mAdapter.saveAndRefresh();
        }
    }

    /**
     * Auth types 2 and 16 show the "verified" message and all others show "approved"; the row is
     * redrawn only when the account is in the list, since getItemPosition returns -1 otherwise.
     */
    public void onNasAccountAccepted(NasAccount nasAccount) {
        int resId = R.string.request_approved;
        switch (nasAccount.getAuthType()) {
            case 2:
            case 16:
                resId = R.string.request_verified;
                break;
        }

        if (getParentFragment() != null)
            QBU_Snackbar.showLong(getParentFragment().getView(), resId, R.id.dashboard_sliding_tabs);

        if (mAdapter != null) {
            int pos = mAdapter.getItemPosition(nasAccount);
            if (pos != -1)
                mAdapter.updateItem(pos, nasAccount, false);
        }
    }

    /**
     * Cancels the binding or the login on a one-off background thread, chosen by the account's
     * operation type, then handles the error code on the main thread.
     */
    public void onNasAccountDenied(NasAccount nasAccount) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            int error;

            // Api call in background thread
            if (nasAccount.getOperationType() == NasAccount.OperationType.BINDING) {
                error = mApi.cancelBinding(nasAccount, mCancelController);
            } else {
                error = mApi.cancelLogin(nasAccount, mCancelController);
            }

            handler.post(() -> {
                int pnType = nasAccount.getAuthType();
                // Auth type 8 requests, and a fragment whose context is already null, get no
                // feedback at all.
                if (mContext == null || pnType == 8)
                    return;
                // Codes 0 and 4 both remove the system notification and record the session as
                // handled, so polling will not reopen it; they differ only in showing a snackbar
                // or a toast.
                if (error == 0) {
                    CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName()));
                    CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
                    if (getParentFragment() != null)
                        QBU_Snackbar.showLong(getParentFragment().getView(), R.string.failed_denied_title, R.id.dashboard_sliding_tabs);
                } else if (error == 4) {
                    CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName()));
                    CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
                    QBU_Toast.show(mContext, mContext.getString(R.string.failed_login_no_match_account_msg), 1);
                } else if (error == -1) {
                    // Connection failed
                    DebugLog.log("Login failed from notification. Connection failed");
                    mNasAccountDialog.showConnectionFailedDialog(mContext, null);
                } else {
                    DebugLog.log("Login Accepted from notification. Invalid login request.");
                    mNasAccountDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null);
                }
            });
        });
    }

    /**
     * Handles a push intent by decrypting and parsing its "data" extra, finding the matching
     * account first in the list and then in the database, and starting a login for AUTH requests
     * only.
     */
    public void onNotificationReceived(Intent intent) {
        if (mContext == null) {
            mUnhandledIntent = intent;
            return;
        }
        // We dont handle if there is already a dialog showing.
        if (mNasAccountDialog.isShowing()){
            return;
        }

        String data = intent.getStringExtra("data");
        data = new QAuthHelper().decryptAesEncryptionString(data, mContext);
        QAuthPushNotification pn = new QAuthHelper().parsePushNotification(data);

        NasAccount nasAccount = null;
        if (mAdapter != null) {
            nasAccount = mAdapter.getMatchingItem(pn.cuid, pn.mac0, pn.userName);
        }

        // We cannot find nas from UI, try find it from DB.
        if (nasAccount == null) {
            NasAccountController controller = new NasAccountController(mContext);
            nasAccount = controller.getMatchingNasAccount(pn.cuid, pn.mac0, pn.userName);
        }

        if (nasAccount == null) {
            return;
        }

        // Updating from the notification sets the operation type checked next; binding and other
        // non-AUTH types stop here after the update.
        nasAccount.update(pn);
        if (nasAccount.getOperationType() != NasAccount.OperationType.AUTH) {
            return;
        }

        LoginRequestDetail lrd = new LoginRequestDetail(pn);
        doNASLogin(nasAccount, lrd);
    }

    /**
     * A null detail makes LoginStatusListener show the "account updated" snackbar instead of a
     * request dialog.
     */
    public void onQidLoginSuccess(NasAccount nasAccount) {
        if (nasAccount == null) {
            return;
        }

        doNASLogin(nasAccount, null);
    }

    /**
     * Builds its own cancel controller, tied to the loading dialog's cancel button and handed to
     * PingIpHandler. mCancelController is reset separately so later accept, deny and verification
     * calls start uncancelled.
     */
    private void doNASLogin(NasAccount nasAccount, LoginRequestDetail lrd) {
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        mCancelController.reset();
        String connectingPrompt = CommonResource.genConnectingString(mContext, null);
        mNasAccountDialog.showLoadingDialog(mContext, connectingPrompt,  (dialog1, which) -> cancelController.setCancel());

        // Launch behavior 1, redirect support and a fresh IP info item are handed to
        // PingIpHandler, which reports back through LoginStatusListener.onPingFinished.
        new PingIpHandler.Builder(mContext, mNasAccountDialog)
                .setQBW_AuthenticationAPI(mApi)
                .setLaunchBehavior(1)
                .setCancelController(cancelController)
                .setSupportRedirect(true)
                .create().NASLoginWithUDP((lrd == null) ? new LoginStatusListener(nasAccount) : new LoginStatusListener(nasAccount, lrd), nasAccount, new QCL_IPInfoItem());
    }

    /**
     * Wires the adapter to both listeners and attaches drag support before setting the adapter;
     * mItemTouchHelper must exist before any row starts a drag.
     */
    private void setupRecyclerView(ViewGroup rootView) {
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        mRecyclerView = rootView.findViewById(R.id.note_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);
        mNoAccountGroup = rootView.findViewById(R.id.group_no_nas_account);
        AppCompatButton addAccountBtn = rootView.findViewById(R.id.btn_no_nas_account_add);
        addAccountBtn.setOnClickListener(mOnAddAccountBtnClick);

        mAdapter = new NasAccountAdapter(activity, mOnStartDragListener, mOnListEventListener);
        ItemTouchHelper.Callback callback =
                new ItemTouchHelperCallback(mAdapter, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Rows call this to begin a drag through the touch helper created in setupRecyclerView.
     */
    private final OnStartDragListener mOnStartDragListener = new OnStartDragListener() {
        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    };
    /**
     * Switches between the list, the no-search-result view and the no-account view whenever the
     * adapter reports a new list.
     */
    private final OnListEventListener<NasAccount> mOnListEventListener = new OnListEventListener<NasAccount>() {
        @Override
        public void onNoteListChanged(ArrayList<NasAccount> nas) {
            // An empty list also ends edit mode; outside search it invalidates the menu, so
            // doPrepareOptionsMenu hides the account actions.
            if (nas.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);

                if (mActionMode != null)
                    mActionMode.finish();

                if (isInSearchMode()) {
                    mNoSearchResultGroup.setVisibility(View.VISIBLE);
                    mNoAccountGroup.setVisibility(View.GONE);
                } else {
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                    mNoSearchResultGroup.setVisibility(View.GONE);
                    mNoAccountGroup.setVisibility(View.VISIBLE);
                }
            } else {
                mNoSearchResultGroup.setVisibility(View.GONE);
                mNoAccountGroup.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onItemSelectedCount(int itemCount) {

        }

        // Only rows with a non-zero error code react, and only outside edit mode with a network
        // available.
        @Override
        public void onItemClicked(View v, NasAccount item) {
            if(item != null && item.getLoginErrorCode() != 0){
                if (mActionMode != null)
                    return;

                if(!QCL_NetworkCheck.networkIsAvailable(mContext))
                    return;

                final NasAccount nasAccount = item;

                // Codes 2, 41, 58, 97 and 129 offer a reconnect that reruns doNASLogin without a
                // request detail; any other non-zero code shows the expired-connection message
                // with no retry.
                switch (nasAccount.getLoginErrorCode()) {
                    case 2:
                    case 41:
                    case 58:
                    case 97:
                    case 129:
                        mNasAccountDialog.showMessageDialog(mContext, 0, R.string.failed_account_is_not_available, R.string.reconnect,
                                (dialog, which) -> doNASLogin(nasAccount, null), R.string.str_close, null);
                        break;

                    default:
                        mNasAccountDialog.showMessageDialog(mContext, R.string.failed_connection_expired_title, R.string.failed_connection_expired_detail_msg,
                                R.string.str_close, null);
                        break;
                }
            }
        }

        @Override
        public boolean isInSearchMode() {
            return NasAccountPage.this.isInSearchMode();
        }
    };

    /**
     * Registers or unregisters the same callback instance, so onResume and onPause must stay
     * paired.
     */
    private void registerNetworkChange(boolean isRegister){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(isRegister){
            connectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
        }else{
            connectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
    }

    /**
     * Starts the periodic check unless one is already scheduled. Leftover per-account futures and
     * HTTP calls are cancelled from copies after clearing the shared maps, and the old scheduler
     * is shut down with interrupts.
     */
    private void checkLoginRequestLoop() {
        if (mCheckRequestFuture != null && !mCheckRequestFuture.isCancelled()) {
            return;
        }
        Map<NasAccount, Future<?>> checkAccountFutureMap = new HashMap<>(mCheckAccountFutureMap);
        mCheckAccountFutureMap.clear();
        for (Map.Entry<NasAccount, Future<?>> e : checkAccountFutureMap.entrySet()) {
            e.getValue().cancel(false);
        }
        checkAccountFutureMap.clear();
        Map<NasAccount, QtsHttpCancelController> cancelCheckAccountMap = new HashMap<>(mCancelCheckAccountMap);
        mCancelCheckAccountMap.clear();
        for (Map.Entry<NasAccount, QtsHttpCancelController> e : cancelCheckAccountMap.entrySet()) {
            e.getValue().setCancel();
        }
        cancelCheckAccountMap.clear();

        if(mCheckAccountExeService != null){
            mCheckAccountExeService.shutdownNow();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        mCheckAccountExeService = Executors.newSingleThreadScheduledExecutor();
        // Runs at once and then with a fixed 7-second delay; because each round blocks until its
        // tasks finish or 180 seconds pass, the next round starts 7 seconds after the previous one
        // ends.
        mCheckRequestFuture = mCheckAccountExeService.scheduleWithFixedDelay(() -> {
            // A round is skipped while any dialog is open, so a new request never replaces one the
            // user is answering.
            if (mNasAccountDialog.isShowing()) {
                handler.post(() -> mSwipeRefresh.setRefreshing(false));
                return;
            }

            boolean isNetworkAvailable = QCL_NetworkCheck.networkIsAvailable(mContext);
            // Keeps the no-connection snackbar in sync on every round, not only on callback
            // events.
            showNotInternetSnackbar(isNetworkAvailable);
            if (!isNetworkAvailable) {
                handler.post(() -> mSwipeRefresh.setRefreshing(false));
                return;
            }

            try {
                if(mAdapter.getAccountList().isEmpty()){
                    handler.post(() -> mSwipeRefresh.setRefreshing(false));
                    return;
                }
                // A new pool per round, sized by MAX_NAS_ACCOUNT_NUM, gets one task per listed
                // account, and each account is set to the AUTH operation before it is checked.
                ExecutorService service = Executors.newFixedThreadPool(DefineValue.MAX_NAS_ACCOUNT_NUM);
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    NasAccount account = mAdapter.getAccountList().get(i);
                    account.setOperationType(NasAccount.OperationType.AUTH);

                    Future<?> future = service.submit(new CheckLoginRequestRunnable(account, handler));
                    mCheckAccountFutureMap.put(account, future);
                }
                service.shutdown();
                // Waits for every task so the closing posts below run after all task posts; a
                // timeout is only logged and the round still ends.
                if(!service.awaitTermination(60 * 3, TimeUnit.SECONDS)){
                    DebugLog.log("checkLoginRequest - Some thread may not finish checking login request");
                }
            }catch (InterruptedException e) {
                // A stopped round ends here, leaving the refreshing state to the round that follows.
                return;
            }catch (Exception e) {
                // Other failures are logged and the round still clears the spinner below.
                DebugLog.log(e);
            }

            // A task that posts a request dialog clears the refreshing state, in a post queued
            // before this one. If it is still set there, this user-started refresh found nothing
            // to show, so the empty result is reported.
            handler.post(() -> {
                if (mSwipeRefresh.isRefreshing())
                    mNasAccountDialog.showMessageDialog(getActivity(), R.string.no_login_request_found, 0, 0, null);
            });
            handler.post(() -> mSwipeRefresh.setRefreshing(false));
        }, 0, 7, TimeUnit.SECONDS);
    }

    /**
     * cancel(true) interrupts a round that is waiting in awaitTermination. Per-account futures are
     * cancelled without interrupt and their HTTP calls are aborted through the controllers.
     * Clearing the maps makes running tasks stop before showing a dialog, while the scheduler
     * itself is shut down by the next checkLoginRequestLoop.
     */
    private void stopCheckLoginRequest() {
        if (mCheckRequestFuture != null) {
            mCheckRequestFuture.cancel(true);
            mCheckRequestFuture = null;
        }
        Map<NasAccount, Future<?>> checkAccountFutureMap = new HashMap<>(mCheckAccountFutureMap);
        mCheckAccountFutureMap.clear();
        for (Map.Entry<NasAccount, Future<?>> e : checkAccountFutureMap.entrySet()) {
            e.getValue().cancel(false);
        }
        checkAccountFutureMap.clear();
        Map<NasAccount, QtsHttpCancelController> cancelCheckAccountMap = new HashMap<>(mCancelCheckAccountMap);
        mCancelCheckAccountMap.clear();
        for (Map.Entry<NasAccount, QtsHttpCancelController> e : cancelCheckAccountMap.entrySet()) {
            e.getValue().setCancel();
        }
        cancelCheckAccountMap.clear();
    }

    /**
     * Checks one account once: availability, then its pending push notification, then posts row
     * updates and any request dialog to the main thread through m_handler.
     */
    private class CheckLoginRequestRunnable implements Runnable {
        private NasAccount m_account;
        private Handler m_handler;
        public CheckLoginRequestRunnable(NasAccount account, Handler handler) {
            m_account = account;
            m_handler = handler;
        }

        @Override
        public void run() {

            // Each task registers its cancel controller first, so stopCheckLoginRequest can abort
            // it.
            DebugLog.log("checkLoginRequest - account " + m_account.getListId() + " start to check login request.");
            long checkTime = System.currentTimeMillis();

            QtsHttpCancelController cancelController = new QtsHttpCancelController();
            mCancelCheckAccountMap.put(m_account, cancelController);

            // The model name is captured before the check, so updateNasAccountUI can notice a
            // model change made while the account was updated.
            String stringModel = m_account.getDisplayModelName();
            int errorCode = m_account.getLoginErrorCode();
            boolean isAvailable = (errorCode == 0);
            // An account with error 53 is marked as not needing a check and is unavailable, so
            // every round skips it. Only code that changes its stored error code, such as
            // onNasAccountAdded or a login through LoginStatusListener, brings it back.
            if(errorCode == 53){
                mNeedCheckAccountMap.put(m_account, false);
                DebugLog.log(m_account.getAccountName() + " was removed from QTS");
            }
            Boolean needCheck = mNeedCheckAccountMap.getOrDefault(m_account, true);
            // Checks when flagged or when the account is currently fine. For example, an account
            // with error 2 and flag false skips the check, reaches the failure branch, and keeps
            // code 2 without a row change.
            if(needCheck || isAvailable){
                //------first check login
                isAvailable = mApi.checkAccountAvailable(m_account, cancelController);
                errorCode = cancelController.getCommandResultController().getErrorCode();
                Object errorCodeTmpObj = cancelController.getCommandResultController().getExtraInfo("key_unexpected_error_code");
                int errorCodeTmp = -1;
                if(errorCodeTmpObj instanceof Integer){
                    errorCodeTmp = (int) errorCodeTmpObj;
                }
                DebugLog.log("checkLoginRequest - first checkAccount error code:" + errorCode +", error code tmp:" +errorCodeTmp);

                // Error 2 with an extra unexpected code of 70 or 96 gets exactly one retry on a
                // reset controller; the second result replaces the first.
                if(errorCode == 2 && (errorCodeTmp == 70 || errorCodeTmp == 96)){
                    cancelController.reset();
                    //------second check login
                    isAvailable = mApi.checkAccountAvailable(m_account, cancelController);
                    errorCode = cancelController.getCommandResultController().getErrorCode();
                    errorCodeTmpObj = cancelController.getCommandResultController().getExtraInfo("key_unexpected_error_code");
                    errorCodeTmp = -1;
                    if(errorCodeTmpObj instanceof Integer){
                        errorCodeTmp = (int) errorCodeTmpObj;
                    }
                    DebugLog.log("checkLoginRequest - second checkAccount error code:" + errorCode +", error code tmp:" +errorCodeTmp);
                }
                //if check account cancel, keep the needCheck state is true, so account will be checked again next time.
                boolean isCancelled = errorCode == 94;
                if(!isCancelled){
                    mNeedCheckAccountMap.put(m_account, false);
                }

                DebugLog.log("checkLoginRequest - checkAccountAvailable spend " + (System.currentTimeMillis() - checkTime) + "ms");
                // An available account's row is updated here already, before the slower
                // push-notification fetch.
                if(isAvailable) {
                    updateNasAccountUI(errorCode, stringModel);
                }
            }

            // Code 94 is the cancellation result, and the task ends without touching the UI.
            if (errorCode == 94) {
                DebugLog.log("checkLoginRequest - cancelled");
                return;
            }

            //start check push notification
            checkTime = System.currentTimeMillis();

            QAuthPushNotification pushNotification;
            if(isAvailable) {

                // Stops when this round was stopped or a dialog is already open, and clears the
                // spinner.
                Future<?> future = mCheckAccountFutureMap.get(m_account);
                if (future == null || future.isCancelled() || mNasAccountDialog.isShowing()) {
                    DebugLog.log("checkLoginRequest - isShowing or cancelled");
                    m_handler.post(() -> mSwipeRefresh.setRefreshing(false));
                    return;
                }

                pushNotification = mApi.getPushNotification(m_account, cancelController);
                DebugLog.log("checkLoginRequest - first get Push Notification error code:" + pushNotification.errorCode);
                if (cancelController.getCommandResultController().getErrorCode() == 94) {
                    DebugLog.log("checkLoginRequest - cancelled");
                    return;
                }

                // Push error 15 turns into error 53: the stored password is cleared and the
                // account is unavailable, so the check at the top of this method skips it in later
                // rounds.
                if (pushNotification.errorCode == 15) {
                    DebugLog.log("checkLoginRequest - login success, but device was removed");
                    errorCode = 53;

                    m_account.setPassword("");

                    isAvailable = false;
                } else if (pushNotification.hasPnError()) {
                    // Refresh the session and try to get the push notification again
                    isAvailable = mApi.forceRefreshSession(m_account, cancelController);
                    if (cancelController.getCommandResultController().getErrorCode() == 94) {
                        DebugLog.log("checkLoginRequest - cancelled");
                        return;
                    }
                    if(isAvailable) {
                        DebugLog.log("checkLoginRequest - secondary forceRefreshSession error code:" + cancelController.getCommandResultController().getErrorCode());
                        pushNotification = mApi.getPushNotification(m_account, cancelController);
                        DebugLog.log("checkLoginRequest - secondary get Push Notification error code:" + pushNotification.errorCode);

                        if (pushNotification.errorCode == 15) {
                            DebugLog.log("checkLoginRequest - login success, but device was removed");
                            errorCode = 53;

                            m_account.setPassword("");

                            isAvailable = false;
                        }else if(pushNotification.hasPnError()){
                            isAvailable = false;
                            errorCode = 2;
                        }
                    }else{
                        errorCode = cancelController.getCommandResultController().getErrorCode();
                        DebugLog.log("checkLoginRequest - forceRefreshSession error:" + errorCode);
                    }

                    if (cancelController.getCommandResultController().getErrorCode() == 94) {
                        return;
                    }
                }
            }else{
                DebugLog.log("checkLoginRequest - Check " + mAdapter.getItemPosition(m_account) + " account failed, error code:" + errorCode);
                pushNotification = new QAuthPushNotification();
            }

            // The row always gets the final code, including the 53 or 2 set above.
            updateNasAccountUI(errorCode, stringModel);

            if (!isAvailable) {
                DebugLog.log("checkLoginRequest - getPushNotification(failed) spend " + (System.currentTimeMillis() - checkTime) + "ms");
                return;
            }

            // A notification counts only when CUID, username ignoring case, and op "auth" all
            // match this account; anything else means no pending request.
            if (!pushNotification.cuid.equals(m_account.getCuid()) || !pushNotification.userName.equalsIgnoreCase(m_account.getLowerCaseUserName()) || !pushNotification.op.equals("auth")) {
                DebugLog.log("checkLoginRequest - non-matching account");
                DebugLog.log("checkLoginRequest - getPushNotification(no PN) spend " + (System.currentTimeMillis() - checkTime) + "ms");
                return;
            }

            Future<?> future = mCheckAccountFutureMap.get(m_account);
            if (future == null || future.isCancelled() || mNasAccountDialog.isShowing()) {
                DebugLog.log("checkLoginRequest - isShowing or cancelled");
                m_handler.post(() -> mSwipeRefresh.setRefreshing(false));
                return;
            }

            // Sessions already answered or shown in this process are skipped.
            if (CommonResource.finishedApproveRequestSessionIdList.contains(pushNotification.sessionId)) {
                DebugLog.log("checkLoginRequest - finished request: type " + pushNotification.authType + " at " + CommonResource.getReceivedTimeString(getResources(), pushNotification.receivedTime));
                return;
            }

            final LoginRequestDetail lrd = new LoginRequestDetail(pushNotification);
            // The account takes the notification's auth type and session before the dialog is
            // posted, since showLoginRequestDialog reads both.
            m_account.update(pushNotification);
            m_handler.post(() -> showLoginRequestDialog(m_account, lrd, false));
            m_handler.post(() -> mSwipeRefresh.setRefreshing(false));
            DebugLog.log("checkLoginRequest - getPushNotification(has PN) spend " + (System.currentTimeMillis() - checkTime) + "ms");
        }

        /**
         * Reads the row position on the worker thread and posts redraws only on change: once if
         * the error code or model name differs, and once more if the loading state had to be
         * cleared.
         */
        private void updateNasAccountUI(int errorCode, String stringModel){
            int pos = mAdapter.getItemPosition(m_account);
            if(m_account.getLoginErrorCode() != errorCode || !m_account.getDisplayModelName().equals(stringModel)){
                DebugLog.log("checkLoginRequest - account status is changed from  " + m_account.getLoginErrorCode() + " to " + errorCode);
                m_account.setLoginErrorCode(errorCode);
                m_handler.post(() -> mAdapter.updateItem(pos, m_account, true));
            }

            if(m_account.isLoading()){
                m_account.setLoading(false);
                m_handler.post(() -> mAdapter.updateItem(pos, m_account, false));
            }
        }
    }

    /**
     * Receives the login result for doNASLogin; a request detail is present only for logins
     * started from a push notification.
     */
    private class LoginStatusListener extends PingIpHandler.PingIpStatusListener {
        private NasAccount mNasAccount;
        private LoginRequestDetail mLoginRequestDetail = null;

        public LoginStatusListener(NasAccount nasAccount) {
            mNasAccount = nasAccount;
        }

        public LoginStatusListener(NasAccount nasAccount, LoginRequestDetail lrd) {
            this(nasAccount);

            mLoginRequestDetail = lrd;
        }

        @Override
        protected void onPingFinished(int state, QCL_Session session, QBW_CommandResultController commandResultController) {
            if (!session.getSid().isEmpty()) {
                mNasAccount.update(session.getServer());
                mNasAccount.setLoginErrorCode(commandResultController.getErrorCode());
                mNasAccount.setMyQNAPcloudLinkVersion(session.getMyQNAPcloudLinkVersion());
                mNasAccount.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
                int pos = mAdapter.getItemPosition(mNasAccount);
                mAdapter.updateItem(pos, mNasAccount, true);

                if (mLoginRequestDetail == null) {
                    if (getParentFragment() != null)
                        QBU_Snackbar.showLong(getParentFragment().getView(), R.string.finish_account_snack_updated, R.id.dashboard_sliding_tabs);
                } else {
                    // A loading dialog is shown first, and showLoginRequestDialog replaces or
                    // dismisses it once the request is resolved.
                    if ((mNasAccount.getOperationType() == NasAccount.OperationType.AUTH) && !mNasAccount.getSessionId().isEmpty()) {
                        showLoadingDialog(mNasAccount);
                        showLoginRequestDialog(mNasAccount, mLoginRequestDetail, true);
                    }
                }
            }else {

                // Sign in to QID again for these ping results
                if(state == 60){
                    QidLoginHelper.signInQID(getActivity(), mNasAccount, "", 1);
                }else if (state == 61){
                    QidLoginHelper.signInQID(getActivity(), mNasAccount, mNasAccount.getQid(), 1);
                }
            }
            LoginHelper.checkErrorCode(mNasAccount, commandResultController);


            // A failed login stores the new error code and redraws the row only when the code
            // actually changed.
            if(session.getSid().isEmpty() && mNasAccount.getLoginErrorCode() != commandResultController.getErrorCode()) {
                mNasAccount.setLoginErrorCode(commandResultController.getErrorCode());
                int pos = mAdapter.getItemPosition(mNasAccount);
                mAdapter.updateItem(pos, mNasAccount, true);
            }
        }

        @Override
        protected void onCanceled(QtsHttpCancelController cancelController) {
            cancelController.setCancel();
        }
    }

    /**
     * A session already in the handled list dismisses whatever dialog is open and shows nothing
     * else.
     */
    private void showLoginRequestDialog(NasAccount nasAccount, LoginRequestDetail lrd, boolean isQidList) {

        if (nasAccount == null) {
            return;
        }
        if (CommonResource.finishedApproveRequestSessionIdList.contains(nasAccount.getSessionId())) {
            DebugLog.log("LoginRequestDialog of same sessionId was shown. Don't show it again");
            mNasAccountDialog.dismiss();
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // The shared controller is reset so an earlier cancel does not abort this request; only
        // auth type 8 needs a network call, to fetch the verification code.
        executor.execute(() -> {
            mCancelController.reset();

            // Api call in background thread
            if (nasAccount.getAuthType() == 8) {
                lrd.verifyCode = mApi.getVerificationCode(nasAccount, mCancelController);
                DebugLog.log("decryptVerifyCode received");
            }

            handler.post(() -> {
                // Type 8 shows the fetched code, or a failure message when it is empty; types 4
                // and 32 show the same approve dialog; any other type just closes the current
                // dialog. Each shown request is added to the handled list first, so polling cannot
                // reopen it.
                switch (nasAccount.getAuthType()) {
                    case 8:
                        if (lrd.verifyCode.isEmpty()) {
                            mNasAccountDialog.showMessageDialog(getActivity(), 0, R.string.failed_to_get_verification_code, R.string.ok, null);
                            break;
                        }
                        CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
                        mNasAccountDialog.showVerificationCodeDialog(getActivity(), nasAccount, lrd, null);
                        break;

                    case 4:
                        CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
                        mNasAccountDialog.showApproveDialog(getActivity(), nasAccount, lrd,
                                (view) -> {
                                    // Approving asks for the passcode when one is enabled and
                                    // accepts only on success; onError and onFailed do nothing, so
                                    // the approve dialog stays open. Without a passcode the login
                                    // is accepted directly.
                                    PasscodeController passcodeController = new PasscodeController(getActivity(), new PasscodeController.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            mNasAccountDialog.dismiss();
                                            tryAcceptApproveLogin(nasAccount, lrd.verifyCode);
                                        }

                                        @Override
                                        public void onError() {
                                        }

                                        @Override
                                        public void onFailed() {
                                        }
                                    });

                                    if (PasscodeController.isEnabled(getActivity())) {
                                        passcodeController.verifyIfEnabled(getActivity());
                                    } else {
                                        mNasAccountDialog.dismiss();
                                        tryAcceptApproveLogin(nasAccount, lrd.verifyCode);
                                    }
                                },
                                (view) -> onNasAccountDenied(nasAccount));
                        break;
                    case 32:
                        CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
                        mNasAccountDialog.showApproveDialog(getActivity(), nasAccount, lrd,
                                (view) -> {
                                    // Same approve flow as type 4, passcode gate included.
                                    PasscodeController passcodeController = new PasscodeController(getActivity(), new PasscodeController.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            mNasAccountDialog.dismiss();
                                            tryAcceptApproveLogin(nasAccount, lrd.verifyCode);
                                        }

                                        @Override
                                        public void onError() {
                                        }

                                        @Override
                                        public void onFailed() {
                                        }
                                    });

                                    if (PasscodeController.isEnabled(getActivity())) {
                                        passcodeController.verifyIfEnabled(getActivity());
                                    } else {
                                        mNasAccountDialog.dismiss();
                                        tryAcceptApproveLogin(nasAccount, lrd.verifyCode);
                                    }
                                },
                                (view) -> onNasAccountDenied(nasAccount));
                        break;
                    default:
                        mNasAccountDialog.dismiss();
                        break;
                }
            });
        });
    }

    /**
     * Shows a loading dialog, whose cancel aborts the request through mCancelController, then
     * sends the approval in the background.
     */
    private void tryAcceptApproveLogin(NasAccount nasAccount, String verifyCode) {
        showLoadingDialog(nasAccount);
        if(nasAccount == null)
            return;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            QAuthLoginResult result = mApi.acceptLogin(nasAccount, verifyCode, mCancelController);

            boolean isAccepted;
            // Counts as accepted only when authentication passed, permission was not denied and
            // the error code is 0; the account is then saved through the controller and its
            // session marked as handled.
            if (result.isAuthPass && !result.isPermissionDeny && result.errorCode == 0) {
                isAccepted = true;
                DebugLog.log("Login Accepted");
                NasAccountController controller = new NasAccountController(mContext);
                controller.updateServer(nasAccount.getUniqueID(), nasAccount);
                CommonResource.finishedApproveRequestSessionIdList.add(nasAccount.getSessionId());
            } else {
                isAccepted = false;
                DebugLog.log("Login denied. isAuthPass:"+result.isAuthPass + ", isDeny:"+result.isPermissionDeny +", error:"+result.errorCode);
            }

            handler.post(() -> {
                if (isAccepted) {
                    mNasAccountDialog.dismiss();
                    onNasAccountAccepted(nasAccount);
                    CloudMessagingService.cancelNotification(mContext, CloudMessagingService.generateNotificationId(nasAccount.getCuid(), nasAccount.getMAC0(), nasAccount.getLowerCaseUserName()));
                } else {
                    // Error -1 gets the connection-failed dialog; every other failure gets the
                    // generic no-matching-account message.
                    if(result.errorCode == -1){
                        // Connection failed
                        mNasAccountDialog.showConnectionFailedDialog(mContext, null);
                    }else{
                        mNasAccountDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null);
                    }
                }
            });
        });
    }

    /**
     * The dialog's cancel button cancels mCancelController, the controller that the accept and
     * verification-code calls use.
     */
    private void showLoadingDialog(NasAccount nasAccount) {
        String name = CommonResource.getDisplayConnect(mContext, nasAccount);

        String connectingPrompt = CommonResource.genConnectingString(mContext, name);
        mNasAccountDialog.showLoadingDialog(mContext, connectingPrompt, (dialog1, which) -> mCancelController.setCancel());
    }

    /**
     * true dismisses the snackbar and forgets it. false creates it once, only when a parent
     * fragment exists, and shows it if it is not already on screen.
     */
    private void showNotInternetSnackbar(boolean hideSnackbar) {
        if (hideSnackbar) {
            if (mNoInternetSnackbar != null) {
                mNoInternetSnackbar.dismiss();
                mNoInternetSnackbar = null;
            }
        } else if (mNoInternetSnackbar == null) {
            if (getParentFragment() == null) {
                return;
            }
            mNoInternetSnackbar = Snackbar.make(getParentFragment().requireView(), R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE);
            mNoInternetSnackbar.setAnchorView(R.id.dashboard_sliding_tabs);
        }

        if (mNoInternetSnackbar != null && !mNoInternetSnackbar.isShown()) {
            mNoInternetSnackbar.show();
        }
    }

    /**
     * Runs UDP discovery only when getConnectiveType returns 2 and at least one server is stored;
     * the search runs on its own thread and exceptions are only printed.
     */
    private void startUdpSearch(){

        int connectiveType = QCL_NetworkCheck.getConnectiveType();
        if(connectiveType != 2){
            return;
        }
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        if(serverController.getSeverListCount() <= 0){
            return;
        }
        UdpSearch udpSearch = new UdpSearch(mContext, mUdpSearchCallback);
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.execute(() -> {
            try{
                udpSearch.startSearch();
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Clears cloud access permission on every stored server before refreshCloudDevice runs; a
     * failure is only printed.
     */
    private void resetCloudDevicePermission(){
        try{
            QCL_ServerListDatabaseManager manager = new QCL_ServerListDatabaseManager(requireContext());
            manager.resetAllCloudAccessPermission();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Refreshes cloud devices in the background, then reconciles stored servers and listed
     * accounts, and redraws changed rows on the main thread.
     */
    private void refreshCloudDevice(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            long refreshTime = System.currentTimeMillis();
            VlinkController1_1 vlinkController = new VlinkController1_1(mContext);
            QidController qidController = new QidController(mContext);
            NasAccountController nasAccountController = new NasAccountController(mContext);
            QBW_QidHelper.refreshCloudDevice(null, qidController, vlinkController, getActivity(), null, false);
            DebugLog.log("refreshCloudDevice finished");

            ArrayList<QCL_Server> serverList = nasAccountController.getServerList();
            ArrayList<NasAccount> accountList = mAdapter.getAccountList();
            ArrayList<QCL_QidInfo> qidInfos = qidController.getQidInfoList();

            Map<String, QCL_Server> serverMap = new HashMap<>();
            Map<Integer, NasAccount> needUpdateAccount = new HashMap<>();
            Map<String, QCL_QidInfo> qidInfoMap = new HashMap<>();

            for(QCL_QidInfo qidInfo : qidInfos){
                qidInfoMap.put(qidInfo.getQid(), qidInfo);
            }

            // Stored servers whose QID is not among the known QID infos have their QID info reset
            // and are written back without changing their list order.
            for(QCL_Server server : serverList){
                serverMap.put(server.getUniqueID(), server);

                String qid = server.getQid();
                if(!qidInfoMap.containsKey(qid)){
                    DebugLog.log("NAS account " + server.getName() + " will be reset QIDInfo. Because QID " + qid +" is not found");
                    server.resetQIDInfo();
                    nasAccountController.updateServerNoChangeOrderToDB(server.getUniqueID(), server);
                }
            }

            // A listed account whose QID differs from its stored server takes that server's data,
            // QID and cloud-device type; for example, account QID "x" against server QID "y"
            // queues list index i for a redraw.
            for(int i = 0 ; i < accountList.size(); i++){
                NasAccount account = accountList.get(i);
                if(serverMap.containsKey(account.getUniqueID())){
                    try{
                        QCL_Server server = serverMap.get(account.getUniqueID());
                        String accountQid = account.getQid();
                        String serverQid = server.getQid();
                        if(!accountQid.equals(serverQid)){
                            account.update(server);
                            account.setQid(server.getQid());
                            account.setCloudDeviceBelongType(server.getCloudDeviceBelongType());
                            needUpdateAccount.put(i, account);
                        }
                    }catch (Exception e){
                        DebugLog.log(e);
                    }

                }
            }
            // Set only after the reconcile finishes, so an exception above leaves later init calls
            // free to retry.
            isCloudDeviceAlreadyRefresh = true;
            DebugLog.log("refreshCloudDevice spend " + (System.currentTimeMillis() - refreshTime) + "ms");
            // Rows are redrawn by the index recorded during the reconcile, not by a new position
            // lookup.
            handler.post(() -> {
                for(int i : needUpdateAccount.keySet()){
                    NasAccount account = needUpdateAccount.get(i);
                    mAdapter.updateItem(i, account, false);
                }
            });
        });

    }

}
