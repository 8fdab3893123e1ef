/*
 * Queues log text in memory and writes it to rotating files on a background IO coroutine, and can
 * bundle those files into one zip. init must run first: it fixes the context and log folder,
 * creates an unbounded channel and starts the single consumer, processLogs. Both log overloads
 * only format text and pass it to startSendLog, which drops it with a debug message until init has
 * run. The consumer writes each message to the newest file with this app's label prefix, starting
 * a new file once that one reaches 1 MB and pruning the oldest when ten or more exist. shutdown
 * cancels the consumer and closes the channel; after that, init can set everything up again.
 */
package com.lanmetro.debugtools

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

object Level0Logger {
    private lateinit var appContext: Context
    private lateinit var logDir: File
    /**
     * Nullable because the channel is only created in init and is replaced on each init after
     * shutdown.
     */
    private var logChannel: Channel<String>? = null
    private var scope: CoroutineScope? = null
    /**
     * Guards against a second init; it goes back to false in shutdown.
     */
    private var isInitialized = false

    private const val LOG_FOLDER_NAME = "level0_logs"
    private const val LOG_FILE_PREFIX = "_level0_log_"
    private const val LOG_FILE_SUFFIX = ".log"
    /**
     * 1,048,576 bytes, compared with >=, so a file can grow past this by the last message appended
     * to it.
     */
    private const val MAX_FILE_SIZE = 1 * 1024 * 1024 // 1MB
    private const val MAX_FILE_COUNT = 10

    @JvmStatic
    @Synchronized
    fun init(context: Context) {
        // Repeat calls return early, so a context passed to a later call is never stored.
        if (isInitialized) return
        appContext = context
        logDir = File(appContext.getExternalFilesDir(null), LOG_FOLDER_NAME)

        Log.d("Level0Logger", "logDir set to: ${logDir.absolutePath}")

        if (!logDir.exists()) {
            logDir.mkdirs()
        }

        // With unlimited capacity, trySend never fails for lack of space; it fails only once the
        // channel is closed.
        logChannel = Channel(Channel.UNLIMITED)
        // SupervisorJob keeps a failing child from cancelling the scope itself.
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        scope?.launch {
            processLogs()
        }

        isInitialized = true
    }

    @JvmStatic
    fun log(e: Throwable) {
        // One header line, then one tab-indented "at" line per stack frame; the cause chain is not
        // written.
        val msg = getCurrentDate() + " - " + e.javaClass.name + ": " + e.message + "\n"
        val sb = StringBuilder()
        sb.append(msg)
        for (elem in e.stackTrace) {
            sb.append("\tat $elem\n")
        }
        startSendLog(sb.toString())
    }

    enum class LogFormatStyle {
        TIME_ONLY,
        TIME_AND_CLASS_NAME
    }
    @JvmStatic
    fun log(
        message: String,
        formatStyle: LogFormatStyle = LogFormatStyle.TIME_ONLY) {
        // Blank or whitespace-only messages are ignored before any formatting work is done.
        if(message.isBlank())
            return
        val header = when (formatStyle) {
            LogFormatStyle.TIME_ONLY -> getCurrentDate()
            LogFormatStyle.TIME_AND_CLASS_NAME -> {
                getCurrentDate() + " at " + getFullClassPath()
            }
        }

        startSendLog("$header - $message")
    }


    private fun startSendLog(message: String) {
        if (!isInitialized || logChannel == null) {
            Log.d("Level0Logger", "Level0Logger Logger not initialized. Call init(context) first.")
            return
        }
        // trySend does not suspend, so log can be called from any thread, including the main
        // thread.
        val result = logChannel?.trySend(message)
        if (result?.isFailure == true) {
            Log.d("Level0Logger", "Level0Logger Log message dropped: $message")
        }
    }


    private fun getFullClassPath(): String {
        val stackTrace = Thread.currentThread().stackTrace
        // Skips the logger's own frames to reach the calling method
        if (stackTrace.size > 4) {
            return "${stackTrace[4].className}.${stackTrace[4].methodName}"
        }
        return "UnknownCaller"
    }

    private fun getCurrentDate(): String =
        SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())

    @JvmStatic
    fun shutdown() {
        // Cancelling first stops the consumer, so messages still queued in the channel are not
        // written.
        scope?.cancel()
        logChannel?.close()
        isInitialized = false
    }

    private suspend fun processLogs() {
        withContext(Dispatchers.IO) {
            val channel = logChannel ?: return@withContext
            // Writes queued messages to the current log file until the channel is closed
            for (message in channel) {
                try {
                    // Each message picks its file afresh, so every write lists the directory, and
                    // appendText opens and closes the file.
                    getCurrentLogFile().appendText(message + "\n")
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun getCurrentLogFile(): File {
        check(::logDir.isInitialized) { "Logger not initialized. Call init(context) first." }

        // Only files starting with the app label and a dash take part in rotation and pruning.
        val prefix = appContext.getString(appContext.applicationInfo.labelRes) + '-'
        val files = logDir.listFiles { _, name ->
            name.startsWith(prefix) && name.endsWith(LOG_FILE_SUFFIX)
        }?.sortedByDescending { it.lastModified() } ?: emptyList()

        val currentFile = files.firstOrNull()
        // A newest file of exactly 1,048,576 bytes already counts as full, so a new file is named
        // here.
        return if (currentFile == null || currentFile.length() >= MAX_FILE_SIZE) {
            val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

            val currentDate = Date()


            val newFile = File(
                logDir,
                prefix + dateFormat.format(currentDate) + LOG_FILE_PREFIX + System.currentTimeMillis() + LOG_FILE_SUFFIX)
            Log.d("Level0Logger", "newFile : " + newFile.absolutePath)
            // The list passed here still excludes the new file, which does not exist yet.
            cleanupOldFiles(files)
            newFile
        } else {
            currentFile
        }
    }

    private fun cleanupOldFiles(files: List<File>) {

        // With 12 matching files, 12 - 10 + 1 = 3 of the oldest are deleted, leaving 9 plus the
        // new file, which makes 10. With fewer than 10, nothing is deleted.
        if (files.size >= MAX_FILE_COUNT) {
            files.sortedBy { it.lastModified() }.take(files.size - MAX_FILE_COUNT + 1)
                .forEach { it.delete() }
        }
    }

    /**
     * Zips all .log files in the log directory into a single .zip to the cache directory.
     *
     * @throws PackageManager.NameNotFoundException
     * @throws IOException
     */
    @JvmStatic
    @Throws(
        PackageManager.NameNotFoundException::class,
        IOException::class
    )
    fun zipErrorLogsToCache(): Uri? {
        // Returns null when init never ran.
        if (!::logDir.isInitialized || !::appContext.isInitialized) {
            return null
        }

        val internalLogDir = File(appContext.getExternalFilesDir(null), LOG_FOLDER_NAME)

        if (!internalLogDir.exists() || !internalLogDir.isDirectory) {
            return null
        }

        // Takes every .log file in the folder, including files whose prefix rotation ignores.
        val logFiles = internalLogDir.listFiles { file ->
            file.isFile && file.name.endsWith(".log")
        } ?: return null

        val appLabel = appContext.getString(appContext.applicationInfo.labelRes)
        // A NameNotFoundException from here propagates to the caller, as the @Throws declares.
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val deviceModel = "${Build.MANUFACTURER}.${Build.MODEL}"
        val androidVersion = Build.VERSION.RELEASE

        // createTempFile adds a generated part between this prefix and ".zip". An IOException from
        // it propagates, because it sits outside the try.
        val outputFile = File.createTempFile(
            "Level0-$appLabel-${packageInfo.versionName}-$deviceModel-$androidVersion-",
            ".zip",
            appContext.externalCacheDir
        )
        Log.d("Level0Logger", "outputFile:" + outputFile.absolutePath)

        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { zipOut ->
                for (logFile in logFiles) {
                    FileInputStream(logFile).use { fis ->
                        // The original file name is used as the entry name inside the zip
                        val entry = ZipEntry(logFile.name)
                        zipOut.putNextEntry(entry)
                        // Copies the file's bytes in 1 KB chunks; each entry is closed by the next
                        // putNextEntry or when the stream closes.
                        fis.copyTo(zipOut, bufferSize = 1024)
                    }
                }
            }
            return Uri.fromFile(outputFile)
        }
        catch (e: IOException)
        {
            e.printStackTrace()
        }
        return null
    }
}
