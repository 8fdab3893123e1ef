/*
 * Runs the cloud-account QR flows through ScanQRcodeActivity, starting from the main screen, with
 * a StandInCloud per test. The scan helper puts QR text before the camera, clicks the scan menu
 * item and starts the activity by hand. It keeps the started intent in a one-slot array, so each
 * test can later feed the scanner's result back to the main screen. One test binds a new account
 * through the verification-code exchange and reads it back from a freshly opened Room database and
 * a second main screen. One checks that a login QR is approved only for an account the app stores.
 * One leaves a version-1 database file before binding.
 */
package com.zendavel.qnapauthenticator.qrcode;

import static com.zendavel.qnapauthenticator.CloudTests.showingDialog;
import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.room.Room;

import com.zendavel.qnapauthenticator.CloudTests;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.standin.cloud.StandInCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Scanning cloud-account QR codes (ScanQRcodeFragment) against the cloud stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAccountScanTest {
    /**
     * A fresh cloud per test: created in setUp and handed back to CloudTests.finish in tearDown.
     */
    private StandInCloud cloud;

    @Before
    public void setUp() {
        cloud = CloudTests.startCloud();
    }

    @After
    public void tearDown() {
        CloudTests.finish(cloud);
    }

    /** Opens the scanner from the main screen's menu with the QR in front of the camera. */
    private static ScanQRcodeActivity scan(MainActivity main, String qrText, ShadowActivity.IntentForResult[] started) {
        // The QR text is placed before the camera first, so it is already there when the scanner
        // opens.
        CloudTests.showToCamera(qrText);
        shadowOf(main).clickMenuItem(R.id.action_scan_qr_code);
        // The array works as an out parameter: the return value is already the scanner, but
        // callers later need this IntentForResult to pass the scanner's result to receiveResult.
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        // Fails at once if the menu item opened some activity other than the scanner.
        assertEquals(ScanQRcodeActivity.class.getName(), started[0].intent.getComponent().getClassName());
        return CloudTests.start(ScanQRcodeActivity.class, started[0].intent);
    }

    @Test
    public void scannedCloudQrBindsAccountThatSurvivesRestart() {
        String uid = cloud.addAccount("alice@example.com", "Alice's web site");
        MainActivity main = CloudTests.startMain();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ScanQRcodeActivity scanner = scan(main, cloud.bindingQr(uid, "verification"), started);

        // The site asks for its verification code: the app fetches it, decrypts it and shows it.
        waitUntil("the verification code", () -> !cloud.bindingCode(uid).isEmpty() && showingDialog() != null
                && showingDialog().findViewById(R.id.tv_approve_code) != null);
        Screens.show(scanner, "cloud-bind-code");
        // The code is read off the dialog rather than taken from the cloud, so the comparison
        // checks what the user would see against what the site expects.
        String shown = ((TextView) showingDialog().findViewById(R.id.tv_approve_code)).getText().toString();
        assertEquals(cloud.bindingCode(uid), shown);

        // Typed in on the site: the app's polling sees the binding and stores the account.
        assertTrue(cloud.enterBindingCode(uid, shown));
        // The binding is complete once the dialog shows a finish button.
        waitUntil("the account-bound page", () -> showingDialog() != null && showingDialog().findViewById(R.id.btn_finish) != null);
        assertTrue(cloud.isBound(uid));
        Dialog bound = showingDialog();
        bound.findViewById(R.id.btn_finish).performClick();
        // Idling the main looper runs the work queued by the click, so isFinishing reflects the
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        // Robolectric does not route activity results back. The scanner's result intent is handed
        // to the main screen against the request that started it.
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitUntil("the account in the list", () -> CloudTests.screenShows(main, "Alice's web site"));
        Screens.show(main, "cloud-bound");

        // Stored on disk: a fresh database handle reads it, and the next start lists it.
        QAuthRoomDb fresh = Room.databaseBuilder(RuntimeEnvironment.getApplication(), QAuthRoomDb.class,
                QAuthRoomDb.databaseName).allowMainThreadQueries().build();
        // A separate handle to the same database file shows the account was written to disk.
        // allowMainThreadQueries lets the test query on its own thread.
        QCloudAccount stored = fresh.qCloudAccounts().getAccount(uid);
        fresh.close();
        assertNotNull(stored);
        assertEquals("alice@example.com", stored.getQid());
        // A second MainActivity loads its list again from storage; this time the ID text, not the
        // site name, is the text awaited.
        MainActivity again = CloudTests.startMain();
        waitUntil("the account after a restart", () -> CloudTests.screenShows(again, "alice@example.com"));
    }

    @Test
    public void scannedLoginQrIsApprovedForAStoredAccountOnly() {
        // The last argument sets whether the account is also kept in the app: the first account
        // exists only on the cloud, the second in both places.
        QCloudAccount stranger = CloudTests.bindCloudAccount(cloud, "bob@example.com", "Bob's web site", false);
        QCloudAccount account = CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", true);
        // Each raised qrcode event gets its own id. loginQr turns that id into QR text, and state
        // reports on it.
        String strangerLogin = cloud.raiseEvent(stranger.getUid(), "qrcode");
        String login = cloud.raiseEvent(account.getUid(), "qrcode");
        MainActivity main = CloudTests.startMain();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ScanQRcodeActivity scanner = scan(main, cloud.loginQr(strangerLogin), started);

        // Bob's account is not in this app: nothing is approved, and the scanner goes on.
        String noMatch = main.getString(R.string.qr_code_no_qnap_account_matched_msg);
        waitUntil("no matching account", () -> CloudTests.dialogShows(noMatch));
        // No match means no approval was sent, so the first request stays pending.
        assertEquals("pending", cloud.state(strangerLogin));
        // The next QR is placed before the camera before the dialog is dismissed, so the scanner
        // finds the stored account's login QR when it goes on.
        CloudTests.showToCamera(cloud.loginQr(login));
        CloudTests.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitUntil("the QR login approved", () -> "valid".equals(cloud.state(login)));
        waitUntil("the scanner closed", scanner::isFinishing);
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        String approved = main.getString(R.string.request_approved);
        waitUntil("the approval message", () -> CloudTests.screenShows(main, approved));
        // Checked again at the end: approving one login leaves the other request untouched.
        assertEquals("pending", cloud.state(strangerLogin));
    }

    @Test
    public void accountIsStoredOverAnEarlierVersionsDatabase() {
        // The store as an earlier version of the app left it: database version 1.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(QAuthRoomDb.databaseName, 0, null);
        // Only the version number is set and none of the app's tables are created. The test passes
        // only if binding and listing still work over this file.
        old.setVersion(1);
        old.close();
        CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", true);
        MainActivity main = CloudTests.startMain();
        // The account must still reach the main screen's list over the old file.
        waitUntil("the account in the list", () -> CloudTests.screenShows(main, "Alice's web site"));
    }
}
