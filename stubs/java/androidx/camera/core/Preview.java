// Stand-in for CameraX's Preview (androidx.camera not served here): passes the camera's frames to a surface provider.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {

    // The real provider is handed a SurfaceRequest; the stand-in camera hands it each frame instead.
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    private SurfaceProvider mSurfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        mSurfaceProvider = surfaceProvider;
    }

    @Override
    public void onFrame(Bitmap frame) {
        if (mSurfaceProvider != null) {
            mSurfaceProvider.onFrame(frame);
        }
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
