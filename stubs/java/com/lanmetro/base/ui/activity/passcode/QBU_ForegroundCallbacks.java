// Stand-in for the maker's library class QBU_ForegroundCallbacks (not available): written from its callers.
package com.lanmetro.base.ui.activity.passcode;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app comes to the foreground, goes to the background, or shows another
 * activity while in the foreground. The app counts as in the background when no activity has
 * resumed within a short delay after one paused.
 */
public class QBU_ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final long BACKGROUND_CHECK_DELAY_MS = 500;

    protected static QBU_ForegroundCallbacks instance = null;

    public interface Listener {
        void onBecameForeground(Activity activity);

        void onBecameBackground();

        void onForegroundActivitySwitch(Activity activity);
    }

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mForeground = false;
    private boolean mPaused = true;
    private String mLastActivityName = "";
    private final Runnable mBackgroundCheck = () -> {
        if (mForeground && mPaused) {
            mForeground = false;
            for (Listener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    };

    private static Application sApplication = null;

    /**
     * Creates and registers the callbacks on the first call; later calls return the same one (a new
     * Application, as in a new test, gets new ones).
     */
    public static QBU_ForegroundCallbacks init(Application application) {
        if (instance == null || sApplication != application) {
            instance = new QBU_ForegroundCallbacks();
            sApplication = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static QBU_ForegroundCallbacks get() {
        if (instance == null) {
            throw new IllegalStateException("QBU_ForegroundCallbacks is not initialised, call init first");
        }
        return instance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isForeground() {
        return mForeground;
    }

    /** Class name of the activity that resumed last; empty before any did. */
    public String getLastActivityName() {
        return mLastActivityName;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mPaused = false;
        mLastActivityName = activity.getClass().getName();
        mHandler.removeCallbacks(mBackgroundCheck);
        boolean wasBackground = !mForeground;
        mForeground = true;
        for (Listener listener : mListeners) {
            if (wasBackground) {
                listener.onBecameForeground(activity);
            } else {
                listener.onForegroundActivitySwitch(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mPaused = true;
        mHandler.removeCallbacks(mBackgroundCheck);
        mHandler.postDelayed(mBackgroundCheck, BACKGROUND_CHECK_DELAY_MS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
