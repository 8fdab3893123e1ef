// Stand-in for the maker's library class LogReporter (not available): written from its callers.
package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Diagnostic log recorder. Its on/off switch and filter are kept in SharedPreferences
 * "qcl_log_reporter". While recording, DebugLog lines are appended to a file in the app's external
 * files folder "Log" (files folder "Log" when there is no external one); a file past 5 MB is
 * followed by a new one. zipLogger packs the files into one zip in the cache folder.
 */
public class LogReporter {
    private static final String PREFS = "qcl_log_reporter";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_FILTER = "filter";
    private static final String LOG_DIR_NAME = "Log";
    private static final long MAX_FILE_BYTES = 5L * 1024 * 1024;
    private static final LogReporter sInstance = new LogReporter();
    private static volatile StateChangeListener sListener;

    private File mDir;
    private File mFile;
    private String mFilter = "";

    public interface StateChangeListener {
        void onSettingChange(boolean isEnabled);

        void onAfterCleanLog();
    }

    public static LogReporter sharedInstance() {
        return sInstance;
    }

    public static void setStateChangeListener(StateChangeListener listener) {
        sListener = listener;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File logDir(Context context) {
        File dir = context.getExternalFilesDir(LOG_DIR_NAME);
        return dir != null ? dir : new File(context.getFilesDir(), LOG_DIR_NAME);
    }

    public static boolean getLogReorterEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    /** Whether logging is on; when it is, recording (re)starts with the filter if it had stopped. */
    public static boolean isLogReorterEnabled(Context context, String filter) {
        boolean enabled = getLogReorterEnabled(context);
        if (enabled && !sInstance.isRecording()) {
            sInstance.StartRecord(context, filter);
        }
        return enabled;
    }

    public static void setLogReorter(Context context, boolean enable) {
        setLogReorter(context, enable, prefs(context).getString(KEY_FILTER, ""));
    }

    /** Saves the switch and the filter, starts or stops recording and tells the listener. */
    public static void setLogReorter(Context context, boolean enable, String filter) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enable).putString(KEY_FILTER, filter == null ? "" : filter).apply();
        if (enable) {
            sInstance.StopRecord();
            sInstance.StartRecord(context, filter);
        } else {
            sInstance.StopRecord();
        }
        StateChangeListener listener = sListener;
        if (listener != null) {
            listener.onSettingChange(enable);
        }
    }

    /** Stops recording and deletes every log file, then tells the listener. */
    public static void cleanLoggerFile(Context context) {
        sInstance.StopRecord();
        File[] files = logDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.delete()) {
                    DebugLog.log("LogReporter: cannot delete " + file.getName());
                }
            }
        }
        StateChangeListener listener = sListener;
        if (listener != null) {
            listener.onAfterCleanLog();
        }
    }

    /** Zips all log files into the cache folder; null when there is no file or zipping fails. */
    public static Uri zipLogger(Context context) {
        File[] files = logDir(context).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        File cacheDir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File zipFile = new File(cacheDir, "log_" + context.getPackageName() + "_" + stamp + ".zip");
        synchronized (sInstance) {
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                byte[] buffer = new byte[8192];
                for (File file : files) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            zip.write(buffer, 0, read);
                        }
                    }
                    zip.closeEntry();
                }
            } catch (IOException e) {
                zipFile.delete();
                return null;
            }
        }
        return Uri.fromFile(zipFile);
    }

    /** Starts a new log file headed by the app, device and filter. */
    public synchronized void StartRecord(Context context, String filter) {
        mDir = logDir(context);
        mFilter = filter == null ? "" : filter;
        String header = "App: " + context.getPackageName() + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + "\nFilter: " + mFilter;
        newFile();
        append(header);
    }

    public synchronized void StopRecord() {
        mFile = null;
    }

    synchronized boolean isRecording() {
        return mFile != null;
    }

    /** Appends one line, with time, to the current file while recording. */
    synchronized void write(String line) {
        if (mFile == null) {
            return;
        }
        if (mFile.length() > MAX_FILE_BYTES) {
            newFile();
        }
        append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line);
    }

    private void newFile() {
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            mFile = null;
            return;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        mFile = new File(mDir, "log_" + stamp + ".txt");
    }

    private void append(String text) {
        if (mFile == null) {
            return;
        }
        try (Writer writer = new FileWriter(mFile, true)) {
            writer.write(text);
            writer.write('\n');
        } catch (IOException e) {
            // One lost line does not stop recording.
        }
    }
}
