package com.zendavel.qnapauthenticator.boundaccount.ui;

import static com.zendavel.qnapauthenticator.NasFlows.app;
import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static com.zendavel.qnapauthenticator.NasFlows.bindByHand;
import static com.zendavel.qnapauthenticator.NasFlows.checkLoginRequestsNow;
import static com.zendavel.qnapauthenticator.NasFlows.clickInDialog;
import static com.zendavel.qnapauthenticator.NasFlows.deliverPush;
import static com.zendavel.qnapauthenticator.NasFlows.dialogShows;
import static com.zendavel.qnapauthenticator.NasFlows.dialogTexts;
import static com.zendavel.qnapauthenticator.NasFlows.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qnapauthenticator.NasFlows;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Login requests on a bound NAS: polled, shown, approved or denied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginRequestTest {
    private StandInNas mNas;

    @Before
    public void setUp() throws Exception {
        app();
        mNas = new StandInNas(0);
        // Every test in this class binds alice with this flag on.
        mNas.addUser("alice", "secret").isPasswordLessEnabled = true;
    }

    @After
    public void tearDown() {
        NasFlows.closeAll();
        mNas.stop();
    }

    @Test
    public void approvesALoginRequestFoundByPolling() {
        MainActivity main = NasFlows.startMain();
        bindByHand(main, mNas, "alice", "secret");
        // Requests raised with 32 are expected to open the approve dialog, while the one raised
        // with 8 below is expected to show a code.
        String request = mNas.raiseLoginRequest("alice", 32);
        checkLoginRequestsNow(main);
        waitUntil("the approve dialog", () -> dialogShows(string(R.string.approve_login_dialog_title)));
        NasFlows.showDialog("login-request");
        assertTrue(dialogTexts().toString(), dialogShows(mNas.verifyCode(request)));
        clickInDialog(R.id.btn_approve_accept);
        // The approval reaches the NAS asynchronously, so its state is awaited rather than
        // asserted at once.
        waitUntil("the approval on the NAS", () -> "approved".equals(mNas.state(request)));
    }

    @Test
    public void pollingGoesOnAfterACheckFindsNothing() {
        MainActivity main = NasFlows.startMain();
        bindByHand(main, mNas, "alice", "secret");
        // A check with nothing pending gives the nothing-found notice. After it is closed, the
        // request raised next must be found by a later polling round without any further manual
        // check.
        checkLoginRequestsNow(main);
        waitUntil("the nothing-found notice", () -> dialogShows(string(R.string.no_login_request_found)));
        ((AlertDialog) NasFlows.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mNas.raiseLoginRequest("alice", 32);
        waitUntil("the request found by a later round", () -> dialogShows(string(R.string.approve_login_dialog_title)));
    }

    @Test
    public void deniedRequestIsDeniedOnTheNas() {
        MainActivity main = NasFlows.startMain();
        bindByHand(main, mNas, "alice", "secret");
        String request = mNas.raiseLoginRequest("alice", 32);
        checkLoginRequestsNow(main);
        waitUntil("the approve dialog", () -> dialogShows(string(R.string.approve_login_dialog_title)));
        clickInDialog(R.id.btn_approve_deny);
        waitUntil("the denial on the NAS", () -> "denied".equals(mNas.state(request)));
    }

    @Test
    public void verificationCodeRequestShowsTheCode() {
        MainActivity main = NasFlows.startMain();
        bindByHand(main, mNas, "alice", "secret");
        // Raised with 8, the request must show its verification code rather than an approve title.
        String request = mNas.raiseLoginRequest("alice", 8);
        checkLoginRequestsNow(main);
        waitUntil("the code dialog", () -> dialogShows(mNas.verifyCode(request)));
        NasFlows.showDialog("verification-code");
    }

    @Test
    public void requestForAnotherUserIsIgnored() {
        mNas.addUser("bob", "secret").isApproveLoginPasswordLessEnabled = true;
        mNas.user("bob").isPasswordLessEnabled = true;
        mNas.bindOtherDevice("bob");
        MainActivity main = NasFlows.startMain();
        bindByHand(main, mNas, "alice", "secret");
        String bobs = mNas.raiseLoginRequest("bob", 32);

        // While the accounts are shown, bob's push shows nothing; alice's shows her request.
        deliverPush(mNas.pushText(bobs));
        // Checked right after delivery, without waiting.
        assertFalse(dialogTexts().toString(), dialogShows(string(R.string.approve_login_dialog_title)));
        String alices = mNas.raiseLoginRequest("alice", 32);
        deliverPush(mNas.pushText(alices));
        waitUntil("alice's request", () -> dialogShows(string(R.string.approve_login_dialog_title)));
        // The dialog must name alice.
        assertTrue(dialogShows("alice@"));
        clickInDialog(R.id.btn_approve_deny);
        waitUntil("the denial on the NAS", () -> "denied".equals(mNas.state(alices)));

        // While the app is away, bob's push posts no notification; alice's next one does.
        NasFlows.background(main);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        deliverPush(mNas.pushText(bobs));
        // The count comes from the shadow NotificationManager: zero after bob's push, then one
        // after a fresh request for alice.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        deliverPush(mNas.pushText(mNas.raiseLoginRequest("alice", 32)));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // bob's request is never answered here, so the NAS still has it pending.
        assertEquals("pending", mNas.state(bobs));
    }
}
