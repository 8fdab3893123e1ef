// Stand-in for CameraX's PreviewView (androidx.camera not served here): a FrameLayout that shows the stand-in camera's frames.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final ImageView mFrameView;
    private Bitmap mFrame;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrameView = new ImageView(context);
        mFrameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mFrameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return this::showFrame;
    }

    // The frame last shown, or null before the camera has shown one.
    public Bitmap getBitmap() {
        return mFrame;
    }

    private void showFrame(Bitmap frame) {
        mFrame = frame;
        mFrameView.setImageBitmap(frame);
    }
}
