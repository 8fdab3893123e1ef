/*
 * Hosts the QR code scanning fragment in a toolbar activity and relays outside events to it. Push
 * notification broadcasts are decrypted and, when they describe a session, handed to the fragment.
 * Results from the QID login screen either start a connection search for the matched NAS account
 * or restart the scanner.
 */
package com.zendavel.qnapauthenticator.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

public class ScanQRcodeActivity extends QBU_Toolbar{
    private ScanQRcodeFragment mScanQRcodeFragment=null;
    public static final int REQUEST_CODE_QID_LOGIN=1;
    /**
     * Local broadcasts are routed through onNewIntent, so a broadcast and a delivered intent are
     * handled the same way.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNewIntent(intent);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The data extra is encrypted. After decryption, only payloads containing SESSION are
        // parsed into a push notification. A null fragment drops the notification.
        if(intent.hasExtra("data")){
            String rawData = intent.getStringExtra("data");
            String jsonData = new QAuthHelper().decryptAesEncryptionString(rawData,this);
            if(jsonData.contains("SESSION")) {
                QAuthPushNotification pushNotification = new QAuthHelper().parsePushNotification(jsonData);
                if(mScanQRcodeFragment!=null){
                    mScanQRcodeFragment.onNotificationReceived(pushNotification);

                }
            }
        }
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // The fragment is created here before the receiver is registered, so a broadcast that
        // arrives later finds it set.
        mScanQRcodeFragment =new ScanQRcodeFragment();
        replaceFragmentToMainContainer(mScanQRcodeFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        setupBroadcastReceiver();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode== REQUEST_CODE_QID_LOGIN){
            if(resultCode==RESULT_OK){
                DebugLog.log("Activity.RESULT_OK");
            }else if(resultCode==10){
                DebugLog.log("Target match");
                QCL_Server server=data.getParcelableExtra("Result_data_match_server");
                if(server instanceof NasAccount){
                    NasAccount nasAccount=(NasAccount)server;
                    mScanQRcodeFragment.searchAvailableConnection(nasAccount);
                }

            }else if(resultCode==11){       //restart the scan
                // Both a non-matching target (result code 11) and a cancelled login restart the
                // scanner, so scanning resumes either way.
                DebugLog.log("Target not match");
                mScanQRcodeFragment.restartScanner();
            }else if(resultCode==RESULT_CANCELED) { //Restart scanner if the user cancel QID login page
                DebugLog.log("Activity.RESULT_CANCELED");
                mScanQRcodeFragment.restartScanner();
            }
        }else if(requestCode== 20501){
            mScanQRcodeFragment.onNotificationSettingFinished();
        }

    }
    private void setupBroadcastReceiver() {
        LocalBroadcastManager bm;
        bm = LocalBroadcastManager.getInstance(this);
        // Only broadcasts with this action reach the receiver. It is unregistered in onDestroy,
        // which pairs with this registration.
        IntentFilter filter = new IntentFilter("push_notification_action_binding");
        bm.registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    @Override
    protected boolean processBackPressed() {
        return false;
    }

}
