/*
 * Builds a developer options screen with two actions: an automatic login test against a saved
 * server, and zipping the debug log to share it. init stores the activity and creates a
 * main-thread coroutine scope. Both click handlers read these fields and return early if either is
 * null, so they only act between init and deinit. Slow work runs on the IO dispatcher, and the
 * results are shown back on the main thread. deinit cancels the scope, which stops pending jobs,
 * and closes the loading dialog.
 */
package com.zendavel.qnapauthenticator.setting

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zendavel.qnapauthenticator.R
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog
import com.zendavel.qnapauthenticator.common.CommonResource
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController
import com.lanmetro.common.library.datastruct.QCL_Server
import com.lanmetro.common.library.sdcard.QCL_Uri
import com.lanmetro.debugtools.DebugLog
import com.lanmetro.debugtools.LogReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExtraDeveloperOptionFragment : QBU_BaseFragment() {
    private var mActivity: Activity? = null
    private var mScope: CoroutineScope? = null
    private var mZipJob: Job? = null
    /**
     * The same dialog instance is shown by sendDebugLog and closed by deinit, so a dialog opened
     * by an unfinished zip does not outlive the screen.
     */
    private val mLoadingDialog = QAuthDialog()

    override fun init(containerView: ViewGroup): Boolean {
        mActivity = activity ?: return false
        // Cancelling any earlier scope first means a repeated init does not leave old coroutines
        // running next to the new ones.
        mScope?.cancel()
        // A SupervisorJob lets one child fail without cancelling its siblings, such as the
        // touch-guard timer.
        mScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val scope = mScope ?: return false

        containerView.findViewById<View>(R.id.tv_auto_test_login).setOnClickListener {
            gotoAutoTestLogin()
        }

        containerView.findViewById<View>(R.id.tv_send_debug_log).setOnClickListener {
            sendDebugLog()
        }

        // Blocks touches briefly after entering so the tap that opened the screen doesn't trigger an option
        val touchGuard = containerView.findViewById<View>(R.id.entry_touch_guard)
        // The guard stays visible for ENTRY_TOUCH_GUARD_MS and is then hidden; if deinit cancels
        // the scope first, it is never hidden.
        scope.launch {
            delay(ENTRY_TOUCH_GUARD_MS)
            touchGuard.visibility = View.GONE
        }

        return true
    }

    override fun deinit() {
        mScope?.cancel()
        // Nulling the scope makes the click handlers return early if they fire after deinit.
        mScope = null
        mLoadingDialog.dismiss()
    }

    override fun getIdFragmentContentLayout() = R.layout.fragment_extra_developer_options

    override fun getActionBarTitleString() = "Extra Developer Option"

    override fun getActionBarSubtitleString() = ""

    override fun hasFragmentOptionsMenu() = false

    override fun doCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {}

    override fun doPrepareOptionsMenu(menu: Menu) {}

    override fun doOptionsItemSelected(item: MenuItem): Boolean = false

    override fun doConfigurationChanged(newConfig: Configuration) {}

    override fun processBackPressed(): Boolean = false

    private fun gotoAutoTestLogin() {
        val activity = mActivity ?: return
        val scope = mScope ?: return
        scope.launch {
            val servers = withContext(Dispatchers.IO) {
                val app = activity.applicationContext
                // Logging is switched on before the test starts, but only if the log reporter is
                // not already enabled, so an existing filter is left unchanged.
                if (!LogReporter.getLogReorterEnabled(app)) {
                    DebugLog.setEnable(true)
                    LogReporter.setLogReorter(app, true, app.getString(R.string.DEBUG_LOG_FILTER))
                }
                // A null server list becomes an empty list, so it falls into the "No NAS to test"
                // branch.
                QBW_ServerController(app).serverList ?: ArrayList()
            }
            // With one saved server the test opens directly; with three, a chooser lists entries
            // such as "Home (admin)".
            when (servers.size) {
                0 ->
                    Toast.makeText(activity, "No NAS to test", Toast.LENGTH_SHORT).show()

                1 ->
                    openAutoTestLogin(servers[0])

                else -> {
                    val items = servers.map { "${it.name} (${it.username})" }.toTypedArray()
                    CommonResource.showCustomSingleChoiceDialog(
                        activity,
                        getString(R.string.qbu_autotest_at_login),
                        items,
                        -1
                    ) { dialog, which ->
                        dialog.dismiss()
                        // getOrNull ignores an index outside the list instead of throwing.
                        servers.getOrNull(which)?.let { openAutoTestLogin(it) }
                    }
                }
            }
        }
    }

    /**
     * Navigates to the QAuthAutoTestLoginFragment screen for the given [server].
     */
    fun openAutoTestLogin(server: QCL_Server) {
        // Opening the screen needs a SettingsActivity host; in any other activity this call does
        // nothing.
        val settingsActivity = (mActivity as? SettingsActivity) ?: return
        val fragment = QAuthAutoTestLoginFragment.newInstance(server)
        settingsActivity.addFragmentToMainContainer(fragment, true)
    }

    private fun sendDebugLog() {
        val activity = mActivity ?: return
        // A second tap while a zip is still running is ignored, which stops two zips running in
        // parallel.
        if (mZipJob?.isActive == true) return
        mZipJob = mScope?.launch {
            mLoadingDialog.showLoadingDialog(activity)
            val uri = withContext(Dispatchers.IO) {
                LogReporter.zipLogger(activity.applicationContext)
            }
            // The loading dialog is closed before either outcome, so the failure toast and the
            // chooser never appear behind it.
            mLoadingDialog.dismiss()
            if (uri == null) {
                Toast.makeText(
                    activity,
                    "Failed to generate log file !",
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }
            try {
                val sendIntent = Intent(Intent.ACTION_SEND)
                // The URI returned by QCL_Uri.fromUri, built with this intent, is the one attached
                // as the shared stream.
                val ctxUri: Uri = QCL_Uri.fromUri(uri, activity, sendIntent)
                sendIntent.type = "application/zip"
                sendIntent.putExtra(Intent.EXTRA_STREAM, ctxUri)
                startActivity(Intent.createChooser(sendIntent, "Send log file"))
            } catch (e: Exception) {
                // Any failure while building or launching the share intent is logged instead of
                // crashing the screen.
                DebugLog.log(e)
            }
        }
    }

    companion object {
        private const val ENTRY_TOUCH_GUARD_MS = 500L
    }
}
