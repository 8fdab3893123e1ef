// Stand-in for the maker's library class QBW_QidHelper (not available): written from its callers.
package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;

import java.util.ArrayList;

/** QID chores shared by the QID screens. */
public class QBW_QidHelper {
    private static final int TOKEN_EXPIRED = 1013001;
    private static final int TOKEN_INVALID = 9000001;

    /**
     * Fetches the cloud devices of the QID (null: of every stored QID) and stores them and their
     * match with the saved servers. Runs on the calling thread (not the main one). When a QID's
     * sign-in expired and showExpiredDialog, asks on the activity whether to sign in again
     * (callback.onQidSignIn); a QID no longer stored gives callback.onRemoveQid.
     */
    public static void refreshCloudDevice(String qid, QBW_QidController qidController, VlinkController1_1 vlinkController,
                                          Activity activity, QBW_QidTokenExpireCallback callback, boolean showExpiredDialog) {
        if (activity == null) {
            return;
        }
        ArrayList<String> storedQids = QCL_CloudUtil.getQidListFromDB(activity);
        ArrayList<String> qids = new ArrayList<>();
        if (qid == null) {
            qids.addAll(storedQids);
        } else if (storedQids.stream().anyMatch(qid::equalsIgnoreCase)) {
            qids.add(qid);
        } else if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onRemoveQid);
            return;
        }
        for (String each : qids) {
            QCL_CloudInfo cloudInfo = new QCL_CloudInfo("", each, "");
            ArrayList<CloudDeviceInfo> devices = new ArrayList<>();
            boolean fetched = false;
            if (vlinkController.fetchMyDeviceList(cloudInfo)) {
                devices.addAll(vlinkController.getMyDeviceList());
                fetched = true;
            }
            if (vlinkController.fetchSharedDeviceList(cloudInfo)) {
                devices.addAll(vlinkController.getSharedToMeDeviceList());
                fetched = true;
            }
            if (vlinkController.fetchOrganizationDeviceList(cloudInfo)) {
                devices.addAll(vlinkController.getOrganizationDeviceList());
                fetched = true;
            }
            if (fetched) {
                for (CloudDeviceInfo device : devices) {
                    device.setQid(each);
                }
                qidController.deleteCloudDeviceListFromDB(each);
                qidController.writeCloudDeviceIntoDB(each, QCL_CloudUtil.getAccessToken(activity, each, ""), "", devices);
                qidController.updateSimilarCloudDeviceToServer(each, devices);
            } else if (showExpiredDialog && callback != null && (vlinkController.getErrorCode() == TOKEN_EXPIRED
                    || vlinkController.getErrorCode() == TOKEN_INVALID)) {
                activity.runOnUiThread(() -> showExpiredDlg(activity, each, callback));
            }
        }
    }

    public static void showGetCloudListFailedDlg(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        QBU_DialogManagerV2.showMessageDialog(activity, activity.getString(R.string.qid_signin_failed_server_error),
                activity.getString(R.string.qid_signin_failed_server_error_message));
    }

    private static void showExpiredDlg(Activity activity, String qid, QBW_QidTokenExpireCallback callback) {
        if (activity.isFinishing()) {
            return;
        }
        String message = String.format(activity.getString(R.string.qid_expired_message), QCL_CloudUtil.getNickInfo(activity, qid));
        QBU_DialogMgr.getInstance().closeDialog();
        QBU_DialogMgr.getInstance().createDialog(activity, QBU_DialogDef.MessageDialog)
                .setTitle(activity.getString(R.string.qid_expired))
                .setMessage(message)
                .setPositiveBtnStringResId(R.string.yes)
                .setPositiveBtnClickListener((dialog, which) -> callback.onQidSignIn(qid))
                .setNegativeBtnStringResId(R.string.no)
                .setNegativeBtnClickListener((dialog, which) -> {
                })
                .setShowPositiveBtn(true)
                .setShowNegativeBtn(true)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .show();
    }
}
