// Stand-in for CameraX's ProcessCameraProvider (androidx.camera not served here): the camera is the image file named by the system property "qauth.camera.image".
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProcessCameraProvider {
    private static final String CAMERA_IMAGE_PROPERTY = "qauth.camera.image";
    private static final long FRAME_INTERVAL_MS = 200;
    private static ProcessCameraProvider sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<UseCase> mBoundUseCases = new ArrayList<>();
    private final Runnable mFrameTask = this::deliverFrame;
    private final LifecycleEventObserver mLifecycleObserver = (owner, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            unbindAll();
        }
    };
    private LifecycleOwner mLifecycleOwner;

    private ProcessCameraProvider(Context appContext) {
        mAppContext = appContext;
    }

    // One provider per process (a new application context, as in a new test, gets a new one).
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new ProcessCameraProvider(appContext);
        }
        return Futures.immediateFuture(sInstance);
    }

    // Must be called on the main thread. Frames flow while the owner is started; it being destroyed unbinds all.
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Cannot bind to a destroyed lifecycle");
        }
        if (mLifecycleOwner != lifecycleOwner) {
            // The one camera goes over to the new owner.
            unbindAll();
            mLifecycleOwner = lifecycleOwner;
            lifecycleOwner.getLifecycle().addObserver(mLifecycleObserver);
        }
        Collections.addAll(mBoundUseCases, useCases);
        mMainHandler.removeCallbacks(mFrameTask);
        mMainHandler.post(mFrameTask);
    }

    public void unbindAll() {
        mBoundUseCases.clear();
        mMainHandler.removeCallbacks(mFrameTask);
        if (mLifecycleOwner != null) {
            mLifecycleOwner.getLifecycle().removeObserver(mLifecycleObserver);
            mLifecycleOwner = null;
        }
    }

    private void deliverFrame() {
        if (mBoundUseCases.isEmpty()) {
            return;
        }
        mMainHandler.postDelayed(mFrameTask, FRAME_INTERVAL_MS);
        if (!mLifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        // The file is read for every frame, so a new image is seen as soon as the property or file changes.
        // It is read as bytes: BitmapFactory.decodeFile needs java.io opened to Robolectric on Java 17.
        String path = System.getProperty(CAMERA_IMAGE_PROPERTY);
        Bitmap frame = null;
        try {
            byte[] data = path == null ? null : Files.readAllBytes(Paths.get(path));
            frame = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException | InvalidPathException e) {
            // No readable image: the camera sees nothing.
        }
        if (frame == null) {
            return;
        }
        for (UseCase useCase : new ArrayList<>(mBoundUseCases)) {
            useCase.onFrame(frame);
        }
    }
}
