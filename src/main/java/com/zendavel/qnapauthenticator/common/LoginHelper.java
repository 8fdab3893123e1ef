package com.zendavel.qnapauthenticator.common;

import android.text.TextUtils;

import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

public class LoginHelper {

    /**
     * Replaces error code 2 with 97 when the server reported a device name,
     * the cloud vlink status is 1 and the account has no QID.
     */
    public static void checkErrorCode(NasAccount account, QBW_CommandResultController rsp) {
        String nasName = QCL_QNAPCommonResource.getDeviceNameFromServer(account);
        // rsp is changed in place. If any of the four conditions fails, its error code stays as it
        // was.
        if((rsp.getErrorCode() == 2) && !TextUtils.isEmpty(nasName) &&
                (rsp.getCloudWithVlinkStatus() == 1) && account.getQid().isEmpty()) {
            rsp.setErrorCode(97);
        }
    }

}
