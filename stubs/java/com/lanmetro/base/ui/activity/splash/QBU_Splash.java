// Stand-in for the maker's library class QBU_Splash (not available): written from its callers.
package com.lanmetro.base.ui.activity.splash;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Splash screen: shows the subclass's layout (or its splash image) and, after the timeout, runs
 * mainRunnable. By default that runs mainTask and, when it allows, opens getNextPageIntent and
 * closes the splash. Subclasses may replace mainRunnable in their constructor.
 */
public abstract class QBU_Splash extends AppCompatActivity {
    private static final int DEFAULT_TIMEOUT_MS = 1000;

    protected Runnable mainRunnable;
    private int mTimeout = DEFAULT_TIMEOUT_MS;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeoutRunnable = () -> {
        if (mainRunnable != null) {
            mainRunnable.run();
        }
    };

    public QBU_Splash() {
        mainRunnable = () -> {
            if (!isFinishing() && mainTask()) {
                gotoNextPage();
            }
        };
    }

    protected abstract int getIDimgLandscapeSplash();

    protected abstract int getIDimgProtraitSplash();

    /** Where the splash goes; null only closes the splash. */
    protected abstract Intent getNextPageIntent();

    /** Layout of the splash; 0 shows the splash image for the current orientation. */
    protected int getIdContentLayout() {
        return 0;
    }

    /** Milliseconds from onCreate to mainRunnable; set it before onCreate. */
    protected void setTimeout(int timeoutMs) {
        mTimeout = timeoutMs;
    }

    /** Work to finish before leaving the splash; false stays on the splash. */
    protected boolean mainTask() {
        return true;
    }

    protected void gotoNextPage() {
        Intent intent = getNextPageIntent();
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            // The window is already set up; the splash keeps the theme's bar.
        }
        int layoutId = getIdContentLayout();
        if (layoutId != 0) {
            setContentView(layoutId);
        } else {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int imageId = landscape ? getIDimgLandscapeSplash() : getIDimgProtraitSplash();
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (imageId != 0) {
                imageView.setImageResource(imageId);
            }
            setContentView(imageView);
        }
        mHandler.postDelayed(mTimeoutRunnable, mTimeout);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        super.onDestroy();
    }
}
