/*
 * Lists the user's bound NAS and cloud accounts and polls each one for pending login requests,
 * then shows approve, verification-code or error dialogs for what it finds. While the page is
 * resumed, checkLoginRequestLoop runs one scheduled round 7 seconds after the previous round ends.
 * Each round hands every account to a CheckNasLoginRequestRunnable or
 * CheckQCloudLoginRequestRunnable on a fixed pool and waits up to 180 seconds for them. Shared
 * concurrent maps hold each account's future, cancel controller and "needs a full check" flag, and
 * stopCheckLoginRequest cancels them all. Notifications, UDP discovery and the cloud-device
 * refresh also update adapter items, doing network work on background executors and posting UI
 * changes to the main looper.
 */
package com.zendavel.qnapauthenticator.boundaccount.ui;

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
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.BoundAccount;
import com.zendavel.qnapauthenticator.boundaccount.Data.LoginRequestDetail;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.boundaccount.utility.UdpSearch;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.DefineValue;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.common.LoginHelper;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.common.PingIpHandler;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperCallback;
import com.zendavel.qnapauthenticator.component.OnListEventListener;
import com.zendavel.qnapauthenticator.component.OnStartDragListener;
import com.zendavel.qnapauthenticator.main.BaseTabFragment;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudApi;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudAuthHelper;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEventResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudVerifyResult;
import com.zendavel.qnapauthenticator.qid.QidLoginHelper;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tab fragment that owns the account adapter, the single shared QAuthDialog and the polling
 * executor; init must run before the other entry points because they read mContext and mAdapter.
 */
public class BoundAccountPage extends BaseTabFragment {
	private Context mContext = null;
	private BoundAccountAdapter mAdapter;
	private ItemTouchHelper mItemTouchHelper;
	private SwipeRefreshLayout mSwipeRefresh = null;
	/**
	 * Shared cancel controller for user-driven work such as verify-code fetches and accept or deny
	 * calls. It is reset before each such operation, and the cancel button of a loading dialog
	 * from showLoadingDialog sets it, so only the operation running at that moment sees the
	 * cancel.
	 */
	private final QtsHttpCancelController mCancelController = new QtsHttpCancelController();
	/**
	 * The one dialog instance on this page; its isShowing state gates polling rounds, per-account
	 * checks and incoming notifications, so nothing new pops up over an open dialog.
	 */
	private final QAuthDialog mQAuthDialog = new QAuthDialog();
	private QCloudAuthHelper mQCloudAuthHelper;
	/**
	 * Handle of the repeating poll task. When it is non-null and not cancelled the loop counts as
	 * running, and checkLoginRequestLoop returns early; stopCheckLoginRequest cancels it and sets
	 * it back to null.
	 */
	private ScheduledFuture<?> mCheckRequestFuture = null;
	/**
	 * Static, so the value outlives this fragment instance; it is set only after a cloud-device
	 * refresh finishes, and init skips the refresh while it is true.
	 */
	private static boolean isCloudDeviceAlreadyRefresh;

	private QNAPAuthenticatorAPI mApi = null;
	/**
	 * Holds a notification intent that arrived before init had set mContext; init replays it
	 * through onNotificationReceived and then clears it.
	 */
	private Intent mUnhandledIntent = null;
	private Snackbar mNoInternetSnackbar = null;
	private RecyclerView mRecyclerView;
	private Group mNoAccountGroup, mNoSearchResultGroup;
	/**
	 * Guards onResume against a second pass without an onPause in between, which would register
	 * the same network callback twice.
	 */
	private boolean isResumed = false;

	/**
	 * True means the next check must call checkAccountAvailable even if the account's last error
	 * code is nonzero. Accounts not yet in the map count as true through getOrDefault, and
	 * replaceAll only re-flags keys already present.
	 */
	private final Map<BoundAccount, Boolean> mNeedCheckAccountMap = new ConcurrentHashMap<>();
	/**
	 * Cancel controller of each account's check in the current round, registered by the runnable
	 * itself, so a stop or restart can abort its HTTP calls.
	 */
	private final Map<BoundAccount, QtsHttpCancelController> mCancelCheckAccountMap = new ConcurrentHashMap<>();
	/**
	 * Future of each account's check in the current round. Runnables look up their own entry and
	 * quit when it is missing or cancelled, so clearing this map also tells running checks to
	 * stop.
	 */
	private final Map<BoundAccount, Future<?>> mCheckAccountFutureMap = new ConcurrentHashMap<>();
	/**
	 * Single-thread scheduler that runs the rounds; each restart of the loop shuts the old one
	 * down with interruption and creates a new one.
	 */
	private ScheduledExecutorService mCheckAccountExeService = null;

	/**
	 * Keeps the no-internet snackbar in step with the default network: onAvailable hides it and
	 * onLost shows it.
	 */
	private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(@NonNull Network network) {
			showNotInternetSnackbar(true);
		}

		@Override
		public void onLost(Network network) {
			showNotInternetSnackbar(false);
		}
	};

	/**
	 * Matches each server found by UDP search to the NAS accounts in the list by CUID or by MAC
	 * with colons removed, both compared case-insensitively. Example: a found MAC "00:11:22:AA"
	 * becomes "001122AA" and matches a stored "00:11:22:aa". Matched accounts take the UDP data
	 * and their row is redrawn.
	 */
	private final UdpSearch.OnUdpSearchCallback mUdpSearchCallback = serverList -> {
		if (serverList == null || serverList.isEmpty() || mAdapter == null || mAdapter.getItemCount() == 0) {
			return;
		}

		for (QCL_Server server : serverList) {
			for (BoundAccount boundAccount : mAdapter.getAccountList()) {
				if (boundAccount instanceof NasAccount) {
					NasAccount nasAccount = (NasAccount) boundAccount;
					String uidNew = server.getCuid();
					String macNew = server.getMAC0().replace(":", "");
					String uidCurrent = nasAccount.getCuid();
					String macCurrent = nasAccount.getMAC0().replace(":", "");
					// An empty CUID or MAC on the found server never matches, so a server that
					// lacks one value can still match on the other.
					if ((!TextUtils.isEmpty(uidNew) && uidCurrent.equalsIgnoreCase(uidNew)) ||
							(!TextUtils.isEmpty(macNew) && macCurrent.equalsIgnoreCase(macNew))) {
						nasAccount.updateFromUdp(server);
						int position = mAdapter.getItemPosition(nasAccount);
						mAdapter.updateItem(position, nasAccount, true);
					}
				}
			}
		}
	};

	/**
	 * Forwards a drag started from an item's handle to the ItemTouchHelper built in
	 * setupRecyclerView.
	 */
	private final OnStartDragListener mOnStartDragListener = new OnStartDragListener() {
		@Override
		public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
			mItemTouchHelper.startDrag(viewHolder);
		}
	};

	/**
	 * Adapter callbacks that switch between the list, the "no account" view and the "no search
	 * result" view, and forward item clicks.
	 */
	private final OnListEventListener<BoundAccount> mOnListEventListener = new OnListEventListener<BoundAccount>() {
		@Override
		public void onNoteListChanged(ArrayList<BoundAccount> accountList) {
			// An empty list ends any running action mode, since nothing is left to edit; in search
			// mode the empty state means no match, otherwise no accounts at all.
			if (accountList.isEmpty()) {
				mRecyclerView.setVisibility(View.GONE);
				if (mActionMode != null) {
					mActionMode.finish();
				}
				if (isInSearchMode()) {
					mNoSearchResultGroup.setVisibility(View.VISIBLE);
					mNoAccountGroup.setVisibility(View.GONE);
				} else {
					mNoSearchResultGroup.setVisibility(View.GONE);
					mNoAccountGroup.setVisibility(View.VISIBLE);
				}
			} else {
				mNoSearchResultGroup.setVisibility(View.GONE);
				mNoAccountGroup.setVisibility(View.GONE);
				mRecyclerView.setVisibility(View.VISIBLE);
			}
			// Rebuilding the menu lets doPrepareOptionsMenu hide or show items by the new item
			// count; in search mode the menu stays as doPrepareOptionsMenu left it.
			if (!isInSearchMode() && getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}

		@Override
		public void onItemClicked(View view, BoundAccount data) {
			// Clicks do nothing during action mode, without network, or for a null item.
			if (data == null || mActionMode != null || !QCL_NetworkCheck.networkIsAvailable(mContext)) {
				return;
			}
			if (data instanceof NasAccount) {
				NasAccount nasAccount = (NasAccount) data;
				// Only accounts with a nonzero login error code respond to a click.
				if (nasAccount.getLoginErrorCode() == 0) {
					return;
				}
				int errorCode = nasAccount.getLoginErrorCode();
				// Codes 97, 2, 58, 41 and 129 get a dialog whose reconnect button reruns
				// doNASLogin with no request detail; every other nonzero code gets an
				// expired-connection message with only a close button.
				switch (errorCode) {
					case 97:
					case 2:
					case 58:
					case 41:
					case 129:
						mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_account_is_not_available,
								R.string.reconnect, (dialog, which) -> doNASLogin(nasAccount, null),
								R.string.str_close, null);
						break;
					default:
						DebugLog.log("NasAccount is not available. Error code:" + errorCode);
						mQAuthDialog.showMessageDialog(mContext, R.string.failed_connection_expired_title,
								R.string.failed_connection_expired_detail_msg, R.string.str_close, null);
				}
			}
		}

		@Override
		public boolean isInSearchMode() {
			return BoundAccountPage.this.isInSearchMode();
		}

		@Override
		public void onItemSelectedCount(int count) {
		}
	};

	/**
	 * Sets mContext and the adapter before anything else, because replaying a stored intent and
	 * the cloud-device refresh both read them; without mContext set, onNotificationReceived would
	 * just store the intent again.
	 */
	@Override
	protected boolean init(ViewGroup rootView) {
		mContext = getContext();
		mApi = new QNAPAuthenticatorAPI(mContext);
		mQCloudAuthHelper = new QCloudAuthHelper();

		setupRecyclerView(rootView);

		mNoSearchResultGroup = rootView.findViewById(R.id.group_no_search_result);
		mSwipeRefresh = rootView.findViewById(R.id.layout_account_swipe_refresh);
		// A manual pull clears the handled-session list so requests seen before can be shown
		// again, flags every known account for a full check, and stops the loop before restarting
		// it, since checkLoginRequestLoop does nothing while a round is scheduled.
		mSwipeRefresh.setOnRefreshListener(() -> {
			CommonResource.finishedApproveRequestSessionIdList.clear();
			mNeedCheckAccountMap.replaceAll((k, v) -> true);
			mSwipeRefresh.setRefreshing(true);
			stopCheckLoginRequest();
			checkLoginRequestLoop();
		});
		if (mUnhandledIntent != null) {
			onNotificationReceived(mUnhandledIntent);
			mUnhandledIntent = null;
		}
		// Cloud access permissions are reset before the refresh so the refresh starts from a
		// cleared state; after the first completed refresh this step is skipped.
		if (!isCloudDeviceAlreadyRefresh) {
			resetCloudDevicePermission();
			refreshCloudDevice();
		}
		// Runs once per init; startUdpSearch itself decides whether the network and saved server
		// count allow a search.
		startUdpSearch();
		return true;
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.layout_account_page;
	}

	/**
	 * Pull-to-refresh is turned off while editing so a poll restart cannot run in the middle of a
	 * reorder or delete.
	 */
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
		if (isResumed) {
			return;
		}
		isResumed = true;
		if (getActivity() != null) {
			// Blocks screenshots and screen recording of the window unless the screen-capture
			// setting allows it.
			if (SystemConfig.SCREEN_CAPTURE) {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} else {
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		registerNetworkChange(true);
		// Reloads the list and flags all accounts already in the map for a full availability check
		// in the next round.
		mAdapter.loadAllAccounts(null);
		mNeedCheckAccountMap.replaceAll((k, v) -> true);
		// do not check requests while the passcode lock is still locked
		if (PasscodeController.isEnabled(mContext) && !PasscodeController.isUnlocked()) {
			return;
		}
		// Starts polling only once the passcode lock is open; otherwise the round starts later
		// from a passcode callback or a manual refresh.
		checkLoginRequestLoop();
	}

	/**
	 * Clearing isResumed lets the next onResume register the network callback and start polling
	 * again; stopping here leaves no round running while the page is hidden.
	 */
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

	/**
	 * In search mode only the search item is shown; outside it the migrate item is always hidden
	 * and the rest appear only when the list has at least one account.
	 */
	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
		super.doPrepareOptionsMenu(menu);
		boolean hasItem = mAdapter != null && mAdapter.getItemCount() > 0;
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			if (isInSearchMode()) {
				menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_search);
				continue;
			}
			if (menu.getItem(i).getItemId() == R.id.action_migrate) {
				menu.getItem(i).setVisible(false);
				continue;
			}
			menu.getItem(i).setVisible(hasItem);
		}
	}

	/**
	 * The stop runs in one post and the restart in a post one second later, so no round is
	 * scheduled in between. The refreshing spinner stays on across the gap, and the end-of-round
	 * check reads it to decide whether to say no request was found.
	 */
	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_check_login_request) {
			if (mSwipeRefresh != null) {
				CommonResource.finishedApproveRequestSessionIdList.clear();
				mSwipeRefresh.post(() -> {
					mSwipeRefresh.setRefreshing(true);
					stopCheckLoginRequest();
				});
				mSwipeRefresh.postDelayed(() -> {
					mNeedCheckAccountMap.replaceAll((k, v) -> true);
					checkLoginRequestLoop();
				}, 1000);
			}
			return true;
		} else {
			return super.doOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSearchTextChanged(String keyword) {
		if (mAdapter != null) {
			mAdapter.onSearchTextChanged(keyword);
		}
	}

	@Override
	protected String getSearchKeyword() {
		return mAdapter == null ? null : mAdapter.getSearchKeyword();
	}


	/**
	 * If an account with the same CUID, MAC and username is already listed, its error code is
	 * cleared and it takes the new password or qtoken, but only when those are non-empty, so an
	 * empty value keeps the stored one. The list is saved and redrawn in either case.
	 */
	public void onNasAccountAdded(@NonNull NasAccount account) {
		if (mAdapter != null) {
			NasAccount deviceAccount = mAdapter.getMatchingNasAccount(account.getCuid(), account.getMAC0(), account.getUsername());
			if (deviceAccount != null) {
				deviceAccount.setLoginErrorCode(0);
				if (!account.getPassword().isEmpty()) {
					deviceAccount.setPassword(account.getPassword());
				}
				if (!account.getQtoken().isEmpty()) {
					deviceAccount.setQtoken(account.getQtoken());
				}
			}
			mAdapter.saveAndRefresh();
		}
	}

	/**
	 * Auth types 2 and 16 report "verified", any other type "approved". The row is redrawn only if
	 * the account is still in the list, which getItemPosition signals by returning something other
	 * than -1.
	 */
	public void onNasAccountAccepted(NasAccount account) {

		int strResId;
		int authType = account.getAuthType();
		if (authType == 2 || authType == 16) {
			strResId = R.string.request_verified;
		} else {
			strResId = R.string.request_approved;
		}
		if (getParentFragment() != null) {
			QBU_Snackbar.showLong(getParentFragment().getView(), strResId, R.id.dashboard_sliding_tabs);
		}
		if (mAdapter != null) {
			int position = mAdapter.getItemPosition(account);
			if (position != -1) {
				mAdapter.updateItem(position, account, false);
			}
		}
	}

	/**
	 * Sends the deny on a new single-thread executor, using cancelBinding for binding requests and
	 * cancelLogin otherwise, then handles the result on the main thread.
	 */
	public void onNasAccountDenied(NasAccount account) {
		// deny nas login
		ExecutorService accessExeService = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		accessExeService.execute(() -> {
			int responseValue;
			if (account.getOperationType() == NasAccount.OperationType.BINDING) {
				responseValue = mApi.cancelBinding(account, mCancelController);
			} else {
				responseValue = mApi.cancelLogin(account, mCancelController);
			}
			handler.post(() -> {
				// Auth type 8 requests get no feedback here, and a null context means the page was
				// never set up.
				if (mContext == null || account.getAuthType() == 8) {
					return;
				}
				// Responses 0 and 4 both clear the request's notification and record its session
				// ID so polling will not show it again; 0 shows the denied snackbar, 4 a
				// no-matching-account toast. -1 shows the connection-failed dialog, and any other
				// value a no-matching-account message.
				if (responseValue == 0) {
					int notificationId = CloudMessagingService.generateNotificationId(account.getCuid(), account.getMAC0(), account.getLowerCaseUserName());
					CloudMessagingService.cancelNotification(mContext, notificationId);
					CommonResource.finishedApproveRequestSessionIdList.add(account.getSessionId());
					if (getParentFragment() != null) {
						QBU_Snackbar.showLong(getParentFragment().getView(), R.string.failed_denied_title, R.id.dashboard_sliding_tabs);
					}
				} else if (responseValue == 4) {
					int notificationId = CloudMessagingService.generateNotificationId(account.getCuid(), account.getMAC0(), account.getLowerCaseUserName());
					CloudMessagingService.cancelNotification(mContext, notificationId);
					CommonResource.finishedApproveRequestSessionIdList.add(account.getSessionId());
					QBU_Toast.show(mContext, mContext.getString(R.string.failed_login_no_match_account_msg), 1);
				} else {
					if (responseValue == -1) {
						DebugLog.log("Login failed from notification. Connection failed");
						mQAuthDialog.showConnectionFailedDialog(mContext, null);
					} else {
						DebugLog.log("Login Accepted from notification. Invalid login request.");
						mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null);
					}
				}
			});
		});
	}

	/**
	 * Persists the adapter's current list and redraws it.
	 */
	public void onQCloudAccountAdded(QCloudEvent event) {
		if (mAdapter != null) {
			mAdapter.saveAndRefresh();
		}
	}

	/**
	 * Verification events report "verified"; approval and any other verify type report "approved".
	 */
	public void onQCloudAccountAccepted(QCloudEvent result) {
		int strResId;
		if (result.getVerifyType() == QCloudEvent.VerifyType.Verification) {
			strResId = R.string.request_verified;
		} else {
			strResId = R.string.request_approved;
		}
		if (getParentFragment() != null) {
			QBU_Snackbar.showLong(getParentFragment().getView(), strResId, R.id.dashboard_sliding_tabs);
		}
	}

	/**
	 * Blocks a new worker thread on the suspending reject call through JavaCoroutineAgent, then
	 * handles the result on the main thread. A null result or an unknown code shows a
	 * no-matching-account message. Code 0 and the invalid-token code both clear the notification
	 * and record the request UUID, differing only in snackbar versus toast.
	 */
	public void onQCloudAccountDenied(QCloudEvent event) {
		ExecutorService accessExeService = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		accessExeService.execute(() -> {
			QCloudResult result = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> mQCloudAuthHelper.approvalAuth(event, QCloudApi.Companion.getVALUE_VERIFY_REJECT(), continuation));
			handler.post(() -> {
				if (result == null) {
					DebugLog.log("denyResult is null");
					mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null);
					return;
				}
				DebugLog.log("deny result:" + result);
				if (result.getCode() == 0) {
					int notifyId = CloudMessagingService.generateNotificationId(event.getUid(), event.getQid());
					CloudMessagingService.cancelNotification(mContext, notifyId);
					CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
					if (getParentFragment() != null) {
						QBU_Snackbar.showLong(getParentFragment().getView(), R.string.failed_denied_title, R.id.dashboard_sliding_tabs);
					}
				} else if (QCloudResult.CODE_INVALID_TOKEN == result.getCode()) {
					int notifyId = CloudMessagingService.generateNotificationId(event.getUid(), event.getQid());
					CloudMessagingService.cancelNotification(mContext, notifyId);
					CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
					QBU_Toast.show(mContext, mContext.getString(R.string.failed_login_no_match_account_msg), 1);
				} else {
					DebugLog.log("Login Accepted from notification. Invalid login request.");
					mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null);
				}
			});
		});
	}

	/**
	 * Decrypts the intent's "data" extra and picks a branch by its content: text containing
	 * "SESSION" is a NAS push, text containing a quoted "qid" is a cloud event, anything else is
	 * ignored. Notifications arriving while a dialog is open are dropped.
	 */
	public void onNotificationReceived(Intent intent) {
		if (mContext == null) {
			mUnhandledIntent = intent;
			return;
		}
		if (mQAuthDialog.isShowing()) {
			return;
		}
		QAuthHelper qAuthHelper = new QAuthHelper();
		String encryptData = intent.getStringExtra("data");
		String decryptString = qAuthHelper.decryptAesEncryptionString(encryptData, mContext);
		if (decryptString.contains("SESSION")) {
			QAuthPushNotification notification = qAuthHelper.parsePushNotification(decryptString);
			NasAccount nasAccount = null;
			// The adapter's own instance is preferred so updates land on the displayed row; the
			// stored accounts are searched only when the adapter has no match.
			if (mAdapter != null) {
				nasAccount = mAdapter.getMatchingNasAccount(notification.cuid, notification.mac0, notification.userName);
			}
			if (nasAccount == null) {
				nasAccount = new NasAccountController(mContext).getMatchingNasAccount(notification.cuid, notification.mac0, notification.userName);
			}
			if (nasAccount == null) {
				DebugLog.log("No matching NasAccount is found after notification is clicked.");
				return;
			}
			nasAccount.update(notification);
			// Only AUTH requests trigger a login here; other operation types just update the
			// account's fields.
			if (nasAccount.getOperationType() == NasAccount.OperationType.AUTH) {
				doNASLogin(nasAccount, new LoginRequestDetail(notification));
			}
		} else if (decryptString.contains("\"qid\"")) {
			// Parsing the event, the account lookup and any verify-code fetch run on a new worker
			// thread; each UI step is posted back to the main looper.
			Handler handler = new Handler(Looper.getMainLooper());
			Executors.newSingleThreadExecutor().execute(() -> {
				QCloudEvent qCloudEvent = QCloudApi.Companion.parseQrCodeResult(decryptString);
				QAuthRoomDb roomDb = QAuthRoomDb.Companion.invoke(mContext);
				QCloudAccount qCloudAccount = roomDb.qCloudAccounts().getAccount(qCloudEvent.getUid());
				if (qCloudAccount == null) {
					DebugLog.log("No matching QCloudAccount is found after notification is clicked.");
					return;
				}
				// Binding events are not handled on this page, so no dialog is shown for them.
				if (qCloudEvent.isBinding()) {
					return;
				}
				handler.post(() -> showLoadingDialog(qCloudEvent));
				// The shared controller is reset before the fetch so a cancel pressed on the
				// loading dialog during the fetch discards the result; an empty code ends with a
				// no-matching-account message instead of a request dialog.
				if (QCloudEvent.VerifyType.Verification == qCloudEvent.getVerifyType()) {
					mCancelController.reset();
					String verifyCode = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> mQCloudAuthHelper.getVerifyCode(qCloudEvent, continuation));
					if (mCancelController.isCancelled()) {
						mQAuthDialog.dismiss();
						return;
					}
					if (TextUtils.isEmpty(verifyCode)) {
						handler.post(() -> mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null));
						return;
					}
					qCloudEvent.setVerifyCode(verifyCode);
				}
				handler.post(() -> showLoginRequestDialog(qCloudAccount, qCloudEvent));
			});
		}
	}

	/**
	 * After a QID sign-in the NAS login is retried with no request detail, which ends with an
	 * "updated" snackbar on success.
	 */
	public void onQidLoginSuccess(NasAccount nasAccount) {
		if (nasAccount == null) {
			return;
		}
		doNASLogin(nasAccount, null);
	}

	/**
	 * Grants cloud access to this one account, then logs in through PingIpHandler using a private
	 * cancel controller tied to the loading dialog's cancel button. With a request detail,
	 * LoginStatusListener opens the request dialog after the login instead of the update snackbar.
	 */
	private void doNASLogin(NasAccount account, LoginRequestDetail loginRequestDetail) {
		resetCloudDevicePermission(account);
		QtsHttpCancelController cancelController = new QtsHttpCancelController();
		mCancelController.reset();
		String message = CommonResource.genConnectingString(mContext, null);
		mQAuthDialog.showLoadingDialog(mContext, message, (dialog, which) -> cancelController.setCancel());
		PingIpHandler pingIpHandler = new PingIpHandler.Builder(mContext, mQAuthDialog)
				.setQBW_AuthenticationAPI(mApi)
				.setLaunchBehavior(1)
				.setCancelController(cancelController)
				.setSupportRedirect(true)
				.create();
		if (loginRequestDetail == null) {
			pingIpHandler.NASLoginWithUDP(new LoginStatusListener(account), account, new QCL_IPInfoItem());
		} else {
			pingIpHandler.NASLoginWithUDP(new LoginStatusListener(account, loginRequestDetail), account, new QCL_IPInfoItem());
		}
	}

	/**
	 * Receives the outcome of doNASLogin and applies it to the account and its row.
	 */
	private class LoginStatusListener extends PingIpHandler.PingIpStatusListener {
		private final NasAccount mNasAccount;
		private LoginRequestDetail mLoginRequestDetail = null;

		public LoginStatusListener(NasAccount nasAccount) {
			super();
			mNasAccount = nasAccount;
		}

		public LoginStatusListener(NasAccount nasAccount, LoginRequestDetail loginRequestDetail) {
			this(nasAccount);
			mLoginRequestDetail = loginRequestDetail;
		}

		@Override
		protected void onPingFinished(int operation, QCL_Session session, QBW_CommandResultController result) {
			// A non-empty session ID counts as success; the account then takes the session's
			// server data, error code and cloud-link details, and its row is redrawn.
			boolean hasLoginSuccess = !session.getSid().isEmpty();
			if (hasLoginSuccess) {
				mNasAccount.update(session.getServer());
				mNasAccount.setLoginErrorCode(result.getErrorCode());
				mNasAccount.setMyQNAPcloudLinkVersion(session.getMyQNAPcloudLinkVersion());
				mNasAccount.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
				int position = mAdapter.getItemPosition(mNasAccount);
				mAdapter.updateItem(position, mNasAccount, true);
				// Without a request detail the login was a reconnect and ends with a snackbar;
				// with one, an AUTH account that has a session ID goes on to the request dialog.
				if (mLoginRequestDetail == null) {
					if (getParentFragment() != null) {
						QBU_Snackbar.showLong(getParentFragment().getView(), R.string.finish_account_snack_updated, R.id.dashboard_sliding_tabs);
					}
				} else {
					if (mNasAccount.getOperationType() == NasAccount.OperationType.AUTH && !mNasAccount.getSessionId().isEmpty()) {
						showLoadingDialog(mNasAccount);
						showLoginRequestDialog(mNasAccount, mLoginRequestDetail, true);
					}
				}
			} else if (operation == 60) {
				QidLoginHelper.signInQID(getActivity(), mNasAccount, "", 1);
			} else if (operation == 61) {
				QidLoginHelper.signInQID(getActivity(), mNasAccount, mNasAccount.getQid(), 1);
			}
			// On failure the row is redrawn only when the error code actually changed, which
			// avoids needless list updates.
			LoginHelper.checkErrorCode(mNasAccount, result);
			if (!hasLoginSuccess && mNasAccount.getLoginErrorCode() != result.getErrorCode()) {
				mNasAccount.setLoginErrorCode(result.getErrorCode());
				int position = mAdapter.getItemPosition(mNasAccount);
				mAdapter.updateItem(position, mNasAccount, true);
			}
		}

		@Override
		protected void onCanceled(QtsHttpCancelController cancelController) {
			cancelController.setCancel();
		}
	}

	/**
	 * Needs an attached activity: its application context drives the layout manager and the
	 * activity itself is given to the adapter. The touch helper uses a callback built from the
	 * adapter and this fragment and is attached before the adapter is set.
	 */
	private void setupRecyclerView(ViewGroup rootView) {
		Activity activity = getActivity();
		Context context = activity.getApplicationContext();
		mRecyclerView = rootView.findViewById(R.id.note_recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

		mNoAccountGroup = rootView.findViewById(R.id.group_no_account);
		AppCompatButton addBtn = rootView.findViewById(R.id.btn_no_account_add);
		addBtn.setOnClickListener(mOnAddAccountBtnClick);

		mAdapter = new BoundAccountAdapter(activity, mOnStartDragListener, mOnListEventListener);
		ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(mAdapter, this);
		mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(mRecyclerView);
		mRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * Registers or removes mNetworkCallback on the default network; onResume and onPause pair the
	 * two calls.
	 */
	private void registerNetworkChange(boolean action) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (action) {
			connectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
		} else {
			connectivityManager.unregisterNetworkCallback(mNetworkCallback);
		}
	}

	/**
	 * Does nothing while a round is already scheduled. Otherwise it copies and clears the
	 * per-account futures and controllers of any earlier round before cancelling them, shuts the
	 * old scheduler down with interruption, and schedules a new round every 7 seconds after the
	 * last one ends. A round may take up to 180 seconds of waiting plus that delay.
	 */
	private void checkLoginRequestLoop() {
		if (mCheckRequestFuture != null && !mCheckRequestFuture.isCancelled()) {
			return;
		}
		Map<BoundAccount, Future<?>> futureMap = new HashMap<>();
		futureMap.putAll(mCheckAccountFutureMap);
		mCheckAccountFutureMap.clear();
		for (Map.Entry<BoundAccount, Future<?>> entry : futureMap.entrySet()) {
			entry.getValue().cancel(false);
		}
		futureMap.clear();
		Map<BoundAccount, QtsHttpCancelController> cancelControllerMap = new HashMap<>();
		cancelControllerMap.putAll(mCancelCheckAccountMap);
		mCancelCheckAccountMap.clear();
		for (Map.Entry<BoundAccount, QtsHttpCancelController> entry : cancelControllerMap.entrySet()) {
			entry.getValue().setCancel();
		}
		cancelControllerMap.clear();
		if (mCheckAccountExeService != null) {
			mCheckAccountExeService.shutdownNow();
		}
		Handler handler = new Handler(Looper.getMainLooper());
		mCheckAccountExeService = Executors.newSingleThreadScheduledExecutor();
		mCheckRequestFuture = mCheckAccountExeService.scheduleWithFixedDelay(() -> {
			// An open dialog skips the whole round; the next round, 7 seconds later, tries again.
			if (mQAuthDialog.isShowing()) {
				//finish sub task and return.
				handler.post(() -> mSwipeRefresh.setRefreshing(false));
				return;
			}
			// The snackbar is refreshed on every round, so losing the network between callbacks
			// still shows it.
			boolean hasNetwork = QCL_NetworkCheck.networkIsAvailable(mContext);
			showNotInternetSnackbar(hasNetwork);
			if (!hasNetwork) {
				handler.post(() -> mSwipeRefresh.setRefreshing(false));
				return;
			}
			try {
				if (mAdapter.getAccountList().isEmpty()) {
					handler.post(() -> mSwipeRefresh.setRefreshing(false));
					return;
				}
				DebugLog.log("checkLoginRequest - Total account count:" + mAdapter.getItemCount());
				// One thread per allowed account, so accounts up to that limit are checked in
				// parallel rather than one after another.
				ExecutorService subExeService = Executors.newFixedThreadPool(DefineValue.MAX_BOUND_ACCOUNT_NUM);
				for (int i = 0; i < mAdapter.getItemCount(); i++) {
					BoundAccount boundAccount = mAdapter.getAccountList().get(i);
					Future<?> future;
					if (boundAccount instanceof NasAccount) {
						NasAccount nasAccount = (NasAccount) boundAccount;
						// Every NAS check is a login-request check, so the operation type is
						// forced to AUTH before the runnable reads it.
						nasAccount.setOperationType(NasAccount.OperationType.AUTH);
						future = subExeService.submit(new CheckNasLoginRequestRunnable(nasAccount, handler));
						mCheckAccountFutureMap.put(nasAccount, future);
					} else if (boundAccount instanceof QCloudAccount) {
						QCloudAccount qCloudAccount = (QCloudAccount) boundAccount;
						// The future is stored before the task runs, because the task looks it up first.
						FutureTask<?> task = new FutureTask<>(new CheckQCloudLoginRequestRunnable(qCloudAccount, handler), null);
						mCheckAccountFutureMap.put(qCloudAccount, task);
						subExeService.execute(task);
					}
				}
				// Waits for this round's checks to finish; after 180 seconds the round ends anyway
				// and any late checks keep running in the pool.
				subExeService.shutdown();
				if (!subExeService.awaitTermination(180, TimeUnit.SECONDS)) {
					DebugLog.log("checkLoginRequest - Some thread may not finish checking login request");
				}
			} catch (InterruptedException e) {
				// A stopped round ends here, leaving the refreshing state to the round that follows.
				return;
			} catch (Exception e) {
				DebugLog.log(e);
			}
			// Runnables that open a dialog clear the refreshing state first, in posts queued before
			// this one. If it is still on when this runs, a manual refresh found nothing, so the
			// "no login request found" message is shown.
			handler.post(() -> {
				if (getActivity() == null || !mSwipeRefresh.isRefreshing()) {
					return;
				}
				mQAuthDialog.showMessageDialog(getActivity(),
						R.string.no_login_request_found, 0, 0, null);
			});
			handler.post(() -> mSwipeRefresh.setRefreshing(false));
		}, 0, 7, TimeUnit.SECONDS);
	}

	/**
	 * Checks one NAS account in two stages: an availability check that refreshes its error code,
	 * then a push-notification fetch whose matching request opens the approval dialog.
	 */
	private class CheckNasLoginRequestRunnable implements Runnable {
		private final NasAccount m_account;
		private final Handler m_handler;

		public CheckNasLoginRequestRunnable(NasAccount account, Handler handler) {
			m_account = account;
			m_handler = handler;
		}

		@Override
		public void run() {
			DebugLog.log("checkLoginRequest - account " + mAdapter.getItemPosition(m_account) + " start to check login request.");
			long checkLoginStart = System.currentTimeMillis();
			// Registers a fresh controller so a stop or restart can abort this check's network
			// calls.
			QtsHttpCancelController cancelController = new QtsHttpCancelController();
			mCancelCheckAccountMap.put(m_account, cancelController);
			String originalModel = m_account.getDisplayModelName();
			int latestErrorCode = m_account.getLoginErrorCode();
			// A full check runs when the account is flagged or its last code is 0. Example: last
			// code 53 with the flag false skips the network, leaves checkAvailable false, redraws
			// with 53 and returns before any push fetch.
			boolean checkAvailable = latestErrorCode == 0;
			boolean needCheckAccount = Boolean.TRUE.equals(mNeedCheckAccountMap.getOrDefault(m_account, true));
			if (needCheckAccount || checkAvailable) {
				checkAvailable = mApi.checkAccountAvailable(m_account, cancelController);
				latestErrorCode = cancelController.getCommandResultController().getErrorCode();
				Object errorCodeTmp = cancelController.getCommandResultController().getExtraInfo("key_unexpected_error_code");
				// The extra error code is read only when it is an Integer; anything else becomes
				// -1.
				int errorCode = errorCodeTmp instanceof Integer ? (int) errorCodeTmp : -1;
				DebugLog.log("checkLoginRequest - first checkAccount error code:" + latestErrorCode + ", error code tmp:" + errorCode);
				// Error 2 with an extra code of 70 or 96 gets one more availability check on a
				// reset controller; the second result replaces the first.
				if (latestErrorCode == 2 && (errorCode == 70 || errorCode == 96)) {
					// retry the availability check once
					cancelController.reset();

					checkAvailable = mApi.checkAccountAvailable(m_account, cancelController);
					latestErrorCode = cancelController.getCommandResultController().getErrorCode();
					errorCodeTmp = cancelController.getCommandResultController().getExtraInfo("key_unexpected_error_code");
					errorCode = errorCodeTmp instanceof Integer ? (int) errorCodeTmp : -1;
					DebugLog.log("checkLoginRequest - second checkAccount error code:" + latestErrorCode + ", error code tmp:" + errorCode);
				}
				// A check ended with code 94, which the logs treat as cancelled, keeps the flag so
				// the next round runs the full check again.
				if (latestErrorCode != 94) {
					mNeedCheckAccountMap.put(m_account, false);
				}
				DebugLog.log("checkLoginRequest - checkAccountAvailable spend " + (System.currentTimeMillis() - checkLoginStart) + "ms");
				if (checkAvailable) {
					updateNasAccountUI(latestErrorCode, originalModel);
				}
			}
			if (latestErrorCode == 94) {
				DebugLog.log("checkLoginRequest - cancelled");
				return;
			}
			long getPushStart = System.currentTimeMillis();
			QAuthPushNotification pushNotification;
			if (checkAvailable) {
				// The future lookup detects a stop or restart since the round began, and the
				// dialog check avoids fetching while another dialog is up.
				Future<?> future = mCheckAccountFutureMap.get(m_account);
				if (future == null || future.isCancelled() || mQAuthDialog.isShowing()) {
					DebugLog.log("checkLoginRequest - isShowing or cancelled");
					//finish sub task and return.
					m_handler.post(() -> mSwipeRefresh.setRefreshing(false));
					return;
				}
				pushNotification = mApi.getPushNotification(m_account, cancelController);
				// Code 94 on the controller after the fetch means the check was cancelled, so the
				// result is dropped.
				if (cancelController.getCommandResultController().getErrorCode() == 94) {
					DebugLog.log("checkLoginRequest - first get Push Notification is cancelled");
					return;
				}
				DebugLog.log("checkLoginRequest - first get Push Notification error code:" + pushNotification.errorCode);
				// A push error forces a session refresh before one more fetch. For error 15 the
				// last connected IP is taken out of the local IP map during the refresh so another
				// address is tried.
				if (pushNotification.hasPnError()) {
					if (pushNotification.errorCode == 15) {
						String localIP = cancelController.getCommandResultController().getLastConnectionIP();
						// The copy is taken before the removal, so setLocalIP restores the full
						// map once the refresh is done.
						HashMap<String, Integer> localIPList = new HashMap<>(m_account.getLocalIP());
						if (!TextUtils.isEmpty(localIP)) {
							m_account.getLocalIP().remove(localIP);
						}
						checkAvailable = mApi.forceRefreshSession(m_account, cancelController);
						m_account.setLocalIP(localIPList);
					} else {
						checkAvailable = mApi.forceRefreshSession(m_account, cancelController);
					}
					if (cancelController.getCommandResultController().getErrorCode() == 94) {
						DebugLog.log("checkLoginRequest - cancelled");
						return;
					}
					if (checkAvailable) {
						DebugLog.log("checkLoginRequest - secondary forceRefreshSession error code:" + cancelController.getCommandResultController().getErrorCode());
						pushNotification = mApi.getPushNotification(m_account, cancelController);
						DebugLog.log("checkLoginRequest - secondary get Push Notification error code:" + pushNotification.errorCode);
						// Error 15 again after a good refresh is logged as the device being
						// removed: the stored password is cleared and the account gets error 53.
						// Any other push error ends the check without touching the UI.
						if (pushNotification.errorCode == 15) {
							DebugLog.log("checkLoginRequest - login success, but device was removed");
							checkAvailable = false;
							m_account.setPassword("");
							latestErrorCode = 53;
						} else if (pushNotification.hasPnError()) {
							DebugLog.log("checkLoginRequest - Login success, but getPushNotification failed.");
							return;
						}
					} else {
						// A failed refresh puts the refresh's error code on the account.
						latestErrorCode = cancelController.getCommandResultController().getErrorCode();
						DebugLog.log("checkLoginRequest - forceRefreshSession error:" + latestErrorCode);
					}
					if (cancelController.getCommandResultController().getErrorCode() == 94) {
						return;
					}
				}
			} else {
				DebugLog.log("checkLoginRequest - Check " + mAdapter.getItemPosition(m_account) + " account failed, error code:" + latestErrorCode);
				pushNotification = new QAuthPushNotification();
			}
			// Runs for every path that reaches here, so a failed check still shows its latest
			// error code before returning.
			updateNasAccountUI(latestErrorCode, originalModel);
			if (!checkAvailable) {
				DebugLog.log("checkLoginRequest - getPushNotification(failed) spend " + (System.currentTimeMillis() - getPushStart) + "ms");
				return;
			}

			// A request counts only when the push names this account's CUID and username, compared
			// case-insensitively, and is an "auth" operation; anything else means no pending
			// request.
			if (!pushNotification.cuid.equals(m_account.getCuid()) ||
					!pushNotification.userName.equalsIgnoreCase(m_account.getLowerCaseUserName()) ||
					!pushNotification.op.equals("auth")) {
				DebugLog.log("checkLoginRequest - non-matching account");
				DebugLog.log("checkLoginRequest - getPushNotification(no PN) spend " + (System.currentTimeMillis() - getPushStart) + "ms");
				return;
			}

			Future<?> future = mCheckAccountFutureMap.get(m_account);
			if (future == null || future.isCancelled() || mQAuthDialog.isShowing()) {
				DebugLog.log("checkLoginRequest - isShowing or cancelled");
				//finish sub task and return.
				m_handler.post(() -> mSwipeRefresh.setRefreshing(false));
				return;
			}

			// A session already handled from a dialog, notification or earlier round is skipped,
			// so one request never opens two dialogs.
			if (CommonResource.finishedApproveRequestSessionIdList.contains(pushNotification.sessionId)) {
				DebugLog.log("checkLoginRequest - finished request: type " + pushNotification.authType
						+ " at " + CommonResource.getReceivedTimeString(getResources(), pushNotification.receivedTime));
				return;
			}
			// The detail is built from the push before the account takes its fields. The dialog
			// post is queued before the spinner post, so the round's no-request message is not
			// shown.
			LoginRequestDetail loginRequestDetail = new LoginRequestDetail(pushNotification);
			m_account.update(pushNotification);
			m_handler.post(() -> showLoginRequestDialog(m_account, loginRequestDetail, false));
			m_handler.post(() -> mSwipeRefresh.setRefreshing(false));

			DebugLog.log("checkLoginRequest - getPushNotification(has PN) spend " + (System.currentTimeMillis() - getPushStart) + "ms");
		}

		/**
		 * Reads the row position on the worker thread and posts redraws to the main thread. A
		 * changed error code or model name redraws with the flag true; clearing the loading state
		 * redraws with false.
		 */
		private void updateNasAccountUI(int errorCode, String originalModel) {
			int position = mAdapter.getItemPosition(m_account);
			if (m_account.getLoginErrorCode() != errorCode || !m_account.getDisplayModelName().equals(originalModel)) {
				DebugLog.log("checkLoginRequest - account status is changed from  " + m_account.getLoginErrorCode() + " to " + errorCode);
				m_account.setLoginErrorCode(errorCode);
				m_handler.post(() -> mAdapter.updateItem(position, m_account, true));
			}
			if (m_account.isAccountLoading()) {
				m_account.setLoading(false);
				m_handler.post(() -> mAdapter.updateItem(position, m_account, false));
			}
		}
	}

	/**
	 * The poll future is cancelled with interruption, which ends a round waiting in
	 * awaitTermination. Per-account futures are cancelled without interruption; those checks stop
	 * at their next map lookup, or when their controllers abort HTTP.
	 */
	private void stopCheckLoginRequest() {
		if (mCheckRequestFuture != null) {
			mCheckRequestFuture.cancel(true);
			mCheckRequestFuture = null;
		}
		Map<BoundAccount, Future<?>> futureMap = new HashMap<>();
		futureMap.putAll(mCheckAccountFutureMap);
		mCheckAccountFutureMap.clear();
		for (Map.Entry<BoundAccount, Future<?>> entry : futureMap.entrySet()) {
			entry.getValue().cancel(false);
		}
		futureMap.clear();
		Map<BoundAccount, QtsHttpCancelController> cancelControllerMap = new HashMap<>();
		cancelControllerMap.putAll(mCancelCheckAccountMap);
		mCancelCheckAccountMap.clear();
		for (Map.Entry<BoundAccount, QtsHttpCancelController> entry : cancelControllerMap.entrySet()) {
			entry.getValue().setCancel();
		}
		cancelControllerMap.clear();
	}

	/**
	 * Auth type 8 first fetches the verification code on a new worker thread. Types 4 and 32 open
	 * the approve dialog, type 8 the code dialog, and any other type just closes the loading
	 * dialog. The session is recorded when a dialog opens so polling will not show it again.
	 */
	private void showLoginRequestDialog(NasAccount account, LoginRequestDetail loginRequestDetail, boolean isFromAdd) {
		if (account == null) {
			return;
		}
		if (CommonResource.finishedApproveRequestSessionIdList.contains(account.getSessionId())) {
			// use sessionIdList to avoid showing the dialog of the same session twice.
			DebugLog.log("LoginRequestDialog of same sessionId was shown. Don't show it again");
			mQAuthDialog.dismiss();
			return;
		}

		ExecutorService uiExeService = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		uiExeService.execute(() -> {
			mCancelController.reset();
			if (account.getAuthType() == 8) {
				String verifyCode = mApi.getVerificationCode(account, mCancelController);
				loginRequestDetail.verifyCode = verifyCode;
				DebugLog.log("decryptVerifyCode received:" + !TextUtils.isEmpty(verifyCode));
			}
			handler.post(() -> {
				switch (account.getAuthType()) {
					case 4:
					case 32:
						if (getActivity() == null) {
							return;
						}
						CommonResource.finishedApproveRequestSessionIdList.add(account.getSessionId());
						// With a passcode set, approval waits for PasscodeController and every
						// callback restarts polling; without one the request is accepted at once.
						// The restart does nothing if a round is still scheduled.
						mQAuthDialog.showApproveDialog(getActivity(), account, loginRequestDetail, (view) -> {
							PasscodeController.Callback callback = new PasscodeController.Callback() {
								@Override
								public void onSuccess() {
									mQAuthDialog.dismiss();
									tryAcceptApproveLogin(account, loginRequestDetail.verifyCode);
									checkLoginRequestLoop();
								}

								@Override
								public void onError() {
									checkLoginRequestLoop();
								}

								@Override
								public void onFailed() {
									checkLoginRequestLoop();
								}
							};
							PasscodeController passcodeController = new PasscodeController(getActivity(), callback);
							if (PasscodeController.isEnabled(mContext)) {
								passcodeController.verifyIfEnabled(mContext);
							} else {
								mQAuthDialog.dismiss();
								tryAcceptApproveLogin(account, loginRequestDetail.verifyCode);
							}
						}, (view) -> onNasAccountDenied(account));
						break;
					case 8:
						if (getActivity() == null) {
							return;
						}
						// A missing code shows an error without recording the session, so a later
						// round can offer the request again.
						if (loginRequestDetail.verifyCode.isEmpty()) {
							mQAuthDialog.showMessageDialog(getActivity(), 0, R.string.failed_to_get_verification_code, R.string.ok, null);
						} else {
							CommonResource.finishedApproveRequestSessionIdList.add(account.getSessionId());
							mQAuthDialog.showVerificationCodeDialog(getActivity(), account, loginRequestDetail, null);
						}
						break;
					default:
						mQAuthDialog.dismiss();
						break;
				}
			});
		});
	}

	/**
	 * Cloud variant: handled UUIDs and binding events just close the loading dialog. Approval and
	 * Verification events each open their dialog and record the UUID first; any other verify type
	 * only closes the dialog.
	 */
	private void showLoginRequestDialog(@NonNull QCloudAccount account, @NonNull QCloudEvent event) {
		if (CommonResource.finishedApproveRequestSessionIdList.contains(event.getLoginRequestUUID())) {
			// use sessionIdList to avoid showing the dialog of the same session twice.
			DebugLog.log("LoginRequestDialog of same sessionId was shown. Don't show it again");
			mQAuthDialog.dismiss();
			return;
		}
		if (event.isBinding()) {
			DebugLog.log("Bind request is detected. Don't show it at Account page");
			mQAuthDialog.dismiss();
			return;
		}
		if (event.getVerifyType() == QCloudEvent.VerifyType.Approval) {
			if (getActivity() == null) {
				return;
			}
			CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
			mQAuthDialog.showApproveDialog(getActivity(), event, account.getLabel(), (view) -> {
				// Errors from building the passcode flow or accepting are logged instead of
				// escaping the click handler.
				try {
					PasscodeController.Callback callback = new PasscodeController.Callback() {
						@Override
						public void onSuccess() {
							tryAcceptApproveLogin(event);
							checkLoginRequestLoop();
						}

						@Override
						public void onError() {
							checkLoginRequestLoop();
						}

						@Override
						public void onFailed() {
							checkLoginRequestLoop();
						}
					};
					PasscodeController passcodeController = new PasscodeController(getActivity(), callback);
					if (PasscodeController.isEnabled(mContext)) {
						passcodeController.verifyIfEnabled(mContext);
					} else {
						tryAcceptApproveLogin(event);
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}, (view) -> {
				try {
					onQCloudAccountDenied(event);
				} catch (Exception e) {
					DebugLog.log(e);
				}
			});
		} else if (event.getVerifyType() == QCloudEvent.VerifyType.Verification) {
			if (getActivity() == null) {
				return;
			}
			CommonResource.finishedApproveRequestSessionIdList.add(event.getLoginRequestUUID());
			mQAuthDialog.showVerificationCodeDialog(getActivity(), event, account.getLabel(), null);
		} else {
			mQAuthDialog.dismiss();
		}
	}

	/**
	 * Shows the loading dialog, then sends the accept on a new worker thread. Acceptance needs
	 * isAuthPass true, isPermissionDeny false and error 0. Only then is the server saved and the
	 * session recorded, and the main thread closes the dialog, reports success and clears the
	 * notification.
	 */
	private void tryAcceptApproveLogin(NasAccount account, String verifyCode) {
		showLoadingDialog(account);
		if (account == null) {
			return;
		}
		ExecutorService accessExeService = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		accessExeService.execute(() -> {
			QAuthLoginResult result = mApi.acceptLogin(account, verifyCode, mCancelController);
			boolean isAccepted = result.isAuthPass && !result.isPermissionDeny && result.errorCode == 0;

			if (isAccepted) {
				DebugLog.log("Login Accepted");
				new NasAccountController(mContext).updateServer(account.getUniqueID(), account);
				CommonResource.finishedApproveRequestSessionIdList.add(account.getSessionId());
			} else {
				DebugLog.log("Login denied. isAuthPass:" + result.isAuthPass + ", isDeny:" + result.isPermissionDeny + ", error:" + result.errorCode);
			}
			handler.post(() -> {
				if (isAccepted) {
					mQAuthDialog.dismiss();
					onNasAccountAccepted(account);
					CloudMessagingService.cancelNotification(mContext,
							CloudMessagingService.generateNotificationId(account.getCuid(), account.getMAC0(), account.getLowerCaseUserName()));
				} else {
					// Error -1 shows the connection-failed dialog; any other rejection shows a
					// no-matching-account message.
					if (result.errorCode == -1) {
						mQAuthDialog.showConnectionFailedDialog(mContext, null);
					} else {
						mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null);
					}
				}
			});
		});
	}

	/**
	 * Cloud approval: resets the shared controller, blocks a worker on the approve call, and on
	 * the main thread drops the result if the loading dialog was cancelled. Code 0 reports success
	 * and clears the notification; a null result or other code shows an error.
	 */
	private void tryAcceptApproveLogin(QCloudEvent event) {
		showLoadingDialog(event);
		mCancelController.reset();
		ExecutorService accessExeService = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		accessExeService.execute(() -> {
			QCloudVerifyResult verifyResult = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> mQCloudAuthHelper.approvalAuth(event, QCloudApi.Companion.getVALUE_VERIFY_VALID(), continuation));
			handler.post(() -> {
				if (mCancelController.isCancelled()) {
					mQAuthDialog.dismiss();
					return;
				}
				if (verifyResult == null) {
					DebugLog.log("Approval accept failed. Null result");
					mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null);
					return;
				}

				if (verifyResult.getCode() == 0) {
					mQAuthDialog.dismiss();
					onQCloudAccountAccepted(event);
					int notifyId = CloudMessagingService.generateNotificationId(event.getUid(), event.getQid());
					CloudMessagingService.cancelNotification(mContext, notifyId);
				} else {
					DebugLog.log("Approval accept failed. Error:" + verifyResult.getCode() + ", msg:" + verifyResult.getMessage());
					mQAuthDialog.showMessageDialog(mContext, 0, R.string.failed_login_no_match_account_msg, R.string.ok, null);
				}
			});
		});
	}


	/**
	 * The cancel button sets the shared controller, which the operation running at that time
	 * checks.
	 */
	private void showLoadingDialog(NasAccount account) {
		String displayConnect = CommonResource.getDisplayConnect(mContext, account);
		String message = CommonResource.genConnectingString(mContext, displayConnect);
		mQAuthDialog.showLoadingDialog(mContext, message, (dialog, which) -> mCancelController.setCancel());
	}

	/**
	 * The message is built from the event's QID, and cancel sets the same shared controller.
	 */
	private void showLoadingDialog(QCloudEvent event) {
		String qid = event.getQid();
		String message = CommonResource.genConnectingString(mContext, qid);
		mQAuthDialog.showLoadingDialog(mContext, message, (dialog, which) -> mCancelController.setCancel());
	}

	/**
	 * One indefinite snackbar is created on first loss and reused, anchored to the tab strip; it
	 * needs a parent fragment and is released once the network returns.
	 */
	private void showNotInternetSnackbar(boolean isNetworkAvailable) {
		if (isNetworkAvailable) {
			if (mNoInternetSnackbar != null) {
				mNoInternetSnackbar.dismiss();
				mNoInternetSnackbar = null;
			}
		} else {
			if (mNoInternetSnackbar == null) {
				if (getParentFragment() == null) {
					return;
				}
				mNoInternetSnackbar = Snackbar.make(getParentFragment().requireView(), R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE);
				mNoInternetSnackbar.setAnchorView(R.id.dashboard_sliding_tabs);
			}
			if (!mNoInternetSnackbar.isShown()) {
				mNoInternetSnackbar.show();
			}
		}
	}

	/**
	 * Checks one cloud account for a pending request, verifying before and after the blocking call
	 * that its round is still current and no dialog is open.
	 */
	private class CheckQCloudLoginRequestRunnable implements Runnable {
		private final QCloudAccount m_account;
		private final Handler m_handler;

		public CheckQCloudLoginRequestRunnable(QCloudAccount account, Handler handler) {
			m_account = account;
			m_handler = handler;
		}

		@Override
		public void run() {
			QtsHttpCancelController cancelController = new QtsHttpCancelController();
			mCancelCheckAccountMap.put(m_account, cancelController);
			Future<?> future = mCheckAccountFutureMap.get(m_account);
			if (future == null || future.isCancelled() || mQAuthDialog.isShowing()) {
				DebugLog.log("checkLoginRequest - isShowing or cancelled");
				//finish sub task and return.
				m_handler.post(() -> mSwipeRefresh.setRefreshing(false));
				return;
			}
			QCloudResult result = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> mQCloudAuthHelper.checkLoginRequest(m_account, false, continuation));
			if (cancelController.getCommandResultController().getErrorCode() == 94) {
				DebugLog.log("checkLoginRequest - cancelled");
				return;
			}
			Future<?> future2 = mCheckAccountFutureMap.get(m_account);
			if (future2 == null || future2.isCancelled() || mQAuthDialog.isShowing()) {
				DebugLog.log("checkLoginRequest - isShowing or cancelled");
				//finish sub task and return.
				m_handler.post(() -> mSwipeRefresh.setRefreshing(false));
				return;
			}
			if (result == null) {
				DebugLog.log("check login request failed. result is null");
				return;
			}
			if (result instanceof QCloudEventResult) {
				QCloudEventResult eventResult = (QCloudEventResult) result;
				QCloudEvent event = eventResult.getResult();
				if (eventResult.getCode() != 0) {
					DebugLog.log("check login request error:" + eventResult.getCode() + ", msg:" + eventResult.getMessage());
					return;
				}
				// An event without a passcode or verify code means nothing is pending.
				if (event.getPasscode().isEmpty() && event.getVerifyCode().isEmpty()) {
					return;
				}
				// show the login request dialog.
				m_handler.post(() -> mSwipeRefresh.setRefreshing(false));
				m_handler.post(() -> showLoginRequestDialog(m_account, event));
			} else {
				DebugLog.log("check login request error:" + result.getCode() + ", msg:" + result.getMessage());
			}
		}
	}

	/**
	 * Searches only when the connectivity type is 2 and at least one server is saved; the search
	 * runs on a new executor and its failures are logged.
	 */
	private void startUdpSearch() {
		if (QCL_NetworkCheck.getConnectiveType() != 2) {
			return;
		}
		int serverCount = new QBW_ServerController(mContext).getSeverListCount();
		if (serverCount <= 0) {
			return;
		}
		UdpSearch search = new UdpSearch(mContext, mUdpSearchCallback);
		ExecutorService udpSearchExeService = Executors.newSingleThreadScheduledExecutor();
		udpSearchExeService.execute(() -> {
			try {
				search.startSearch();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		});
	}

	/**
	 * Clears cloud access for every saved server; failures, including a detached fragment in
	 * requireContext, are logged only.
	 */
	private void resetCloudDevicePermission() {
		try {
			QCL_ServerListDatabaseManager databaseManager = new QCL_ServerListDatabaseManager(requireContext());
			databaseManager.resetAllCloudAccessPermission();
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Grants cloud access to one server, looked up by the account's unique ID.
	 */
	private void resetCloudDevicePermission(NasAccount nasAccount) {
		try {
			QCL_ServerListDatabaseManager databaseManager = new QCL_ServerListDatabaseManager(requireContext());
			databaseManager.setCloudAccessPermission(nasAccount.getUniqueID(), true);
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * On a worker thread, refreshes cloud devices and resets the QID info of any server whose QID
	 * is no longer in the QID list, saving it without changing its order. Accounts whose QID
	 * differs from their server's take the server's data. Example: index 3 with QID "a" against a
	 * server with "b" is updated and redrawn at position 3.
	 */
	private void refreshCloudDevice() {
		ExecutorService exeService = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		exeService.execute(() -> {
			long start = System.currentTimeMillis();
			VlinkController1_1 vlinkController = new VlinkController1_1(mContext);
			QidController qidController = new QidController(mContext);
			NasAccountController nasAccountController = new NasAccountController(mContext);
			QBW_QidHelper.refreshCloudDevice(null, qidController, vlinkController, getActivity(), null, false);
			DebugLog.log("refreshCloudDevice finished");
			ArrayList<QCL_Server> cloudServers = nasAccountController.getServerList();
			ArrayList<BoundAccount> currentAccounts = mAdapter.getAccountList();
			ArrayList<QCL_QidInfo> qidInfo = qidController.getQidInfoList();
			Map<Integer, NasAccount> updateAccountsMap = new HashMap<>();
			Map<String, QCL_Server> cloudServersMap = new HashMap<>();
			Map<String, QCL_QidInfo> qidInfoMap = new HashMap<>();
			for (QCL_QidInfo item : qidInfo) {
				qidInfoMap.put(item.getQid(), item);
			}
			for (QCL_Server item : cloudServers) {
				cloudServersMap.put(item.getUniqueID(), item);
				if (!qidInfoMap.containsKey(item.getQid())) {
					DebugLog.log("NAS account " + item.getName() + " will be reset QIDInfo. Because QID " + item.getQid() + " is not found");
					item.resetQIDInfo();
					nasAccountController.updateServerNoChangeOrderToDB(item.getUniqueID(), item);
				}
			}
			for (int i = 0; i < currentAccounts.size(); i++) {
				if (currentAccounts.get(i) instanceof NasAccount) {
					NasAccount nasAccount = (NasAccount) currentAccounts.get(i);
					if (!cloudServersMap.containsKey(nasAccount.getUniqueID())) {
						continue;
					}
					try {
						QCL_Server server = cloudServersMap.get(nasAccount.getUniqueID());
						if (server != null && !nasAccount.getQid().equals(server.getQid())) {
							nasAccount.update(server);
							nasAccount.setQid(server.getQid());
							nasAccount.setCloudDeviceBelongType(server.getCloudDeviceBelongType());
							updateAccountsMap.put(i, nasAccount);
						}
					} catch (Exception e) {
						DebugLog.log(e);
					}
				}
			}
			// Set before the UI post, so later init calls skip the refresh even if the page is
			// gone before the post runs.
			isCloudDeviceAlreadyRefresh = true;
			DebugLog.log("refreshCloudDevice spend " + (System.currentTimeMillis() - start) + "ms");
			handler.post(() -> {
				for (int position : updateAccountsMap.keySet()) {
					mAdapter.updateItem(position, updateAccountsMap.get(position), false);
				}
			});
		});
	}

}
