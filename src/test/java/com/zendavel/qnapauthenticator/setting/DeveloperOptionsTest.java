/*
 * Robolectric tests walk from the main screen's Menu tab into Settings and then into the developer
 * options page. Each action is judged by its effects: the LogReporter enabled flag, the files in
 * the app's external "Log" directory, the dialogs ShadowDialog caught, and the intents the shadow
 * application recorded. setUp resets the process, marks the device secure and fakes 500 MB free
 * for the Log directory, so a test that wants less must register its own figure before opening the
 * page. openDeveloperOptions fills the settings field that the helpers read, so it has to run
 * first. Only the auto-test login test starts a StandInNas, which tearDown stops.
 */
package com.zendavel.qnapauthenticator.setting;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static com.zendavel.qnapauthenticator.AppFlow.idle;
import static com.zendavel.qnapauthenticator.AppFlow.page;
import static com.zendavel.qnapauthenticator.AppFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.LogReporter;
import com.zendavel.qnapauthenticator.AppFlow;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Settings -> Developer options: diagnostic log switch, delete, contact, seven taps to the extra options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumented, so the tap counter's System.currentTimeMillis follows the looper's clock.
@Config(instrumentedPackages = "com.zendavel.qnapauthenticator.setting")
public class DeveloperOptionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until openDeveloperOptions runs; turnLogOnFromTheSwitchRow, tapExtraOptionRow and the
     * tests find their views through it.
     */
    private SettingsActivity settings;
    private StandInNas nas;

    @Before
    public void setUp() throws Exception {
        AppFlow.freshProcess();
        AppFlow.setDeviceSecure(true);
        // 500 MB is the free space the log switch sees by default;
        // logSwitchIsRefusedUnder100MbFree registers 99 MB over it, which works because setUp runs
        // first.
        setFreeStorageMb(500);
    }

    @After
    public void tearDown() {
        if (nas != null) {
            nas.stop();
        }
    }

    private void setFreeStorageMb(int mb) {
        // Blocks per megabyte are worked out first, so mb is multiplied by a small number. With a
        // block size of 4096, 1 MB is 256 blocks and 500 MB is 128000 blocks, whereas mb * 1024 *
        // 1024 would overflow int above 2047 MB.
        int blocks = mb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        // Registered for the Log directory itself, with total blocks twice the free count and free
        // and available blocks equal, so a StatFs on that path reports mb megabytes available.
        ShadowStatFs.registerStats(app.getExternalFilesDir("Log"), blocks * 2, blocks, blocks);
    }

    /** Main screen -> Menu tab -> Settings -> Developer options. */
    private DeveloperOptionsFragment openDeveloperOptions() {
        // Robolectric only records the Settings intent that the menu row starts, so started(...)
        // reads it back and the activity is built from it by hand.
        AppFlow.clickMenuRow(AppFlow.startMain().get(), R.id.row_settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.tv_DEVELOPER_SECTION).performClick();
        idle();
        return page(settings);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when the newest dialog is not an AlertDialog or is no longer showing, which
        // lets callers poll it with waitUntil.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private SwitchCompat turnLogOnFromTheSwitchRow() {
        SwitchCompat logSwitch = settings.findViewById(R.id.usage_log_switch);
        // Tapping the row, not the switch, raises a confirmation; the title check makes sure it is
        // the enable dialog and not some other one.
        settings.findViewById(R.id.layout_usage_log).performClick();
        idle();
        AlertDialog confirm = latestDialog();
        assertEquals(settings.getString(R.string.developer_options_enable_dialog_title),
                ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Returns right after the confirm: the switch, the log files and any later dialog come
        // afterwards, so callers wait for them themselves.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return logSwitch;
    }

    private List<File> logFiles() {
        // Only plain files count, not subdirectories; listFiles gives null when the directory is
        // missing, and that becomes an empty list.
        File[] files = app.getExternalFilesDir("Log").listFiles(File::isFile);
        return files == null ? new ArrayList<>() : List.of(files);
    }

    @Test
    public void logOnWritesALogThatTheShareActionZips() throws Exception {
        openDeveloperOptions();
        Screens.show(settings, "developer-options");
        SwitchCompat logSwitch = turnLogOnFromTheSwitchRow();
        waitUntil("switch on", logSwitch::isChecked);
        assertTrue(LogReporter.getLogReorterEnabled(app));
        assertFalse(logFiles().isEmpty());

        // Seven taps open the extra options; its send action zips the log and shares it.
        tapExtraOptionRow(7);
        assertTrue(page(settings) instanceof ExtraDeveloperOptionFragment);
        AppFlow.idle(Duration.ofMillis(600));
        Screens.show(settings, "extra-developer-options");
        // Drops activities started earlier, so the next one read is the share chooser.
        shadowOf(app).clearNextStartedActivities();
        settings.findViewById(R.id.tv_send_debug_log).performClick();
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity removes what it returns, so the lambda keeps the chooser in a
        // one-element array instead of reading it a second time.
        waitUntil("share chooser", () -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.zendavel.qnapauthenticator.fileprovider", zip.getAuthority());
        List<String> entries = new ArrayList<>();
        // The first path segment is the FileProvider root name and the last is the file name, so
        // the zip is expected directly inside the external cache directory.
        assertEquals("external_cache", zip.getPathSegments().get(0));
        File zipFile = new File(app.getExternalCacheDir(), zip.getLastPathSegment());
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        assertEquals(logFiles().get(0).getName(), entries.get(0));
    }

    @Test
    public void logSwitchIsRefusedUnder100MbFree() throws Exception {
        // Set before the page opens, so 99 MB is what the switch sees when it is turned on.
        setFreeStorageMb(99);
        openDeveloperOptions();
        SwitchCompat logSwitch = turnLogOnFromTheSwitchRow();
        // The confirm is still answered; the refusal appears later as a dialog with the storage
        // alert title, so it is polled for.
        waitUntil("storage dialog", () -> latestDialog() != null && settings.getString(R.string.developer_options_storage_alert_title)
                .equals(((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        assertFalse(logSwitch.isChecked());
        assertFalse(LogReporter.getLogReorterEnabled(app));
        assertTrue(logFiles().isEmpty());
    }

    @Test
    public void deleteLogsRemovesTheFilesAndLogOffStopsIt() throws Exception {
        openDeveloperOptions();
        SwitchCompat logSwitch = turnLogOnFromTheSwitchRow();
        waitUntil("switch on", logSwitch::isChecked);
        // Snapshot of the files logged so far; only these are checked after the delete, since
        // logging is still on while it runs.
        List<File> before = logFiles();
        AppFlow.idle();
        waitUntil("delete action enabled", () -> shadowOf(settings).getOptionsMenu().findItem(R.id.action_delete_log).isEnabled());

        assertTrue(shadowOf(settings).clickMenuItem(R.id.action_delete_log));
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("old logs deleted", () -> before.stream().noneMatch(File::exists));

        // With logging on, a tap on the row turns it off at once: no dialog is answered and
        // nothing is awaited before the checks.
        settings.findViewById(R.id.layout_usage_log).performClick();
        assertFalse(logSwitch.isChecked());
        assertFalse(LogReporter.getLogReorterEnabled(app));

        // Contact support opens the customer portal's support page.
        shadowOf(app).clearNextStartedActivities();
        settings.findViewById(R.id.btn_send_usage_log).performClick();
        Intent support = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("2", support.getData().getQueryParameter("type"));
    }

    private void tapExtraOptionRow(int taps) {
        for (int i = 0; i < taps; i++) {
            settings.findViewById(R.id.layout_extra_developer_option).performClick();
            // Each tap advances the looper clock by 300 ms, which the instrumented tap counter
            // reads, so seven taps span about 2.1 s of its time.
            AppFlow.idle(Duration.ofMillis(300));
        }
    }

    @Test
    public void sevenTapsAndNotSixOpenTheExtraOptions() {
        DeveloperOptionsFragment developerOptions = openDeveloperOptions();
        tapExtraOptionRow(6);
        assertEquals(developerOptions, page(settings));
        // The seventh tap comes 300 ms after the sixth and is counted with them, so the count
        // carries across the two calls.
        tapExtraOptionRow(1);
        assertTrue(page(settings) instanceof ExtraDeveloperOptionFragment);
    }

    @Test
    public void autoTestLoginRunsAgainstTheSavedNas() throws Exception {
        // nas.port() gives the port the NAS actually listens on, and the saved server below uses
        // that port.
        nas = new StandInNas(0);
        nas.addUser("tester", "secret123");
        QCL_Server server = new QCL_Server();
        server.setName("office-nas");
        server.setHost("127.0.0.1");
        server.setSystemPort(Integer.toString(nas.port()));
        server.setUsername("tester");
        server.setPassword("secret123");
        new QBW_ServerController(app).newServer(server, "uid-1", null);

        openDeveloperOptions();
        tapExtraOptionRow(7);
        AppFlow.idle(Duration.ofMillis(600));
        settings.findViewById(R.id.tv_auto_test_login).performClick();
        waitUntil("auto-test page", () -> page(settings) instanceof QAuthAutoTestLoginFragment);
        Fragment autoTest = page(settings);
        // The page's widgets are found by position under the ScrollView's first child: 0 the
        // account header, 2 and 4 edit fields, 5 the start button, 6 the results. Reordering that
        // layout breaks these lookups.
        LinearLayout content = (LinearLayout) scrollView(autoTest.getView()).getChildAt(0);
        Screens.show(settings, "auto-test-login");
        assertEquals("NAS: office-nas\nAccount: tester", ((TextView) content.getChildAt(0)).getText().toString());

        ((EditText) content.getChildAt(2)).setText("2");
        ((EditText) content.getChildAt(4)).setText("0");
        content.getChildAt(5).performClick();
        TextView results = (TextView) content.getChildAt(6);
        waitUntil("two logins", () -> results.getText().toString().contains("Done: 2/2 passed"));
        // This test never turned logging on, so the auto-test itself must have switched it on.
        assertTrue("logging is switched on for the test", LogReporter.getLogReorterEnabled(app));
    }

    /**
     * Depth-first search that returns the first ScrollView in child order. It returns null when
     * there is none, and the caller then fails with an exception.
     */
    private static ScrollView scrollView(View view) {
        if (view instanceof ScrollView) {
            return (ScrollView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ScrollView found = scrollView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
