/*
 * Shows the NAS servers found for a QID so the user can pick one, and runs a batch bind for a
 * comma-separated list of LAN IPs. Tapping a row hands the chosen server to
 * ManualNasAccountFragment in the main container. The hidden batch action is shown after tapping
 * the description, and it opens a dialog for a username, password and IP list. loginRecursively
 * then handles the IPs strictly in order: it matches each IP to a server, logs in over UDP,
 * adjusts login settings and binds on a worker thread, stores the account on the main thread, and
 * only then moves to the next IP. A single dialog, API object and cancel controller are created
 * lazily and shared by the whole batch.
 */
package com.zendavel.qnapauthenticator.qid;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthBindingResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginSetting;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.PingIpHandler;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountFragment;
import com.zendavel.qnapauthenticator.manualadd.ManualNasAccountFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.toast.QBU_Toast;
import com.lanmetro.base.wrapper.adapter.QBW_ServerListAdapter;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.Level0Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QidServerListFragment extends QBU_BaseFragment {
    protected QBW_ServerListAdapter mServerListAdapter = null;
    protected Context mContext = null;
    private QAuthDialog mQAuthDialog = null;
    private QNAPAuthenticatorAPI mApi = null;
    private QtsHttpCancelController mCancelController = null;
    /**
     * Counts taps on the description text; every tenth tap flips the batch action between locked
     * and unlocked.
     */
    private int testLockCount = 0;
    /**
     * Set when the options menu is created; the description tap handler changes its visibility, so
     * that handler relies on the menu already existing.
     */
    private MenuItem mAddBatchItem = null;

    /**
     * Both fields are reloaded from the arguments in init, so they hold the same values after the
     * framework recreates the fragment.
     */
    protected ArrayList<QCL_Server> mServerList;
    protected String mQidDisplayName;

    /**
     * The framework recreates the fragment with this constructor; init reads the list and name
     * back from the arguments.
     */
    public QidServerListFragment() {
    }

    /**
     * Also copies the list and name into the arguments bundle, because only the bundle survives
     * recreation through the no-arg constructor.
     */
    public QidServerListFragment(ArrayList<QCL_Server> serverList, String qidDisplayName) {
        this.mServerList = serverList;
        this.mQidDisplayName = qidDisplayName;
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("serverList", serverList);
        arguments.putString("qidDisplayName", qidDisplayName);
        setArguments(arguments);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_activity_listview;
    }

    @Override
    protected boolean init(ViewGroup containerView) {
        this.mContext = getContext();
        // Reading from the arguments rather than the fields covers both constructors: after
        // recreation the fields are null and only the bundle holds the data.
        this.mServerList = getArguments().getParcelableArrayList("serverList");
        this.mQidDisplayName = getArguments().getString("qidDisplayName");
        int horizontalPadding = this.getResources().getDimensionPixelOffset(R.dimen.preference_2child_padding_side);
        int verticalPadding = this.getResources().getDimensionPixelOffset(R.dimen.preference_item_padding_side);
        TextView descriptionTV = containerView.findViewById(R.id.IDTV_DESCRIPTION);
        descriptionTV.setPadding(horizontalPadding,verticalPadding,horizontalPadding,verticalPadding);
        descriptionTV.setText(getString(R.string.manually_qid_select_nas_desc, mQidDisplayName));
        descriptionTV.setVisibility(View.VISIBLE);

        // The adapter is wired to the ListView before resetServerList fills it, so the rows appear
        // on the first layout pass.
        this.mServerListAdapter = new QidServerListAdapter(this.mContext, 3);
        ListView serverListView = containerView.findViewById(R.id.IDLV_SERVERS);
        if (null != serverListView) {
            serverListView.setAdapter(this.mServerListAdapter);
            serverListView.setOnItemClickListener(this.mOnItemClickListener);
        }

        this.mServerListAdapter.resetServerList(this.mServerList, true);

        // Only every tenth tap does anything. Example: the 10th tap gives 10/10 = 1, which is odd,
        // so "half test unlock"; the 20th gives 2, which is even, so "half test lock"; the 30th
        // unlocks again.
        descriptionTV.setOnClickListener(v -> {

            this.testLockCount++;
            if (this.testLockCount % 10 == 0) {
                boolean isHalfTestModeWithView = (this.testLockCount / 10) % 2 == 1;
                // Reads the static tap counter of ManualAddAccountFragment, so both screens must
                // be in an odd block of ten taps before the batch action appears.
                boolean isHalfTestModeWithAdmin = (ManualAddAccountFragment.testLockCount / 10) % 2 == 1;
                String insert = "half test unlock";
                if (!isHalfTestModeWithView) {
                    insert = "half test lock";
                }
                Level0Logger.log(insert, Level0Logger.LogFormatStyle.TIME_AND_CLASS_NAME);
                QBU_Toast.show(QidServerListFragment.this.mContext, insert, Toast.LENGTH_LONG);
                // The toast follows only this screen's count, but visibility needs both counts, so
                // an "unlock" toast can still leave the action hidden.
                this.mAddBatchItem.setVisible(isHalfTestModeWithView && isHalfTestModeWithAdmin);
            }

        });

        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.manually_qid_select_nas);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menual_nas, menu);
        // Keeps the batch menu item so the description tap handler can show or hide it later.
        mAddBatchItem = menu.findItem(R.id.action_add_batch);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Only the batch item is handled here; returning false lets other items fall through to
        // the base fragment.
        if(item.getItemId() == R.id.action_add_batch) {
            showBindBatchDialog();
            return true;
        }
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * Works only when the host activity is a QBU_Toolbar, since that is the type that swaps the
     * main container; any other host ignores the tap.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = (parent, view, position, id) -> {
        if(getActivity() instanceof QBU_Toolbar) {
            QCL_Server selectedServerInfo = (QCL_Server) mServerListAdapter.getItem(position);
            // Marks the selected server as remember-password before it is passed under the
            // "server" key to the manual account screen.
            selectedServerInfo.setRememberPassword("1");

            ManualNasAccountFragment manualNasAccountFragment = new ManualNasAccountFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("server", selectedServerInfo);
            manualNasAccountFragment.setArguments(bundle);
            ((QBU_Toolbar) getActivity()).replaceFragmentToMainContainer(manualNasAccountFragment,true);
        }
    };

    /** @noinspection DataFlowIssue*/
    private void showBindBatchDialog() {

        // Each helper is created on first use and then reused, so all logins in a batch share one
        // loading dialog, one API object and one cancel controller.
        if (this.mQAuthDialog == null)
            this.mQAuthDialog = new QAuthDialog();
        if (this.mApi == null)
            this.mApi = new QNAPAuthenticatorAPI(this.mContext);
        if (this.mCancelController == null)
            this.mCancelController = new QtsHttpCancelController();

        // The dialog's content view is inflated here so its three inputs can be read inside the
        // login button callback.
        View localIpListView = View.inflate(this.mContext, R.layout.layout_add_batch_dialog, null);
        TextInputEditText usernameInput = localIpListView.findViewById(R.id.tiel_username);
        TextInputEditText passwordInput = localIpListView.findViewById(R.id.tiel_password);
        TextInputEditText localIpListInput = localIpListView.findViewById(R.id.tiel_local_ip_list);

        QBU_DialogManagerV2.showMessageDialog(this.mContext, "Bind batch", "", localIpListView, true,
                R.string.login, (dialog, which) -> {
                    List<String> localIpList = Arrays.asList(localIpListInput.getText().toString().replace(" ", "").split(","));
                    String username = usernameInput.getText().toString();
                    String password = passwordInput.getText().toString();
                    // The input dialog is closed before the batch starts, so only the loading
                    // dialogs and toasts stay on screen while it runs.
                    QBU_DialogMgr.getInstance().closeDialog();
                    // The batch starts at index 0; each later index is reached from that IP's
                    // callback or skip path.
                    loginRecursively(localIpList, username, password, 0);
                });
    }

    /**
     * Binds one IP at a time. The next index starts only after the current account's binding ends
     * on the main thread, after its login fails, or at once when its IP matches no server. Past the
     * last index the hosting activity is finished.
     */
    private void loginRecursively(List<String> localIpList, String username, String password, int crtIndex) {

        // Stop recursive call if traversed IP list.
        if (crtIndex >= localIpList.size()) {
            // The end of the batch closes the hosting activity, not just this fragment.
            getActivity().finish();
            return;
        }

        String localIp = localIpList.get(crtIndex);

        // Find the first matching server from the server list.
        QCL_Server matchedServer = null;
        // The labeled break stops both loops at the first hit, so when several servers list the
        // same local IP, the earliest one in mServerList wins.
        serverLoop:
        for (QCL_Server server : this.mServerList) {
            for (String ip : server.getLocalIP().keySet()) {
                // IPs are compared with equalsIgnoreCase against the keys of each server's local
                // IP map; values in the map are not looked at.
                if (ip.equalsIgnoreCase(localIp)) {
                    matchedServer = server;
                    break serverLoop;
                }
            }
        }

        // Skip if no server matched this IP.
        if (matchedServer == null) {
            // An unmatched IP moves on straight away in the same call, so a long run of unmatched
            // IPs adds to the call stack one frame per IP.
            loginRecursively(localIpList, username, password, crtIndex + 1);
            return;
        }

        // A new account is built per matched IP from the server data and the shared batch
        // credentials.
        NasAccount finalNasAccount = new NasAccount(matchedServer);
        finalNasAccount.setOperationType(NasAccount.OperationType.AUTH);
        // A random unique ID is given here; if a matching stored account is found later, it is
        // replaced by that account's ID.
        finalNasAccount.setUniqueID(UUID.randomUUID().toString());
        finalNasAccount.setUsername(username);
        finalNasAccount.setPassword(password);
        QBU_Toast.show(this.mContext, "Preparing " + finalNasAccount.getName() + ", lanIP:" + localIp, Toast.LENGTH_LONG);
        // A new PingIpHandler is built for each IP, but it reuses the shared dialog, API and
        // cancel controller.
        PingIpHandler pingIpHandler = new PingIpHandler.Builder(this.mContext, this.mQAuthDialog)
                .setQBW_AuthenticationAPI(this.mApi).setLaunchBehavior(1).setSupportRedirect(true).setCancelController(this.mCancelController).create();
        // Only loginFinished is acted on; all other status callbacks are left empty, so the batch
        // only continues from loginFinished.
        pingIpHandler.NASLoginWithUDP(new QBW_LoginStatusListener() {
            @Override
            public void sendInformation(String information) {

            }

            @Override
            public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem qcl_ipInfoItem) {

            }

            @Override
            public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem qcl_ipInfoItem) {

            }

            @Override
            public void notifyBatteryInfo(String batteryStatus, String powerStatus) {

            }

            @Override
            public void notifyTwoStepVerification(boolean showLoginScreen) {

            }

            @Override
            public void updateServerAsForceSSL(QCL_Server qcl_server) {

            }

            @Override
            public void notifyConnectionTypeChange(String connectionType) {

            }

            @Override
            public void loginFinished(int sessionID, QCL_Session resultSession, QBW_CommandResultController resultController) {
                // A failed login moves on to the next IP, so the rest of the batch is still tried.
                if(mApi == null || resultSession.getSid().isEmpty()) {
                    QidServerListFragment.this.loginRecursively(localIpList, username, password, crtIndex + 1);
                    return;
                }
                // Copies the server data from the session into the account and records the login
                // error code before the binding step.
                finalNasAccount.update(resultSession.getServer());
                finalNasAccount.setLoginErrorCode(resultController.getErrorCode());

                // Removes the ping handler's pending loading dialog messages before this method
                // shows its own connecting dialog.
                pingIpHandler.removeLoadingDialogHandlerMsg();

                // A single-thread executor runs the network calls off the main thread, and a
                // main-looper Handler brings the outcome back for toasts and storage.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                Handler resultHandler = new Handler(Looper.getMainLooper());
                String connectName = CommonResource.getDisplayConnect(QidServerListFragment.this.mContext, finalNasAccount);
                String connectText = CommonResource.genConnectingString(QidServerListFragment.this.mContext, connectName);
                // Cancelling the loading dialog sets the shared cancel controller, which every
                // later API call in this batch is given.
                QidServerListFragment.this.mQAuthDialog.showLoadingDialog(QidServerListFragment.this.mContext, connectText, (dialog, which) -> QidServerListFragment.this.mCancelController.setCancel());
                executorService.execute(() -> {
                    // The current login setting is fetched first; its flags decide whether a
                    // settings update is needed before binding.
                    QAuthLoginSetting loginSetting = QidServerListFragment.this.mApi.getLoginSetting(finalNasAccount,  QidServerListFragment.this.mCancelController);
                    QAuthBindingResult bindingResult = new QAuthBindingResult();
                    int errorcode = 0;
                    // The update is skipped only when both approve-login flags are already on;
                    // otherwise a new setting turns on one approval path.
                    if(!loginSetting.isApproveLogin2svEnabled || !loginSetting.isApproveLoginPasswordLessEnabled) {
                        QAuthLoginSetting setting = new QAuthLoginSetting();
                        // Checked in order: if 2SV is on, 2SV approval is turned on; else if
                        // passwordless is on, passwordless approval is turned on; else
                        // passwordless and its approval are both turned on.
                        if (loginSetting.is2svEnabled) {
                            setting.isApproveLogin2svEnabled = true;
                        } else if (loginSetting.isPasswordLessEnabled) {
                            setting.isApproveLoginPasswordLessEnabled = true;
                        } else {
                            setting.isApproveLoginPasswordLessEnabled = true;
                            setting.isPasswordLessEnabled = true;
                            DebugLog.log("Force enable PWless & ApproveLogin");
                        }

                        setting.backupEmail = "batch.user@mail.example";
                        // A nonzero result from setLoginSetting prevents binding, and
                        // bindingResult then stays the freshly constructed object.
                        errorcode = mApi.setLoginSetting(finalNasAccount, setting,  QidServerListFragment.this.mCancelController);
                    }
                    if(errorcode == 0 ) {
                        bindingResult = mApi.bindingManually(finalNasAccount,  QidServerListFragment.this.mCancelController);
                    }
                    QAuthBindingResult finalBindingResult = bindingResult;
                    int finalErrorcode = errorcode;
                    // Everything after this point runs on the main thread, including the next call
                    // to loginRecursively, so each IP starts only after the previous one is fully
                    // handled.
                    resultHandler.post(() -> {

                        // The first branch that matches picks the failure toast; the device-limit
                        // message shows the maximum device number from the fetched login setting.
                        if (finalErrorcode == 3 || finalBindingResult.errorCode == 2) {
                            Toast.makeText(QidServerListFragment.this.mContext, QidServerListFragment.this.mContext.getString(R.string.failed_maximum_device_exceed, loginSetting.maxDeviceNumber), Toast.LENGTH_LONG).show();
                        } else if (finalErrorcode == 10 || finalErrorcode == 12 || finalErrorcode == 13) {
                            Toast.makeText(QidServerListFragment.this.mContext, QidServerListFragment.this.mContext.getString(R.string.failed_accept_login_message), Toast.LENGTH_LONG).show();
                        } else if(finalErrorcode != 0 || finalBindingResult.errorCode != 0 || finalBindingResult.isBinded != 1) {
                            Toast.makeText(QidServerListFragment.this.mContext, QidServerListFragment.this.mContext.getString(R.string.failed_accept_login_message), Toast.LENGTH_LONG).show();
                        }
                        // Only a bound account is stored: after a failure toast the next IP is tried.
                        if (finalErrorcode != 0 || finalBindingResult.errorCode != 0 || finalBindingResult.isBinded != 1) {
                            QidServerListFragment.this.loginRecursively(localIpList, username, password, crtIndex + 1);
                            return;
                        }

                        // An existing account is looked up by CUID, first MAC address and
                        // lowercased username, so binding the same NAS user twice updates one
                        // record and does not add a second.
                        NasAccountController controller = new NasAccountController(mContext);
                        NasAccount serverExisted = controller.getMatchingNasAccount(finalNasAccount.getCuid(), finalNasAccount.getMAC0(), finalNasAccount.getLowerCaseUserName());

                        if (serverExisted == null) {
                            // New accounts are stored under the random unique ID created earlier
                            // for this IP.
                            controller.newServer(finalNasAccount, finalNasAccount.getUniqueID(), QCL_ServerListDatabaseManager.class);
                            Toast.makeText(QidServerListFragment.this.mContext, finalNasAccount.getUsername() + " is bound.", Toast.LENGTH_LONG).show();
                        } else {
                            // An existing match keeps its stored unique ID and account name, so
                            // updateServer replaces that record and leaves its display name as it
                            // was.
                            finalNasAccount.setUniqueID(serverExisted.getUniqueID());
                            finalNasAccount.setAccountName(serverExisted.getAccountName());
                            controller.updateServer(finalNasAccount.getUniqueID(), finalNasAccount);
                            Toast.makeText(QidServerListFragment.this.mContext, finalNasAccount.getUsername() + " is updated.", Toast.LENGTH_LONG).show();
                        }

                        // Moves on after a successful store; failures already returned earlier
                        // with the same next index.
                        QidServerListFragment.this.loginRecursively(localIpList, username, password, crtIndex + 1);
                    });
                });
                // shutdown lets the queued task finish while refusing new tasks, so each IP's
                // executor thread ends after its one binding job.
                executorService.shutdown();
            }
        }, finalNasAccount, new QCL_IPInfoItem());
    }
}
