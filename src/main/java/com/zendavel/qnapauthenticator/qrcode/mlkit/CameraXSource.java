/*
 * Runs the back camera through CameraX, showing a live preview and feeding frames to an ML Kit
 * barcode scanner. Each frame with a decodable code is reported to the listener while scanning is
 * on. startCamera binds the preview and analysis to a lifecycle owner, pauseCamera freezes the
 * last frame in an image view and unbinds the camera, and release stops everything and closes the
 * scanner. The mIsScanning flag is shared between these calls and the async scan callbacks, and it
 * gates whether results reach the listener.
 */
package com.zendavel.qnapauthenticator.qrcode.mlkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.lanmetro.debugtools.DebugLog;

public class CameraXSource {

    public interface Listener {
        void onQRCodeScanned(String qrCodeData);
    }

    private final androidx.camera.view.PreviewView mPreviewView;
    private final android.widget.ImageView mPausePreviewIv;
    private final Listener mListener;
    private final com.google.mlkit.vision.barcode.BarcodeScanner mScanner =
            com.google.mlkit.vision.barcode.BarcodeScanning.getClient();
    private androidx.camera.lifecycle.ProcessCameraProvider mCameraProvider = null;
    /**
     * Set once the camera is bound and cleared by pause and release, so scan results still in
     * flight after those calls are dropped.
     */
    private boolean mIsScanning = false;

    public CameraXSource(androidx.camera.view.PreviewView previewView, android.widget.ImageView pausePreviewIv, Listener listener) {
        mPreviewView = previewView;
        mPausePreviewIv = pausePreviewIv;
        mListener = listener;
    }

    public void startCamera(LifecycleOwner lifecycleOwner) {
        // Both views are required, since starting shows the preview and hides the frozen-frame
        // image.
        if (mPreviewView == null || mPausePreviewIv == null || mPreviewView.getContext() == null) {
            DebugLog.log("PreviewView is null");
            return;
        }
        Context context = mPreviewView.getContext();
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        mPreviewView.setVisibility(View.VISIBLE);
        mPausePreviewIv.setVisibility(View.GONE);
        mPausePreviewIv.setImageBitmap(null);
        // The listener runs on the main thread once the provider is ready. Any earlier binding is
        // removed first, so repeated calls do not stack use cases.
        cameraProviderFuture.addListener(() -> {
            try {
                if (mCameraProvider != null) {
                    mCameraProvider.unbindAll();
                }
                mCameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

                // Keep-only-latest drops frames that arrive while one is being analyzed. The next
                // frame is delivered only after the current ImageProxy is closed.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new android.util.Size(1280, 720))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                // Analysis runs on the main executor, so the listener is also called on the main
                // thread.
                imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(context), this::processImageProxy);

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                mCameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis);
                mIsScanning = true;

            } catch (Exception exception) {
                DebugLog.log(exception);
            }
        }, ContextCompat.getMainExecutor(context));
    }

    public void pauseCamera() {
        // With no rendered preview bitmap there is nothing to freeze, so the method returns and
        // the camera keeps running.
        Bitmap bitmap = mPreviewView.getBitmap();
        if (bitmap == null)
            return;

        // The provider is cleared after unbinding, so the next startCamera fetches it again.
        if (mCameraProvider != null) {
            mCameraProvider.unbindAll();
            mCameraProvider = null;
        }

        mPausePreviewIv.setImageBitmap(bitmap);
        mPreviewView.setVisibility(View.GONE);
        mPausePreviewIv.setVisibility(View.VISIBLE);
        mIsScanning = false;
    }

    /**
     * The scanner is closed here and never recreated, so this instance should not be started again
     * after release.
     */
    public void release() {
        mIsScanning = false;
        mScanner.close();
        if (mCameraProvider != null) {
            mCameraProvider.unbindAll();
            mCameraProvider = null;
        }
    }

    @ExperimentalGetImage
    private void processImageProxy(ImageProxy imageProxy) {
        if (imageProxy == null || imageProxy.getImage() == null) {
            DebugLog.log("ImageProxy or image is null");
            return;
        }
        // A frame without planes cannot be converted, so it is closed at once to let the next
        // frame in.
        if (imageProxy.getPlanes().length == 0) {
            imageProxy.close();
            return;
        }
        InputImage inputImage;
        try {
            // A conversion failure is logged and the frame closed, so analysis moves on to the
            // next frame.
            inputImage = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
        } catch (Exception e) {
            DebugLog.log(e);
            imageProxy.close();
            return;
        }
        mScanner.process(inputImage)
                .addOnSuccessListener(barcodes -> {
                    for (Barcode barcode : barcodes) {
                        String rawValue = barcode.getRawValue();
                        if (rawValue == null) {
                            continue;
                        }
                        // Only the first barcode with a raw value is reported. Barcodes with a
                        // null raw value are skipped.
                        if (mListener != null && mIsScanning) {
                            mListener.onQRCodeScanned(rawValue);
                        }
                        imageProxy.close();
                        break;
                    }
                })
                .addOnFailureListener(e -> DebugLog.log(e))
                .addOnCompleteListener(task -> imageProxy.close());
    }
}
