/*
 * Exercises UILApplication's start-up and background jobs under Robolectric, with freshProcess run
 * before each test so that statics act as in a new process. Tests seed the app's databases and
 * SharedPreferences directly. They then trigger the app through an activity's lifecycle, a second
 * onCreate, a connectivity broadcast or the push service. The results checked are WorkManager
 * state, migrated rows and preferences, or the text in log files on external storage. Log checks
 * poll with waitUntil instead of asserting once.
 */
package com.zendavel.qnapauthenticator;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_NewPrivacyUtil;
import com.lanmetro.debugtools.LogReporter;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Start-up and background work of UILApplication: migrations, cloud link closing, network changes, Level0 log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The Application Robolectric created for the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Without this, foreground callbacks, passcode unlock and log state left by an earlier
        // test would carry into this one.
        AppFlow.freshProcess();
    }

    /**
     * Seeds one QID row in the app's default database and one saved server, so the app starts with
     * an account present.
     */
    private void addQidAndServer() {
        ContentValues qid = new ContentValues();
        qid.put("qid", "someone@example.com");
        QCL_QidInfoDatabaseManager qidDb = new QCL_QidInfoDatabaseManager(app,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(app), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(app));
        qidDb.insert(qid);
        qidDb.close();
        QCL_Server server = new QCL_Server();
        server.setName("office-nas");
        new QBW_ServerController(app).newServer(server, "uid-1", null);
    }

    private static WorkInfo.State closeWorkState(WorkManager workManager) throws Exception {
        // The work is tagged with the worker's simple class name. get blocks on WorkManager's
        // future for at most 5 minutes.
        List<WorkInfo> infos = workManager.getWorkInfosByTag(UILApplication.CloseCloudLinkWorker.class.getSimpleName())
                .get(5, TimeUnit.MINUTES);
        // The state of the newest entry, or null when no such work was ever enqueued; the first
        // check below relies on that null.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    @Test
    public void cloudLinkCloseIsScheduledInBackgroundAndCancelledOnReturn() throws Exception {
        addQidAndServer();
        // WorkManager as the app sets it up, with its own threads.
        WorkManager workManager = WorkManager.getInstance(app);
        ActivityController<MainActivity> main = AppFlow.startMain();
        assertNull(closeWorkState(workManager));

        main.pause().stop();
        // Advances the main looper 600 ms so that delayed handling posted on stop can run before
        // WorkManager is queried.
        AppFlow.idle(Duration.ofMillis(600));
        assertEquals(WorkInfo.State.ENQUEUED, closeWorkState(workManager));

        // Cancelled work stays listed with state CANCELLED, so closeWorkState still finds an entry
        // after the return to the foreground.
        main.restart().resume();
        AppFlow.idle();
        assertEquals(WorkInfo.State.CANCELLED, closeWorkState(workManager));
    }

    @Test
    public void nextStartMovesOldQidRowsAndAccountOrder() {
        // Opens the old "qnap_db" database that the start-up migration is expected to empty.
        QCL_QidInfoDatabaseManager oldDb = new QCL_QidInfoDatabaseManager(app, "qnap_db", null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(app));
        ContentValues row = new ContentValues();
        row.put("qid", "old@example.com");
        oldDb.insert(row);
        oldDb.close();
        QCL_Server server = new QCL_Server();
        server.setID("3");
        new QBW_ServerController(app).newServer(server, "abc", null);
        SharedPreferences prefs = app.getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        // Removing fix_qid_db_error lets the migration run again, and commit writes synchronously,
        // so onCreate below reads these values.
        prefs.edit().remove("fix_qid_db_error").putString("nas_account_id_list", "[3,7]").commit();

        // A second onCreate on the same data stands in for the app's next start.
        app.onCreate();

        // The single row from the old database is now counted by QidController.
        assertEquals(1, new QidController(app).getQidInfoCount());
        QCL_QidInfoDatabaseManager oldAgain = new QCL_QidInfoDatabaseManager(app, "qnap_db", null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(app));
        try (Cursor cursor = oldAgain.query()) {
            assertEquals(0, cursor.getCount());
        }
        // Worked example: in "[3,7]", id 3 matches the server saved with unique id "abc" and 7
        // matches none and is kept as "7", which gives ["abc","7"]; the old key is then removed.
        assertEquals("[\"abc\",\"7\"]", prefs.getString("bound_account_unique_id_list", null));
        assertFalse(prefs.contains("nas_account_id_list"));
        assertTrue(prefs.getBoolean("fix_qid_db_error", false));
    }

    @Test
    public void lostNetworkClosesCloudLinksAndConnectedDoesNot() throws Exception {
        // Accepts the privacy terms and turns on the log reporter with the app's debug filter, so
        // app log lines reach the external Log folder that readLogs reads.
        QCL_NewPrivacyUtil.setUserAccept(app, true);
        LogReporter.setLogReorter(app, true, app.getString(R.string.DEBUG_LOG_FILTER));

        app.sendBroadcast(connectivity(NetworkInfo.State.CONNECTED));
        AppFlow.idle();
        waitUntil("the connected log line", () -> readLogs().contains("state:CONNECTED"));
        // Checked only after the connected line has appeared, so the absence of the closing line
        // is not just an early read.
        assertFalse(readLogs().contains("removeAllSessionConcurrently"));

        app.sendBroadcast(connectivity(NetworkInfo.State.DISCONNECTED));
        AppFlow.idle();
        waitUntil("the closing log line", () -> readLogs().contains("CloudAPIController: removeAllSessionConcurrently mode 0"));
    }

    private static Intent connectivity(NetworkInfo.State state) {
        // Only CONNECTED maps to DetailedState.CONNECTED; every other state maps to DISCONNECTED.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0,
                true, state);
        // Uses the legacy broadcast action, with the NetworkInfo under the "networkInfo" extra
        // that receivers of that action read.
        return new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", info);
    }

    private String readLogs() {
        // listFiles returns null when the folder does not exist yet, and readAll then yields "".
        return readAll(app.getExternalFilesDir("Log").listFiles());
    }

    private static String readAll(File[] files) {
        StringBuilder text = new StringBuilder();
        if (files != null) {
            for (File file : files) {
                try {
                    // Files are joined in listFiles order, which is unspecified; the contains
                    // checks do not depend on that order.
                    text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return text.toString();
    }

    @Test
    public void levelZeroLogKeepsTheNewPushTokenInItsFile() throws Exception {
        // Calls onNewToken directly on a created service, as a push-token refresh would.
        Robolectric.buildService(CloudMessagingService.class).create().get().onNewToken("token-123");
        File dir = new File(app.getExternalFilesDir(null), "level0_logs");
        String prefix = app.getString(R.string.app_name) + "-";
        // Only files under level0_logs named with the app-name prefix and ending in ".log" are
        // read; it waits until one holds the token line.
        waitUntil("the token in the Level0 log", () -> readAll(dir.listFiles((d, name) -> name.startsWith(prefix)
                && name.endsWith(".log"))).contains("New Firebase Token:token-123"));
    }
}
