// Stand-in for CameraX's ImageInfo (androidx.camera not served here): facts about one camera frame.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
