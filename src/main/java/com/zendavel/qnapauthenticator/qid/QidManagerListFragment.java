/*
 * Lists the stored QID accounts in a RecyclerView and lets the user sign in to another one or open
 * an existing one. What a tapped row does depends on the host activity. In QidManagerActivity it
 * opens QidManagerDetailFragment for that QID. In ManualAddAccountActivity it fetches the own,
 * shared and organization devices for the QID on a worker thread, rewrites the stored device rows,
 * turns the devices into QCL_Server objects and opens QidServerListFragment. Account icons load on
 * a background thread after init, and each row is refreshed on the main thread once its icon call
 * returns.
 */
package com.zendavel.qnapauthenticator.qid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.component.OnListEventListener;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.login.QCL_QidInfo;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QidManagerListFragment extends QBU_BaseFragment {
	private Context mContext = null;
	private ViewGroup mRootView = null;
	private QidManagerListAdapter mQidListAdapter = null;
	private RecyclerView mQidListRV = null;

	/**
	 * One dialog instance serves as the loading indicator for the device fetch and is dismissed in
	 * the main-thread callback whatever the outcome.
	 */
	private final QAuthDialog mDialog = new QAuthDialog();

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.layout_qid_list;
	}

	@Override
	protected boolean init(ViewGroup container) {
		// The list callbacks and both background tasks read mContext and mRootView, so both are
		// set before initUI builds the views.
		mContext = getContext();
		mRootView = container;

		initUI();

		return true;
	}

	@Override
	protected void deinit() {

	}

	@Override
	public void onResume() {
		super.onResume();

		// Only a QBU_Toolbar host gets the up arrow; any other activity is left unchanged.
		if (getActivity() instanceof QBU_Toolbar) {
			((QBU_Toolbar)getActivity()).setActionBarDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public String getActionBarTitleString() {
		// Reads mContext, so this needs init to have run first; before that it would be null.
		return mContext.getString(R.string.manage_qid_list_page_header);
	}

	@Override
	public String getActionBarSubtitleString() {
		return null;
	}

	@Override
	public boolean processBackPressed() {
		return false;
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.qid_list_menu, menu);
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu) {

	}

	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		// If the host is neither activity, nothing is launched but the item still counts as
		// handled.
		if (itemID == R.id.action_sign_in_qid) {
			if (getActivity() instanceof QidManagerActivity) {
				QidLoginHelper.signInQID(getActivity(), null, null, QidManagerActivity.REQUEST_CODE_MANAGE_QID_LOGIN);
			} else if (getActivity() instanceof ManualAddAccountActivity) {
				QidLoginHelper.signInQID(getActivity(), null, null, ManualAddAccountActivity.REQUEST_CODE_QID_LOGIN);
			}
			return true;
		}

		return false;
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {

	}

	/**
	 * Adapter row callbacks. Only clicks do anything; search mode is always off, and selection and
	 * list changes are ignored.
	 */
	private final OnListEventListener<QCL_QidInfo> mOnListEventListener = new OnListEventListener<QCL_QidInfo>() {
		@Override
		public boolean isInSearchMode() {
			return false;
		}

		@Override
		public void onItemClicked(View v, QCL_QidInfo item) {
			if (getActivity() instanceof QidManagerActivity) {
				QidManagerActivity activity = (QidManagerActivity) getActivity();

				QidManagerDetailFragment nextFragment = new QidManagerDetailFragment();
				Intent intent = new Intent();
				// The detail fragment gets the QID string under "ACCOUNT_INFO", in an Intent
				// stored under "Intent" in its arguments bundle.
				intent.putExtra("ACCOUNT_INFO", item.getQid());

				Bundle bundle = new Bundle();
				bundle.putParcelable("Intent", intent);
				nextFragment.setArguments(bundle);

				activity.replaceFragmentToMainContainer(nextFragment, true);
			} else if (getActivity() instanceof ManualAddAccountActivity) {
				ManualAddAccountActivity activity = (ManualAddAccountActivity) getActivity();

				goToQidServerListFragment(activity, item);
			}
		}

		@Override
		public void onItemSelectedCount(int i) {
			//do nothing
		}

		@Override
		public void onNoteListChanged(ArrayList<QCL_QidInfo> dataArray) {
			//do nothing
		}
	};

	private void initUI() {
		Button signInButton = mRootView.findViewById(R.id.btn_sign_in);
		// Like the menu item, the button passes 1 in ManualAddAccountActivity and 11 otherwise.
		signInButton.setOnClickListener(v -> QidLoginHelper.signInQID(getActivity(), null, null,
				getActivity() instanceof ManualAddAccountActivity ? ManualAddAccountActivity.REQUEST_CODE_QID_LOGIN
						: QidManagerActivity.REQUEST_CODE_MANAGE_QID_LOGIN));

		mQidListAdapter = new QidManagerListAdapter(mContext, mOnListEventListener);

		mQidListRV = mRootView.findViewById(R.id.rv_qid_list);
		mQidListRV.setHasFixedSize(true);
		mQidListRV.setLayoutManager(new LinearLayoutManager(mContext));
		mQidListRV.setAdapter(mQidListAdapter);
		// The adapter fills its list when it is built. An empty list hides the RecyclerView and
		// skips icon loading completely.
		if (mQidListAdapter.getQidInfoList().isEmpty()) {
			mQidListRV.setVisibility(View.GONE);
		} else {
			mQidListRV.setVisibility(View.VISIBLE);
			downloadIcon();
		}
	}

	private void downloadIcon() {
		// Each call creates a new single-thread executor. Calling shutdown right after execute
		// still lets the queued task finish, then frees the thread.
		final ExecutorService service = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());

		service.execute(() -> {
			ArrayList<QCL_QidInfo> qidInfoList = mQidListAdapter.getQidInfoList();
			for (int i = 0; i < qidInfoList.size(); i++) {
				QCL_QidInfo qidInfo = qidInfoList.get(i);
				// The check runs before each account. Once the network is down, that account and
				// all later ones get no icon call in this pass.
				if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
					break;
				}

				// The returned drawable is discarded here; the row is only rebound afterwards
				// through notifyItemChanged.
				QCL_CloudUtil.getQIDIconDrawable(mContext, qidInfo.getQid(), true);

				// The index is copied into a final local so each posted lambda keeps its own
				// iteration's position.
				final int position = i;
				// RecyclerView adapter notifications must run on the main thread, so they are
				// posted to its Looper.
				handler.post(() -> mQidListAdapter.notifyItemChanged(position));
			}
		});
		service.shutdown();
	}

	private void goToQidServerListFragment(QBU_Toolbar activity, QCL_QidInfo item) {
		DebugLog.log("getQidServerList()");
		// Filled on the worker thread by three fetches, in this order: own, shared, organization.
		final ArrayList<CloudDeviceInfo> cloudDevices = new ArrayList<>();
		final ExecutorService service = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		// The dialog is shown on the calling thread before the work is queued.
		mDialog.showLoadingDialog(mContext);
		service.execute(() -> {
			final ArrayList<QCL_Server> serverList = new ArrayList<>();
			VlinkController1_1 vlinkController1_1 = new VlinkController1_1(mContext);

			QCL_CloudInfo qid = new QCL_CloudInfo("",item.getQid(),"");
			boolean getMyDeviceStatus = vlinkController1_1.fetchMyDeviceList(qid);
			// A successful fetch that returns a null list adds nothing, and a failed fetch leaves
			// its group out.
			if (getMyDeviceStatus && vlinkController1_1.getMyDeviceList() != null) {
				cloudDevices.addAll(vlinkController1_1.getMyDeviceList());
			}
			boolean getShareDeviceStatus = vlinkController1_1.fetchSharedDeviceList(qid);
			if (getShareDeviceStatus && vlinkController1_1.getSharedToMeDeviceList() != null) {
				cloudDevices.addAll(vlinkController1_1.getSharedToMeDeviceList());
			}
			boolean getOrganizationDeviceStatus = vlinkController1_1.fetchOrganizationDeviceList(qid);
			if (getOrganizationDeviceStatus && vlinkController1_1.getOrganizationDeviceList() != null) {
				cloudDevices.addAll(vlinkController1_1.getOrganizationDeviceList());
			}

			DebugLog.log("cloudDeviceList count:" + cloudDevices.size());
			QidController qidController = new QidController(mContext);
			// The stored devices for this QID are replaced only when the own and shared fetches
			// succeeded, as the sign-in counts success, so a failed fetch drops no stored own or
			// shared rows.
			if (getMyDeviceStatus && getShareDeviceStatus) {
				qidController.deleteCloudDeviceListFromDB(item.getQid());
				// cloudDevices holds all three groups, so whatever organization devices were
				// fetched are written together with the own and shared ones.
				qidController.writeCloudDeviceIntoDB(item.getQid(),item.getAccessToken(),item.getRefreshToken(), cloudDevices);
			}

			// Belong types: 0 = my device, 1 = shared device, 4 = organization device
			for (int i=0;i < cloudDevices.size();i ++) {
				// The belong type is passed through unchanged, and devices of any other type are
				// dropped. For example, types [0, 4, 2] give two servers.
				if (cloudDevices.get(i).getBelongType() == 0) {
					serverList.add(copyCloudDeviceToServer(cloudDevices.get(i), 0));
				} else if (cloudDevices.get(i).getBelongType() == 1) {
					serverList.add(copyCloudDeviceToServer(cloudDevices.get(i), 1));
				} else if (cloudDevices.get(i).getBelongType() == 4) {
					serverList.add(copyCloudDeviceToServer(cloudDevices.get(i), 4));
				}
			}

			// The dialog and fragment changes touch views, so the outcome is handled on the main
			// thread.
			handler.post(() -> {
				mDialog.dismiss();
				// One successful fetch is enough to open the server list, even an empty one. An
				// error dialog is shown only when all three fetches fail, and the controller's
				// last error code picks which one.
				if (getMyDeviceStatus || getShareDeviceStatus || getOrganizationDeviceStatus) {
					QidServerListFragment nextFragment = new QidServerListFragment(serverList, item.getQidDisplayName());
					activity.replaceFragmentToMainContainer(nextFragment, true);
				} else {
					// Token expired
					if (vlinkController1_1.getErrorCode() == 1013001
							|| vlinkController1_1.getErrorCode() == 9000001) {
						// Either of the two codes tested above leads to a prompt to sign in again
						// with this QID, with its nickname filled into the message.
						String message = String.format(mContext.getString(R.string.qid_expired_message), QCL_CloudUtil.getNickInfo(mContext, qid.getQid()));
						// Any dialog QBU_DialogMgr is still holding is closed before the new one
						// is created.
						QBU_DialogMgr.getInstance().closeDialog();
						QBU_DialogMgr.getInstance().createDialog(mContext, QBU_DialogDef.MessageDialog)
								.setTitle(mContext.getString(R.string.qid_expired))
								.setMessage(message)
								.setPositiveBtnStringResId(R.string.yes)
								.setPositiveBtnClickListener((dialog, which) -> {
									// The fragment may be detached by the time the button is
									// tapped, and then nothing is launched. The
									// ManualAddAccountActivity code fits because only that host
									// reaches this method.
									if (getActivity() != null) {
										QidLoginHelper.signInQID(getActivity(), null, qid.getQid(), ManualAddAccountActivity.REQUEST_CODE_QID_LOGIN);
									}
								})
								.setNegativeBtnStringResId(R.string.no)
								.setShowPositiveBtn(true)
								.setNegativeBtnClickListener((dialog, which) -> {
									//Close dialog
								})
								.setShowNegativeBtn(true)
								.setCancelable(false)
								.setCanceledOnTouchOutside(false)
								.show();
					} else {
						QBU_DialogMgr.getInstance().closeDialog();
						// All other failures show a fixed server error message that offers no
						// sign-in retry.
						QBU_DialogManagerV2.showMessageDialog(mContext, mContext.getString(R.string.qid_signin_failed_server_error), mContext.getString(R.string.qid_signin_failed_server_error_message));
					}
				}
			});
		});
		service.shutdown();
	}

	/**
	 * Returns null for a null device. Otherwise it copies the identity, ports, addresses and
	 * firmware fields into a new QCL_Server tagged with the given belong type.
	 */
	protected QCL_Server copyCloudDeviceToServer(CloudDeviceInfo item, int deviceBelongType) {
		if (item == null) {
			return null;
		}
		QCL_Server server = new QCL_Server();
		// The host name is preferred as the display name. For example, device name "nas1" with
		// host name "Office" gives the name "Office", while the host stays "nas1".
		String displayName = item.getDeviceName();
		if (!TextUtils.isEmpty(item.getHostName())) {
			displayName = item.getHostName();
		}
		server.setName(displayName);
		server.setHost(item.getDeviceName());
		server.setModelName(item.getModelName());
		server.setDisplayModelName(item.getDisplayModelName());
		server.setMAC0(item.getMac0());
		server.setDeviceName(item.getDeviceName());
		server.addDdns(item.getMyQNAPcloudAddress());
		server.setQid(item.getQid());
		server.setDeviceId(item.getDeviceId());
		server.setCloudDeviceBelongType(deviceBelongType);
		server.setOrganizationId(item.getOrganizationId());
		server.setOrganizationName(item.getOrganizationName());

		// The cluster UID is set only when it is non-empty; otherwise the server keeps its
		// default.
		if (!TextUtils.isEmpty(item.getClusterUid())) {
			server.setCuid(item.getClusterUid());
		}
		server.setInternalHttpPort(item.getInternalPort());

		server.setInternalHttpsPort(item.getInternalSslPort());

		server.setExternalHttpPort(item.getExternalPort());

		server.setExternalHttpsPort(item.getExternalSslPort());

		String ipInfo = "";
		for (int i=0;i<item.getLanIpV4List().size();i++) {
			if (i == item.getLanIpV4List().size()-1) {
				ipInfo = ipInfo + item.getLanIpV4List().get(i);
			} else {
				ipInfo = ipInfo + item.getLanIpV4List().get(i) + ";";
			}

		}
		server.setLocalIPstring(ipInfo);

		// setExternalIP is called once per WAN address in list order, so the last entry is the
		// final value passed.
		for (int i=0;i < item.getWanIpV4List().size();i++) {
			server.setExternalIP(item.getWanIpV4List().get(i));
		}
		server.setFWversoin(item.getFirmwareVersion());
		server.setFirmwareNumber(item.getFirmwareNumber());
		return server;
	}
}
