/*
 * Builds the intent that opens QidLoginActivity, carrying an optional target server, an optional
 * assigned QID with its sign-in site, and the request code. It then starts the activity through an
 * ActivityResult launcher when one is given, and through startActivityForResult otherwise.
 */
package com.zendavel.qnapauthenticator.qid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.debugtools.DebugLog;

public class QidLoginHelper {

    public static void signInQID(final Activity crtActivity, final QCL_Server serverQID, String assignedQid, int requestCode) {
        signInQID(null, crtActivity, serverQID, assignedQid, requestCode);
    }
    public static void signInQID(final ActivityResultLauncher<Intent> startActivityLauncher, final Activity crtActivity, final QCL_Server serverQID, String assignedQid, int requestCode) {

        if (crtActivity == null) {
            DebugLog.log("activity is null. Unable to start QidLoginActivity");
            return;
        }

        Intent intent = new Intent();
        Bundle data = new Bundle();

        if (serverQID != null)
            data.putParcelable(QidLoginActivity.EXTRA_KEY_TARGET_SERVER, serverQID);
        // A null or empty QID adds neither the QID nor the site, so QidLoginActivity reads an
        // empty site.
        if (assignedQid != null && !assignedQid.isEmpty()) {
            data.putString(QidLoginActivity.EXTRA_KEY_ASSIGNED_QID, assignedQid);
            data.putString(QidLoginActivity.EXTRA_KEY_WEBVIEW_LOGIN_URL_SITE, QCL_CloudUtil.getSigninSiteByQid(crtActivity, assignedQid));
        }

        // Always added so the login screens can pick their title and result handling; the same
        // value is used as the startActivityForResult code.
        data.putInt(QidLoginActivity.EXTRA_KEY_REQUEST_CODE, requestCode);

        intent.putExtras(data);

        intent.setClass(crtActivity, QidLoginActivity.class);

        // The four-argument overload passes a null launcher, so it always goes through
        // startActivityForResult.
        if (startActivityLauncher != null) {
            startActivityLauncher.launch(intent);
        } else {
            crtActivity.startActivityForResult(intent, requestCode);
        }

    }

}
