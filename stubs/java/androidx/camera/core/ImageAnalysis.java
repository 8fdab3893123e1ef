// Stand-in for CameraX's ImageAnalysis (androidx.camera not served here): hands camera frames to an analyzer on its executor.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final AtomicBoolean mFrameOpen = new AtomicBoolean(false);
    private Executor mExecutor;
    private Analyzer mAnalyzer;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    @Override
    public void onFrame(Bitmap frame) {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            executor = mExecutor;
            analyzer = mAnalyzer;
        }
        // As with STRATEGY_KEEP_ONLY_LATEST, a frame arriving while the last one is still open is dropped.
        if (analyzer == null || !mFrameOpen.compareAndSet(false, true)) {
            return;
        }
        ImageProxy image = new ImageProxy(frame, () -> mFrameOpen.set(false));
        executor.execute(() -> analyzer.analyze(image));
    }

    public static final class Builder {
        // The stand-in camera's frames keep the size of its image file.
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        // Frames are always handled as with STRATEGY_KEEP_ONLY_LATEST.
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
