// Stand-in for ML Kit's InputImage (ML Kit's native code can't run on the JVM): a camera frame for the scanner stand-in.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

public class InputImage {
    private final Image mMediaImage;

    private InputImage(Image mediaImage) {
        mMediaImage = mediaImage;
    }

    // The rotation does not matter to finding a code, so it is not kept.
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 images are supported");
        }
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mMediaImage;
    }
}
