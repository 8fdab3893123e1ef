/*
 * After a QID sign-in, fetches the account's own, shared and organization cloud device lists on a
 * worker thread, saves them, converts them into the server list, then closes the screen on the
 * main thread with a result chosen by the request code. showQidExistDlg drives this path:
 * mergeCloudDeviceListToServerList fills mQclServerList and the fetch flags, and
 * showQidSigninSuccessDlg reads both. composeCloudServerUrl appends query flags that tell the
 * sign-in page whether the app already holds accounts or OTP entries.
 */
package com.zendavel.qnapauthenticator.qid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.UILApplication;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccountDao;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.qid.QBW_QidLoginFragment;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QidLoginFragment extends QBW_QidLoginFragment {

    private static final String QID_LOGIN_PARAMS_QAUTH_ACCOUNT = "&qauth_app=true";
    private static final String QID_LOGIN_PARAMS_QAUTH_OTP = "&qauth_totp=true";

    @Override
    protected boolean init(ViewGroup contaienView) {
        boolean result = super.init(contaienView);
        // Created after super.init from the container's context; merge uses this controller for
        // its database writes.
        mQidController = new QidController(contaienView.getContext());
        return result ;
    }

    @Override
    public String getActionBarTitleString() {
        // Yields -1 when no request code was passed, which falls through to the manual-add title.
        int requestCode = requireActivity().getIntent().getIntExtra(QidLoginActivity.EXTRA_KEY_REQUEST_CODE, -1);
        if (requestCode == QidManagerActivity.REQUEST_CODE_MANAGE_DETAIL_QID_LOGIN ||
                requestCode == QidManagerActivity.REQUEST_CODE_MANAGE_QID_LOGIN) {
            return getString(R.string.manage_qid_sign_in_header);//Sign in to QNAP ID
        }
        return getString(R.string.manually_add_account_title);
    }

    @Override
    protected void showQidSigninSuccessDlg(){

        // Request code 11 shows a dialog and returns the signed-in QID to QidManagerActivity; code
        // 12 and every other value take the else branch.
        if(getActivity() != null && getActivity().getIntent().getIntExtra(QidLoginActivity.EXTRA_KEY_REQUEST_CODE, -1) == QidManagerActivity.REQUEST_CODE_MANAGE_QID_LOGIN){
            DebugLog.log("Activity.RESULT_OK");
            String title = getString(R.string.qid_signin_success);
            String message = getString(R.string.manage_qid_sign_in_success_des, QCL_CloudUtil.getNickInfo(mActivity,mQid));
            QBU_DialogManagerV2.showMessageDialog(mActivity, title, message, R.string.ok, (dialog, which) -> {
                Intent intentData = new Intent();
                intentData.putExtra("Result_data_logged_in_qid", mQid);
                mActivity.setResult(Activity.RESULT_OK, intentData);
                mActivity.finish();
            });

        }else{
            // When a target-server callback exists, the screen closes only if mIsTargetServerMatch
            // is set; otherwise it stays open and no result is set.
            if(qidLoginActivity!=null && qidLoginActivity.getTargetServerCallback()!=null){
                if(mIsTargetServerMatch){
                    mActivity.finish();
                }
            }else{
                // With no callback, the display name and the merged server list are returned as
                // the result.
                Intent intentData = new Intent();
                intentData.putExtra("QID display name", mVlinkController.getQIDDisplayName());
                intentData.putExtra("QID server list", mQclServerList);
                mActivity.setResult(Activity.RESULT_OK, intentData);
                mActivity.finish();
            }
        }
    }

    @Override
    protected void showQidExistDlg(){
        showProgressDialog(true);
        // Each call creates a new single-thread executor so the network fetches run off the main
        // thread; calling shutdown right after execute lets the queued task finish and then
        // releases the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            mergeCloudDeviceListToServerList();
            // Dialog and progress calls are posted back to the main looper because they touch the
            // UI.
            mainHandler.post(() -> {
                // Only the own and shared fetches decide success here; a failed organization fetch
                // still leads to the success path.
                if (mIsFetchMyDeviceList && mIsFetchSharedDeviceList) {
                    showProgressDialog(false);
                    showQidSigninSuccessDlg();
                } else {
                    showProgressDialog(false);
                    QBW_QidHelper.showGetCloudListFailedDlg(mActivity);
                }
            });
        });
        executorService.shutdown();
    }

    @Override
    protected void mergeCloudDeviceListToServerList(){
        DebugLog.log("[QidLogin]---QBW_QidLogin mergeCloudDeviceListToServerList()");
        ArrayList<CloudDeviceInfo> deviceInfoList = new ArrayList<>();
        // The list is cleared so that a repeated call does not keep servers from an earlier run.
        if(mQclServerList==null){
            mQclServerList = new ArrayList<>();
        }else{
            mQclServerList.clear();
        }
        int type;
        // Only the QID is filled in on the cloud info used for all three fetches.
        QCL_CloudInfo qclCloudInfo = new QCL_CloudInfo("",mQid,"");
        mIsFetchMyDeviceList = mVlinkController.fetchMyDeviceList(qclCloudInfo);
        if (mIsFetchMyDeviceList && mVlinkController.getMyDeviceList() != null) {
            deviceInfoList.addAll(mVlinkController.getMyDeviceList());
        }
        mIsFetchSharedDeviceList = mVlinkController.fetchSharedDeviceList(qclCloudInfo);
        if (mIsFetchSharedDeviceList && mVlinkController.getSharedToMeDeviceList() != null) {
            deviceInfoList.addAll(mVlinkController.getSharedToMeDeviceList());
        }
        mIsFetchOrganizationDeviceList = mVlinkController.fetchOrganizationDeviceList(qclCloudInfo);
        if(mIsFetchOrganizationDeviceList&&mVlinkController.getOrganizationDeviceList()!=null){
            deviceInfoList.addAll(mVlinkController.getOrganizationDeviceList());
        }
        //Replace the stored cloud device list of this QID with the fetched one, only when the own
        //and shared fetches succeeded (what showQidExistDlg counts as success), so that a failed
        //own or shared fetch drops no stored devices.
        if(mIsFetchMyDeviceList || mIsFetchSharedDeviceList || mIsFetchOrganizationDeviceList){
            if(mIsFetchMyDeviceList && mIsFetchSharedDeviceList){
                mQidController.deleteCloudDeviceListFromDB(mQid);
                mQidController.writeCloudDeviceIntoDB(mQid,mAccessToken,mRefreshToken,deviceInfoList);
            }
        }else{
            // When all three fetches fail, the server list stays empty and nothing is written or
            // updated.
            return;
        }

        // Example: 2 own devices and 1 shared device give 3 servers in that order; belong types 0,
        // 1 and 4 pass through unchanged, and any other value maps to -1.
        for(int i=0;i<deviceInfoList.size();i++){
            CloudDeviceInfo cloudDeviceInfo = deviceInfoList.get(i);
            switch (cloudDeviceInfo.getBelongType()) {
                case 0://MyQnap
                    type = 0;
                    break;
                case 1://SharedQnap
                    type = 1;
                    break;
                case 4://Organization
                    type = 4;
                    break;
                default:
                    type = -1;
                    break;
            }
            // Each device is tagged with the signed-in QID before it is copied into a server.
            cloudDeviceInfo.setQid(mQid);
            mQclServerList.add(copyCloudDeviceToServer(cloudDeviceInfo, type));
        }
        //Update cloud device to server
        mQidController.updateSimilarCloudDeviceToServer(mQid,deviceInfoList);
    }

    @Override
    protected boolean compareTargetServerWithCloudDeviceList(){
        return compareTargetServerWithCloudDeviceList(false);
    }

    @Override
    protected String composeCloudServerUrl(int webAppRecordId) {
        String cloudSiteParams = super.composeCloudServerUrl(webAppRecordId);

        Context context = UILApplication.getGlobalApplicationContext();

        QBW_ServerController controller = new QBW_ServerController(context);

        // The saved server count plus the count of stored cloud account rows decides the account
        // flag.
        final int serviceCount = controller.getSeverListCount();

        final Integer qcloudCount;
        QCloudAccountDao qCloudAccountDao = QAuthRoomDb.Companion.invoke(context).qCloudAccounts();
        // Blocks the calling thread until the Room count query returns; a null result is counted
        // as zero below.
        qcloudCount = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking((completion) -> qCloudAccountDao.getCountSuspend(completion));

        // Example: 0 servers and 2 cloud accounts give 2, so "&qauth_app=true" is appended; 0
        // servers with a null count add nothing.
        int accountCount = serviceCount + (qcloudCount == null ? 0 : qcloudCount);
        if(accountCount > 0){
            cloudSiteParams += QID_LOGIN_PARAMS_QAUTH_ACCOUNT;
        }

        int otpCount = OTPDatabaseHelper.entryNum(context);
        // Appended after the account flag, so both can be present, for example base +
        // "&qauth_app=true&qauth_totp=true".
        if(otpCount > 0){
            cloudSiteParams += QID_LOGIN_PARAMS_QAUTH_OTP;
        }

        return cloudSiteParams;
    }
}
