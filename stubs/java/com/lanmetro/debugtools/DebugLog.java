// Stand-in for the maker's library class DebugLog (not available): written from its callers.
package com.lanmetro.debugtools;

import android.content.Context;
import android.util.Log;

/**
 * App-wide debug log. Lines go to android.util.Log (tag "DebugLog") while enabled, and to the
 * LogReporter file while it records. The saved debug mode is in SharedPreferences "qcl_debug_log".
 */
public class DebugLog {
    private static final String TAG = "DebugLog";
    private static final String PREFS = "qcl_debug_log";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    private static volatile boolean sEnabled = false;

    public static void setEnable(boolean enable) {
        sEnabled = enable;
    }

    /** Also saves the choice as the debug mode. */
    public static void setEnable(Context context, boolean enable) {
        sEnabled = enable;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEBUG_MODE, enable).apply();
    }

    /** The saved debug mode, or defaultValue when none was saved. */
    public static boolean isEnableDebugMode(Context context, boolean defaultValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DEBUG_MODE, defaultValue);
    }

    public static void log(String message) {
        write(message);
    }

    public static void log(Throwable e) {
        write(e == null ? "null" : Log.getStackTraceString(e));
    }

    private static void write(String message) {
        LogReporter reporter = LogReporter.sharedInstance();
        if (!sEnabled && !reporter.isRecording()) {
            return;
        }
        String line = "[" + caller() + "] " + message;
        if (sEnabled) {
            Log.d(TAG, line);
        }
        reporter.write(line);
    }

    /** "Class.method:line" of the code that called log. */
    private static String caller() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(DebugLog.class.getName()) && !className.equals(Thread.class.getName())
                    && !className.startsWith("dalvik.") && !className.startsWith("java.lang.Thread")) {
                String simple = className.substring(className.lastIndexOf('.') + 1);
                return simple + "." + element.getMethodName() + ":" + element.getLineNumber();
            }
        }
        return "?";
    }
}
