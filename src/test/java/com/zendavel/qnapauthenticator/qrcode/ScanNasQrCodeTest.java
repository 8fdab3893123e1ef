/*
 * Binds NAS accounts by QR code against a StandInNas, using NasFlows helpers to start screens,
 * scan, deliver pushes and read the bound rows. The first test lets bindByQr run the whole flow.
 * The second walks it step by step: the no-cloud-ID notice, registration on the NAS, a push
 * carrying the verification code, approval and finish. The third checks that a scan activity can
 * be garbage-collected once it is left. tearDown closes the screens, stops the NAS and clears a
 * system property, so no state carries into the next test.
 */
package com.zendavel.qnapauthenticator.qrcode;

import static com.zendavel.qnapauthenticator.NasFlows.app;
import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static com.zendavel.qnapauthenticator.NasFlows.dialogShows;
import static com.zendavel.qnapauthenticator.NasFlows.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qnapauthenticator.NasFlows;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;
import java.util.List;

/** Binding a NAS account by scanning the binding QR code the NAS shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanNasQrCodeTest {
    /**
     * A NAS created per test in setUp and stopped in tearDown.
     */
    private StandInNas mNas;

    @Before
    public void setUp() throws Exception {
        app();
        mNas = new StandInNas(0);
    }

    @After
    public void tearDown() {
        NasFlows.closeAll();
        mNas.stop();
        // System properties last for the whole JVM, not one test, so the camera image property is
        // cleared here.
        System.clearProperty("qauth.camera.image");
    }

    @Test
    public void bindsByScanningTheNasQrCode() {
        mNas.addUser("carol", "secret");
        MainActivity main = NasFlows.startMain();
        List<String> rows = NasFlows.bindByQr(main, mNas, "carol");
        Screens.show(main, "nas-bound-by-qr");
        assertEquals(1, rows.size());
        // The row text doubles as the failure message, so a mismatch shows what was listed.
        assertTrue(rows.get(0), rows.get(0).contains("carol@StandInNAS"));
        // Exactly one authenticator registered for the user on the NAS side shows the binding
        // reached the NAS, not only the app's list.
        assertEquals(1, mNas.authenticators("carol").size());
    }

    @Test
    public void bindingApprovedOnThePhoneWithTheNasCode() {
        mNas.addUser("carol", "secret");
        MainActivity main = NasFlows.startMain();
        // The returned binding id is the key that qrText, registered, pushText, verifyCode and
        // state all take.
        String binding = mNas.openBinding("carol", 4);
        ScanQRcodeActivity scan = NasFlows.scanFromMain(main, mNas.qrText(binding));
        waitUntil("the no-cloud-ID notice", () -> dialogShows(string(R.string.check_qid_nas_no_qid)));
        ((AlertDialog) NasFlows.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app registers with the binding; the NAS then pushes the request with its code.
        waitUntil("the registration on the NAS", () -> mNas.registered(binding));
        // The NAS's push text is handed to the app directly, and only after the registration is
        // seen.
        NasFlows.deliverPush(mNas.pushText(binding));
        // The approve dialog is recognized by the NAS's verification code appearing in it.
        waitUntil("the approve dialog", () -> dialogShows(mNas.verifyCode(binding)));
        NasFlows.clickInDialog(R.id.btn_approve_accept);
        waitUntil("the account-bound screen", () -> dialogShows(string(R.string.finish_account_added)));
        // On the NAS side, the binding is approved and the user has exactly one authenticator.
        assertEquals("approved", mNas.state(binding));
        assertEquals(1, mNas.authenticators("carol").size());
        NasFlows.clickInDialog(R.id.btn_finish);
        // Passes the scanner's result back to the main screen, which then lists the bound account.
        NasFlows.returnResult(scan, main);
        waitUntil("the bound account in the list", () -> NasFlows.boundRows(main).size() == 1);
    }

    /** A scan page the user left is let go, so no push reaches it once it is gone. */
    @Test
    public void scanPageLeftIsLetGo() {
        MainActivity main = NasFlows.startMain();
        shadowOf(main).clickMenuItem(R.id.action_scan_qr_code);
        ScanQRcodeActivity left = NasFlows.next(main, ScanQRcodeActivity.class);
        left.finish();
        NasFlows.returnResult(left, main);
        WeakReference<ScanQRcodeActivity> page = new WeakReference<>(left);
        // Clears the test's own strong reference, so only the WeakReference still points at the
        // activity from here.
        left = null;
        // Calls System.gc() up to ten times and stops as soon as the activity is collected,
        // because one call is only a request.
        for (int i = 0; i < 10 && page.get() != null; i++) {
            System.gc();
        }
        // If anything still holds the finished activity, the reference survives and the test
        // fails.
        assertNull(page.get());
    }
}
