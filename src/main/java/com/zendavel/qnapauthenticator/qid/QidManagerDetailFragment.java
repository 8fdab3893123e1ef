/*
 * Shows the detail screen for one signed-in cloud account, held in the inherited mQidAccountInfo.
 * It shows a sign-in prompt when no access token is stored, and lists the bound NAS accounts that
 * the adapter loads. The options menu starts two background flows, refresh and sign-out. Each one
 * shows mDialog, does its network and database work on a one-shot single-thread executor, and
 * posts its UI updates back to the main looper. Refresh re-syncs cloud devices, deletes stored
 * servers that have no user name, and copies changed cloud identity into matching adapter entries.
 * Sign-out clears cloud info from the account's servers, signs out, deletes the cached device list
 * and leaves the screen.
 */
package com.zendavel.qnapauthenticator.qid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.BoundAccount;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.boundaccount.ui.BoundAccountAdapter;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailFragment;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.qid.QBW_QidTokenExpireCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QidManagerDetailFragment extends QBW_QidDetailFragment {

    private BoundAccountAdapter mBoundAccountAdapter;
    private Context mContext;
    private RecyclerView mNasAccountRv;
    /**
     * One loading dialog is shared by refresh and sign-out. Each flow shows it before queuing its
     * work and dismisses it in the callback it posts to the main thread.
     */
    private final QAuthDialog mDialog = new QAuthDialog();
    @Override
    protected boolean init(ViewGroup rootView) {
        // The superclass runs first so that mRootView and the inherited account fields are ready
        // before initUI looks up views and reads the account.
        super.init(rootView);
        mContext = getContext();
        initUI();
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.qid_detail_menu, menu);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        // Refresh and sign-out are handled here. Any other item falls through to the superclass
        // handler.
        if (menuItem.getItemId() == R.id.action_refresh){
            refreshQidStatus();
            return true;
        }else if (menuItem.getItemId() == R.id.action_logout){
            showSignOutDialog();
            return true;
        }else{
            return super.doOptionsItemSelected(menuItem);
        }
    }

    @Override
    public String getActionBarTitleString() {
        // mContext is only set in init, so the title can only be read after init has run.
        return mContext.getString(R.string.manage_qid_detail_header);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_qid_detail;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void updateDetailUI() {
        super.updateDetailUI();
        ViewGroup emailGroup = mRootView.findViewById(R.id.detail_email);
        ViewGroup phoneGroup = mRootView.findViewById(R.id.detail_phone);
        View divider = mRootView.findViewById(R.id.detail_divider);
        // The divider is hidden when either the email or the phone row is gone, so no separator is
        // left with only one row beside it. This branch only ever hides it.
        if(emailGroup!= null && phoneGroup!= null && divider != null){
            if(emailGroup.getVisibility() == View.GONE || phoneGroup.getVisibility() == View.GONE)
                divider.setVisibility(View.GONE);
        }
    }


    private void initUI() {
        // The adapter starts with no data. Its rows arrive later through loadNasAccounts in
        // updateNasAccountList.
        mBoundAccountAdapter = new BoundAccountAdapter(getContext(), null,null);
        mNasAccountRv = mRootView.findViewById(R.id.rv_nas_account_list);
        mNasAccountRv.setLayoutManager(new LinearLayoutManager(getContext()));
        // Nested scrolling is turned off so the list scrolls with the surrounding layout instead
        // of on its own.
        mNasAccountRv.setNestedScrollingEnabled(false);
        mNasAccountRv.setAdapter(mBoundAccountAdapter);


        TextView titleTV = mRootView.findViewById(R.id.tv_qid_detail_bar);
        titleTV.setText(R.string.qbu_information);

        updateExpiredStatus();
        updateNasAccountList();
    }

    /**
     * An empty or missing stored access token counts as an expired session. In that case the
     * underlined sign-in link appears, the nickname is hidden and the avatar dims to 0.3 alpha.
     * Otherwise the normal look is restored. It runs again after refresh, sign-in results and
     * token-expire callbacks so that the header follows the current token.
     */
    private void updateExpiredStatus(){
        TextView signInButton = mRootView.findViewById(R.id.qbu_IDTV_expired_btn);
        TextView nickNameTV = mRootView.findViewById(R.id.qbu_IDTV_Nickname);
        ImageView accountICON = mRootView.findViewById(R.id.accout_img);

        String accessToken = QCL_CloudUtil.getAccessToken(mContext, mQidAccountInfo, null);

        if(TextUtils.isEmpty(accessToken)) {
            DebugLog.log("privateAccessToken is empty");
            signInButton.setPaintFlags(signInButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            signInButton.setVisibility(View.VISIBLE);
            nickNameTV.setVisibility(View.GONE);
            accountICON.setAlpha(0.3f);
            // The sign-in result comes back through mStartActivityLauncher to mSignInQidCallback,
            // which redraws the screen on RESULT_OK.
            signInButton.setOnClickListener(v -> {
                QidLoginHelper.signInQID(mStartActivityLauncher, getActivity(),
                        null, mQidAccountInfo, QidManagerActivity.REQUEST_CODE_MANAGE_DETAIL_QID_LOGIN);
            });
        }else{
            signInButton.setVisibility(View.GONE);
            nickNameTV.setVisibility(View.VISIBLE);
            accountICON.setAlpha(1f);
        }

    }

    private void updateNasAccountList(){

        // The header count and the empty-state views are set inside the callback, after the
        // adapter has loaded, so getItemCount reflects the new data. With zero accounts the list
        // is hidden and the empty message is shown.
        mBoundAccountAdapter.loadNasAccounts(mQidAccountInfo, ()->{
            TextView nasAccountTitleText = mRootView.findViewById(R.id.tv_nas_account_header);
            TextView tvNasAccountEmpty = mRootView.findViewById(R.id.tv_nas_account_empty);
            nasAccountTitleText.setText(mContext.getString(R.string.manage_qid_detail_label_nas_account, mBoundAccountAdapter.getItemCount()));

            if (mBoundAccountAdapter.getItemCount() == 0) {
                mNasAccountRv.setVisibility(View.GONE);
                tvNasAccountEmpty.setVisibility(View.VISIBLE);
            } else {
                mNasAccountRv.setVisibility(View.VISIBLE);
                tvNasAccountEmpty.setVisibility(View.GONE);
            }
        });
    }

    private void refreshQidStatus(){
        // Each refresh creates a fresh single-thread executor. The shutdown call at the end lets
        // its one queued task finish, and then the executor ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        mDialog.showLoadingDialog(mContext);
        executor.execute(() -> {
            VlinkController1_1 vlinkController = new VlinkController1_1(mContext);
            QidController qidController = new QidController(mContext);
            // If the token expires during the cloud refresh, it is reported through
            // mOnQidTokenExpireCallback.
            QBW_QidHelper.refreshCloudDevice(mQidAccountInfo, qidController, vlinkController, getActivity(), mOnQidTokenExpireCallback, true);

            NasAccountController nasAccountController = new NasAccountController(mContext);


            ArrayList<QCL_Server> serverList = nasAccountController.getServerList(mQidAccountInfo, true);

            ArrayList<BoundAccount> accountList = mBoundAccountAdapter.getAccountList();
            HashMap<String, QCL_Server> serverHashMap = new HashMap<>();
            // Servers without a user name are deleted from storage and left out of the map, so no
            // adapter entry can be updated from them. The rest are keyed by unique ID for the
            // lookup below.
            for (QCL_Server server: serverList) {
                if(TextUtils.isEmpty(server.getUsername())) {
                    nasAccountController.deleteServer(server.getUniqueID());
                }else{
                    serverHashMap.put(server.getUniqueID(), server);
                }
            }

            // An entry is changed only if it is a NasAccount, its unique ID matches a kept server,
            // and its QID differs from that server's. For example, an entry still holding an old
            // QID takes the server's data, QID and belong type, while an entry with the same QID
            // is left as it is.
            for(int i= 0; i< accountList.size(); i++) {
                BoundAccount account = accountList.get(i);
                if (account instanceof NasAccount) {
                    NasAccount nasAccount = (NasAccount) account;
                    if (serverHashMap.containsKey(nasAccount.getUniqueID())) {
                        try {
                            QCL_Server tmpServer = serverHashMap.get(nasAccount.getUniqueID());
                            if (tmpServer != null) {
                                if( !nasAccount.getQid().equals(tmpServer.getQid()) ){
                                    nasAccount.update(tmpServer);
                                    nasAccount.setQid(tmpServer.getQid());
                                    nasAccount.setCloudDeviceBelongType(tmpServer.getCloudDeviceBelongType());
                                }

                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                            // Stop propagating exception, continue to next account
                        }
                    }
                }
            }

            // Views may only be changed on the main thread, so the redraw is posted to the main
            // looper after all the background work is done.
            handler.post(() -> {
                mDialog.dismiss();
                updateExpiredStatus();
                updateNasAccountList();
                updateDetailUI();
            });

        });
        executor.shutdown();

    }

    /**
     * Both callbacks redraw the header from the stored token. onQidSignIn also starts the sign-in
     * flow first, and its qid argument is not used.
     */
    private final QBW_QidTokenExpireCallback mOnQidTokenExpireCallback = new QBW_QidTokenExpireCallback() {
        @Override
        public void onQidSignIn(String qid) {
            QidLoginHelper.signInQID(mStartActivityLauncher, getActivity(), null, mQidAccountInfo, QidManagerActivity.REQUEST_CODE_MANAGE_DETAIL_QID_LOGIN);
            updateExpiredStatus();
        }

        @Override
        public void onRemoveQid() {
            updateExpiredStatus();
        }
    };

    /**
     * Only RESULT_OK redraws the header, the account list and the details. A cancel is only
     * logged, and other result codes are ignored.
     */
    private final ActivityResultCallback<ActivityResult> mSignInQidCallback = result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            updateExpiredStatus();
            updateNasAccountList();
            updateDetailUI();
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            DebugLog.log("Activity.RESULT_CANCELED");
        }
    };

    /**
     * Registration happens as a field initializer, during construction, because the
     * activity-result API requires it before the fragment is started.
     */
    private ActivityResultLauncher<Intent> mStartActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            mSignInQidCallback);

    /**
     * Any dialog already open in the shared manager is closed first, so only this confirmation is
     * shown. Exceptions from building or showing it are logged and not rethrown. Only the positive
     * button leads to doSignOut.
     */
    private void showSignOutDialog() {
        String title = mContext.getString(R.string.manage_qid_detail_sign_out_title);
        String msg = mContext.getString(R.string.manage_qid_detail_sign_out_msg, mNickName);
        try {
            QBU_DialogMgr.getInstance().closeDialog();
            QBU_DialogMgr.getInstance().createDialog(mContext, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveBtnStringResId(R.string.manage_qid_detail_sign_out_title)
                    .setPositiveBtnClickListener((innerDialog, which) -> {
                        innerDialog.dismiss();
                        doSignOut();
                    })
                    .setNegativeBtnStringResId(R.string.cancel)
                    .setNegativeBtnClickListener(null)
                    .setShowPositiveBtn(true)
                    .setShowNegativeBtn(true)
                    .show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void doSignOut() {
        // Sign-out needs the network. Without it the user gets a toast and nothing is changed.
        if(!QCL_NetworkCheck.networkIsAvailable(mContext)){
            Toast.makeText(getActivity(), R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        mDialog.showLoadingDialog(mContext);

        executor.execute(() -> {
            VlinkController1_1 vlinkController = new VlinkController1_1(mContext);
            NasAccountController nasAccountController = new NasAccountController(mContext);
            ArrayList<QCL_Server> serverList = nasAccountController.getServerList(mQidAccountInfo);
            // The log tag is the first six characters of the account info, or an empty string when
            // the info is null.
            String qid6 = mQidAccountInfo == null ? "" : mQidAccountInfo.subSequence(0, 6).toString();

            // The adapter list and the matching server list are only logged here. Neither one is
            // changed.
            ArrayList<BoundAccount> accountList = mBoundAccountAdapter.getAccountList();
            DebugLog.log(accountList.size() + " server from adapter, qid6:" + qid6);
            for(int j= 0; j< accountList.size(); j++){
                DebugLog.log(accountList.get(j).getAccountUserName() + " from adapter, qid6:" + qid6);
            }

            QidController qidController = new QidController(mContext);
            ArrayList<QCL_Server> matchingServerList = qidController.getMatchingServerList(mQidAccountInfo);
            DebugLog.log(matchingServerList.size() + " server from qidController, qid:" + mQidAccountInfo);
            for(int i = 0; i< matchingServerList.size(); i++){
                QCL_Server tmpServer = matchingServerList.get(i);
                DebugLog.log(tmpServer.getUsername() + "@" + tmpServer.getName() + " from qidController, qid:" + mQidAccountInfo);
            }

            DebugLog.log(serverList.size() + " server from serverController, qid6:" + qid6);
            // Each server stored for this account has its cloud info reset and is written back
            // without changing the saved order.
            for(int i = 0; i< serverList.size(); i++){
                QCL_Server tmpServer = serverList.get(i);
                DebugLog.log(tmpServer.getUsername() + "@" + tmpServer.getName() + " from serverController, qid6:" + qid6);
                DebugLog.log(tmpServer.getUsername() + "@" + tmpServer.getName() + " reset QID info.type:" + tmpServer.getCloudDeviceBelongType());
                serverList.get(i).resetQIDInfo();
                nasAccountController.updateServerNoChangeOrderToDB(serverList.get(i).getUniqueID(), serverList.get(i));
            }

            // The cloud sign-out and the deletion of the cached device list run only after every
            // listed server has been reset.
            QCL_CloudInfo cloudInfo = new QCL_CloudInfo("", mQidAccountInfo, "");
            vlinkController.signOutQid(cloudInfo, true);
            QCL_CloudUtil.deleteCloudDeviceListFromDB(mContext, mQidAccountInfo);

            handler.post(() -> {
                mDialog.dismiss();
                // getActivity returns null if the fragment was detached while the work ran, so the
                // back press that leaves this screen is sent only while it is still attached.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            });
        });
        executor.shutdown();
    }
}
