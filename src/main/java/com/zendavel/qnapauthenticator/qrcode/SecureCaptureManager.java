/*
 * Adapts the barcode library's capture manager for a QR scan screen. Each decoded result goes to a
 * listener that is set after construction. A camera failure shows a dialog that closes the
 * activity.
 */
package com.zendavel.qnapauthenticator.qrcode;

import android.app.Activity;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.debugtools.DebugLog;

public class SecureCaptureManager extends CaptureManager {
    /**
     * Kept so the error dialog can load strings and finish the screen that owns the scanner.
     */
    private Activity mActivity;
    private ResultListener mResultListener = null;
    public SecureCaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
        mActivity = activity;
    }

    public interface ResultListener{
        public void onCaptureResult(BarcodeResult rawResult);
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        if (mResultListener != null){
            mResultListener.onCaptureResult(rawResult);
        }
    }

    @Override
    protected void displayFrameworkBugMessageAndExit(String error) {
        try {
            String title = mActivity.getString(R.string.qr_code_no_camera_permission_title);
            String message = mActivity.getString(R.string.qr_code_no_camera_permission_msg);
            QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setCancelListener(dlgInterface->{
                        mActivity.finish();
                    })
                    .setPositiveBtnStringResId(R.string.str_close)
                    .setPositiveBtnClickListener((dlgInterface, actionid)->{
                        mActivity.finish();
                    })
                    .setShowPositiveBtn(true)
                    .show();
        }catch (Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Call before scanning begins, because results that arrive while no listener is set are not
     * kept.
     */
    public void setResultListener(ResultListener listener){
        mResultListener = listener;
    }
}
