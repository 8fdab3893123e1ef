// Stand-in for CameraX's CameraSelector (androidx.camera not served here): the stand-in camera is the only camera.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
