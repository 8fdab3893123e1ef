// Stand-in for CameraX's UseCase (androidx.camera not served here): what ProcessCameraProvider binds; each takes the camera's frames.
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase {
    // Called by the stand-in ProcessCameraProvider, on the main thread, with each camera frame.
    public abstract void onFrame(Bitmap frame);
}
