/*
 * Developer-options screen that lets the user switch the usage logger on and off, delete recorded
 * log files, open the customer-support portal and reach the extra developer page through a tap
 * sequence. init wires the views and creates a main-thread coroutine scope that the background
 * jobs here launch into, and deinit cancels it. Once mScope is null, later launches return early
 * without doing anything. Enabling goes through a warning dialog, then a free-space check on the
 * IO dispatcher, before LogReporter is switched on. Log presence is recomputed off the main thread
 * into mHasLogs, and the options menu is then invalidated so doPrepareOptionsMenu can enable or
 * dim the delete action.
 */
package com.zendavel.qnapauthenticator.setting

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.StatFs
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.zendavel.qnapauthenticator.R
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment
import com.lanmetro.common.library.util.QCL_AndroidDevice
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal
import com.lanmetro.customerportallibrary.support.QCP_DefineValue
import com.lanmetro.debugtools.DebugLog
import com.lanmetro.debugtools.LogReporter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeveloperOptionsFragment: QBU_BaseFragment() {

    companion object {
        private const val LOG_DIR_NAME = "Log"
        /**
         * 100 MiB, that is 104,857,600 bytes, compared against the free bytes measured in
         * hasEnoughFreeStorage.
         */
        const val STORAGE_CHECK_THRESHOLD_BYTES = 100L * 1024 * 1024
    }

    /**
     * Stored in init so click handlers and coroutines can reach the host; each method that reads
     * it returns early when it is null.
     */
    private var mActivity: Activity? = null
    /**
     * One shared toast slot: each new toast cancels the previous one so messages replace each
     * other instead of queueing.
     */
    private var mToast: Toast? = null
    private var mUsageLogSwitch: SwitchCompat? = null
    /**
     * Cached result of the last refreshHasLogs scan, read by doPrepareOptionsMenu and
     * doOptionsItemSelected; it stays false until the first scan completes.
     */
    private var mHasLogs = false
    /**
     * Non-null only between init and deinit; enableUsageLog, deleteLogs and refreshHasLogs do
     * nothing while it is null.
     */
    private var mScope: CoroutineScope? = null
    private val mExtraTapCounter = ExtraDeveloperOptionTapCounter()

    /**
     * The same filter string is passed when enabling the logger and when restarting the recorder
     * after a delete.
     */
    private val mFilterString: String by lazy {
        getString(R.string.DEBUG_LOG_FILTER)
    }

    override fun init(containerView: ViewGroup): Boolean {
        val activity = activity ?: return false
        mActivity = activity

        // Cancel any previous scope before creating a new one.
        mScope?.cancel()
        // SupervisorJob keeps one failing child from cancelling its siblings, and the Main
        // dispatcher lets code after each withContext update views directly.
        mScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        // Description line.
        val tvDesc = containerView.findViewById<TextView>(R.id.tv_usage_log_description)
        val descTemplate = getString(R.string.qbu_detail_logger)
        // The template takes the app name as its single format argument.
        tvDesc.text = String.format(descTemplate, getString(R.string.app_name))

        // Switch.
        mUsageLogSwitch = containerView.findViewById(R.id.usage_log_switch)
        // The initial switch state is read from the logger rather than from saved view state.
        mUsageLogSwitch?.isChecked = LogReporter.isLogReorterEnabled(activity.applicationContext, mFilterString)

        // Whole row toggles the usage log.
        containerView.findViewById<ViewGroup>(R.id.layout_usage_log).setOnClickListener {
            onUsageLogClicked()
        }

        // Contact Support button.
        containerView.findViewById<Button>(R.id.btn_send_usage_log).setOnClickListener {
            gotoContactSupport()
        }

        // Extra Developer Options tap target — leads to Extra Developer Options page.
        containerView.findViewById<View>(R.id.layout_extra_developer_option).setOnClickListener {
            onExtraDeveloperOptionTapped()
        }

        // Reports successful setup to the base class; the only false return is when no activity is
        // attached.
        return true
    }

    override fun deinit() {
        // Cancelling stops any pending storage check, delete or scan so none of them touches views
        // after teardown.
        mScope?.cancel()
        mScope = null
        mToast?.cancel()
        mUsageLogSwitch = null
    }

    override fun onResume() {
        super.onResume()
        // Re-align the switch with the logger state on every resume.
        val appContext = mActivity?.applicationContext ?: return
        // Picks up logger changes made elsewhere while this screen was in the background.
        mUsageLogSwitch?.isChecked = LogReporter.getLogReorterEnabled(appContext)
        refreshHasLogs()
    }

    override fun getIdFragmentContentLayout(): Int {
        return R.layout.fragment_developer_options
    }

    override fun getActionBarTitleString(): String {
        return getString(R.string.qbu_developer_mode)
    }

    override fun getActionBarSubtitleString(): String {
        return ""
    }

    override fun hasFragmentOptionsMenu(): Boolean {
        return true
    }

    override fun doCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_developer_options, menu)
    }

    override fun doPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.action_delete_log) ?: return
        // Toggle both `isEnabled` (clicks) and the drawable alpha (visuals) — alpha is applied
        // to a mutated copy so the shared drawable is not touched.
        item.isEnabled = mHasLogs
        // An alpha of 100 out of 255 shows the icon at about 39% opacity while there is nothing to
        // delete.
        item.icon?.mutate()?.alpha = if (mHasLogs) 255 else 100
    }

    override fun doOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_delete_log) {
            if (mHasLogs) {
                showDeleteDialog()
            }
            // Swallow the tap either way.
            return true
        }
        // Returning false leaves every other menu item to be handled elsewhere.
        return false
    }

    override fun doConfigurationChanged(newConfig: Configuration) {
        // no-op
    }

    override fun processBackPressed(): Boolean {
        return false
    }

    private fun onUsageLogClicked() {
        val context = mActivity ?: return
        val appContext = context.applicationContext ?: return
        // The current switch state decides the direction; a missing switch counts as off, so the
        // tap takes the enable path.
        val isOn = mUsageLogSwitch?.isChecked == true

        if (isOn) {
            // Disabling — turn logging off immediately.
            LogReporter.setLogReorter(appContext, false)
            mUsageLogSwitch?.isChecked = false
            // Files recorded before disabling stay on disk, so the delete action's state is
            // recomputed.
            refreshHasLogs()
        } else {
            // Enabling requires confirming the warning dialog.
            showEnableDialog()
        }
    }

    private fun showEnableDialog() {
        val activity = mActivity ?: return
        createDialogBuilder(activity)
            .setTitle(R.string.developer_options_enable_dialog_title)
            .setMessage(R.string.qbu_warrning_logger)
            .setPositiveButton(R.string.qbu_enable) { _, _ -> enableUsageLog() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun enableUsageLog() {
        val appContext = mActivity?.applicationContext ?: return
        // Without a live scope the enable request is dropped silently, after the user has already
        // confirmed the dialog.
        val scope = mScope ?: return
        scope.launch {
            // Check the storage threshold before turning the logger on.
            val storageOk = withContext(Dispatchers.IO) { hasEnoughFreeStorage(appContext) }
            if (!storageOk) {
                showStorageInsufficientDialog()
                return@launch
            }
            DebugLog.setEnable(true)
            LogReporter.setLogReorter(appContext, true, mFilterString)
            // The switch is set from what LogReporter reports back, not forced to true, so it
            // shows whether enabling actually took effect.
            mUsageLogSwitch?.isChecked = LogReporter.getLogReorterEnabled(appContext)
            refreshHasLogs()
        }
    }

    /**
     * Pre-Enable free-storage gate. Returns false when the usage-log
     * directory's free space is BELOW [STORAGE_CHECK_THRESHOLD_BYTES] (100 MB).
     */
    internal fun hasEnoughFreeStorage(appContext: android.content.Context): Boolean {
        return try {
            // With no external files directory there is nothing to measure, so the gate lets
            // enabling proceed.
            val dir = appContext.getExternalFilesDir(LOG_DIR_NAME) ?: return true
            val stat = StatFs(dir.path)
            // Example: 4096-byte blocks times 20,000 available blocks gives 81,920,000 bytes,
            // which is below 104,857,600, so the method returns false and the storage dialog is
            // shown.
            val freeBytes = stat.blockSizeLong * stat.availableBlocksLong
            freeBytes >= STORAGE_CHECK_THRESHOLD_BYTES
        } catch (e: Exception) {
            DebugLog.log(e)
            // If we can't measure storage, don't block the user — fail open.
            true
        }
    }

    private fun showStorageInsufficientDialog() {
        val activity = mActivity ?: return
        createDialogBuilder(activity)
            .setTitle(R.string.developer_options_storage_alert_title)
            .setMessage(R.string.developer_options_storage_alert_msg)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun showDeleteDialog() {
        val activity = mActivity ?: return
        createDialogBuilder(activity)
            .setTitle(R.string.developer_options_delete_dialog_title)
            .setMessage(R.string.qbu_message_clean_logger)
            .setPositiveButton(R.string.delete) { _, _ -> deleteLogs() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun deleteLogs() {
        // If the logger was enabled at the moment of delete, the recorder is restarted
        // afterwards. Failures of cleanLoggerFile are logged; the outcome is judged by
        // whether the log files are gone.
        val appContext = mActivity?.applicationContext ?: return
        val scope = mScope ?: return
        scope.launch {
            val deleted = withContext(Dispatchers.IO) {
                // Snapshot the file list BEFORE cleanLoggerFile so we can verify the post-action
                // state file-by-file.
                val preFiles = listLogFiles(appContext)
                try {
                    LogReporter.cleanLoggerFile(appContext)
                } catch (e: Exception) {
                    DebugLog.log(e)
                }
                // An empty snapshot makes all() return true, so a delete with no files present
                // counts as success.
                val allDeleted = preFiles.all { !it.exists() }
                // Only restart the recorder when the logger is ON.
                if (LogReporter.getLogReorterEnabled(appContext)) {
                    // The recorder is stopped and started again with the same filter that
                    // enableUsageLog passes.
                    LogReporter.sharedInstance().StopRecord()
                    LogReporter.sharedInstance().StartRecord(appContext, mFilterString)
                }
                // The restart does not affect the result; only whether the snapshotted files still
                // exist does.
                allDeleted
            }
            // Refresh delete-button state after the action.
            refreshHasLogs()
            // If any file survives, surface a failure toast.
            if (!deleted) {
                mToast?.cancel()
                // The application context is used, so the toast does not depend on the activity
                // still being shown.
                mToast = Toast.makeText(
                    appContext,
                    R.string.developer_options_delete_failed,
                    Toast.LENGTH_LONG
                )
                mToast?.show()
            }
        }
    }

    private fun refreshHasLogs() {
        val appContext = mActivity?.applicationContext ?: return
        val scope = mScope ?: return
        scope.launch {
            val hasLogs = withContext(Dispatchers.IO) {
                // Any entry counts, including subdirectories, because listFiles returns
                // directories as well as files.
                listLogFiles(appContext).isNotEmpty()
            }
            // The value is assigned on Main after the IO hop, then invalidateOptionsMenu causes
            // doPrepareOptionsMenu to read it.
            mHasLogs = hasLogs
            mActivity?.invalidateOptionsMenu()
        }
    }

    internal fun listLogFiles(appContext: android.content.Context): List<File> {
        val logDir = appContext.getExternalFilesDir(LOG_DIR_NAME) ?: return emptyList()
        // listFiles returns null when the path is not a readable directory, which is treated as
        // having no logs; the listing is not recursive.
        return logDir.listFiles()?.toList() ?: emptyList()
    }

    private fun onExtraDeveloperOptionTapped() {
        val activity = mActivity ?: return
        // When onTap returns null, the tap ends here with no toast or navigation.
        val tapCount = mExtraTapCounter.onTap(System.currentTimeMillis()) ?: return
        val tapsLeftToEnter = ExtraDeveloperOptionTapCounter.TAPS_TO_ENTER - tapCount
        when {
            // A countdown is shown only in the last three steps; for example, a tapCount of
            // TAPS_TO_ENTER minus 2 shows "2 step to enter Extra Developer Option", and with more
            // than three steps left nothing is shown.
            tapsLeftToEnter in 1..3 -> {
                mToast?.cancel()
                mToast = Toast.makeText(
                    activity,
                    "$tapsLeftToEnter step to enter Extra Developer Option",
                    Toast.LENGTH_SHORT
                )
                mToast?.show()
            }
            tapsLeftToEnter <= 0 -> {
                // The reset means the next entry needs the full tap sequence again.
                mExtraTapCounter.reset()
                mToast?.cancel()
                // Drop the user directly onto the Extra Developer Options page.
                if (activity is SettingsActivity) {
                    activity.addFragmentToMainContainer(ExtraDeveloperOptionFragment(), true)
                }
            }
        }
    }

    private fun gotoContactSupport() {
        val context = mActivity ?: return
        // A new portal object is built on each button press and started with the activity as its
        // context.
        val qcpCustomerPortal = QCP_CustomerPortal(2)
        qcpCustomerPortal.setSupportStyleVersion(QCP_DefineValue.SupportStyle.STYLE_2)
        qcpCustomerPortal.start(context)
    }

    private fun createDialogBuilder(context: Activity): AlertDialog.Builder {
        return AlertDialog.Builder(
            context,
            if (QCL_AndroidDevice.isSupportUiRounded()) {
                R.style.qbu_round_corners_dialog
            } else {
                R.style.qbu_AlertDialogStyle
            }
        )
    }
}
