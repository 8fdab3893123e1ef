// Stand-in for CameraX's ImageProxy (androidx.camera not served here): one camera frame, held as a YUV_420_888 image like a real camera's.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.SystemClock;

import java.nio.ByteBuffer;

/**
 * CameraX's ImageProxy is an interface, but here it is a class, and close() only runs the release
 * callback once without closing the wrapped Image as CameraX's does.
 */
public class ImageProxy {
    private final Image mImage;
    private final Runnable mOnClose;
    private boolean mClosed = false;

    ImageProxy(Bitmap frame, Runnable onClose) {
        mImage = new FrameImage(frame);
        mOnClose = onClose;
    }

    @ExperimentalGetImage
    public Image getImage() {
        return mImage;
    }

    public Image.Plane[] getPlanes() {
        return mImage.getPlanes();
    }

    public ImageInfo getImageInfo() {
        // The image file is taken as upright.
        return () -> 0;
    }

    public synchronized void close() {
        if (!mClosed) {
            mClosed = true;
            mOnClose.run();
        }
    }

    private static final class FrameImage extends Image {
        private final int mWidth;
        private final int mHeight;
        private final long mTimestamp = SystemClock.elapsedRealtimeNanos();
        private final Plane[] mPlanes;

        FrameImage(Bitmap frame) {
            mWidth = frame.getWidth();
            mHeight = frame.getHeight();
            int chromaWidth = (mWidth + 1) / 2;
            int chromaHeight = (mHeight + 1) / 2;
            int[] argb = new int[mWidth * mHeight];
            frame.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
            byte[] y = new byte[mWidth * mHeight];
            byte[] u = new byte[chromaWidth * chromaHeight];
            byte[] v = new byte[chromaWidth * chromaHeight];
            for (int row = 0; row < mHeight; row++) {
                for (int col = 0; col < mWidth; col++) {
                    int pixel = argb[row * mWidth + col];
                    // Transparent pixels are seen against white.
                    int alpha = pixel >>> 24;
                    int r = (((pixel >> 16) & 0xff) * alpha + 255 * (255 - alpha)) / 255;
                    int g = (((pixel >> 8) & 0xff) * alpha + 255 * (255 - alpha)) / 255;
                    int b = ((pixel & 0xff) * alpha + 255 * (255 - alpha)) / 255;
                    y[row * mWidth + col] = (byte) clamp((77 * r + 150 * g + 29 * b) >> 8);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int index = (row / 2) * chromaWidth + col / 2;
                        u[index] = (byte) clamp(((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                        v[index] = (byte) clamp(((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    }
                }
            }
            mPlanes = new Plane[] {
                    new FramePlane(y, mWidth), new FramePlane(u, chromaWidth), new FramePlane(v, chromaWidth)};
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        // Abstract but hidden in the framework, so not marked @Override.
        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return mPlanes;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Each plane here has a pixel stride of 1 and a row stride equal to its width, with no
     * padding; real camera YUV_420_888 frames may have padded rows and a chroma pixel stride of 2.
     */
    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;

        FramePlane(byte[] data, int rowStride) {
            mBuffer = ByteBuffer.wrap(data);
            mRowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
