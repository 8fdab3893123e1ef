/*
 * Logs any uncaught exception, then passes it to the default handler that was installed when this
 * handler was constructed. Construct this handler before installing it as the default.
 */
package com.zendavel.qnapauthenticator.common;

import android.os.Looper;

import com.lanmetro.debugtools.DebugLog;

public class CustomDefaultUncaughtHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    public CustomDefaultUncaughtHandler() {
        this.defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        System.out.println("You crashed thread " + t.getName());
        System.out.println("Exception was: " + e);
        DebugLog.log(e);
        e.printStackTrace();
        // Only exceptions on the main thread reach the saved default handler; exceptions on other
        // threads are logged only.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (this.defaultUncaughtExceptionHandler != null) {
                this.defaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    }
}
