package com.zendavel.qnapauthenticator.otherapp;

import static com.zendavel.qnapauthenticator.NasFlows.app;
import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static com.zendavel.qnapauthenticator.NasFlows.bindByHand;
import static com.zendavel.qnapauthenticator.NasFlows.dialogShows;
import static com.zendavel.qnapauthenticator.NasFlows.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Another app asks this one to verify a login request: VerifyOtherAppActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyOtherAppTest {
    private StandInNas mNas;

    @Before
    public void setUp() throws Exception {
        app();
        mNas = new StandInNas(0);
        mNas.addUser("alice", "secret").isPasswordLessEnabled = true;
    }

    @After
    public void tearDown() {
        NasFlows.closeAll();
        mNas.stop();
    }

    /** The intent another app sends: this app's exported activity, named, with the extras. */
    private static Intent fromOtherApp() throws Exception {
        // The component is named by string, then its manifest entry is read through the package
        // manager to check it is exported, which another app needs to start it.
        Intent intent = new Intent().setComponent(new ComponentName("com.zendavel.qnapauthenticator",
                "com.zendavel.qnapauthenticator.otherapp.VerifyOtherAppActivity"));
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
        assertTrue("another app cannot start it", info.exported);
        return intent;
    }

    private Intent nasRequest(String user, int verifyType) throws Exception {
        // The NAS path uses different extra keys from the cloud one: Cuid, Username and Verify
        // Type, the last an int.
        return fromOtherApp().putExtra("Cuid", mNas.cuid()).putExtra("Username", user).putExtra("Verify Type", verifyType);
    }

    /** The main screen with alice bound by hand, left for the other app. */
    private MainActivity aliceBound() {
        MainActivity main = NasFlows.startMain();
        bindByHand(main, mNas, "alice", "secret");
        NasFlows.background(main);
        return main;
    }

    private static String shownCode(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_approve_code)).getText().toString();
    }

    @Test
    public void acceptsANasRequest() throws Exception {
        aliceBound();
        // raiseLoginRequest returns the request's id, used below to read its verify code and
        // state.
        String request = mNas.raiseLoginRequest("alice", 32);
        VerifyOtherAppActivity page = NasFlows.start(null, VerifyOtherAppActivity.class, nasRequest("alice", 32));
        // The page shows the request's verify code once it has it; Accept is pressed only after
        // that.
        waitUntil("the request on screen", () -> mNas.verifyCode(request).equals(shownCode(page)));
        Screens.show(page, "verify-other-app-nas");
        page.findViewById(R.id.btn_approve_accept).performClick();
        waitUntil("the approval on the NAS", () -> "approved".equals(mNas.state(request)));
        waitUntil("the page closed", page::isFinishing);
    }

    @Test
    public void verificationRequestReturnsItsCode() throws Exception {
        aliceBound();
        String request = mNas.raiseLoginRequest("alice", 8);
        VerifyOtherAppActivity page = NasFlows.start(null, VerifyOtherAppActivity.class, nasRequest("alice", 8));
        String code = mNas.verifyCode(request);
        waitUntil("the code on screen", () -> code.equals(shownCode(page)));
        // Copy closes the page at once with RESULT_OK and the code under Verify Code Result, and
        // also puts the code on the clipboard as the primary clip's first item.
        page.findViewById(R.id.iv_copy).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(code, shadowOf(page).getResultIntent().getStringExtra("Verify Code Result"));
        ClipboardManager clipboard = page.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void acceptsANasQrCodeRequest() throws Exception {
        aliceBound();
        String request = mNas.raiseLoginRequest("alice", 2);
        // The request's QR text is made into PNG bytes and passed as QrCodeByte; with no click the
        // request ends approved and a verified notice shows.
        Intent intent = nasRequest("alice", 2).putExtra("QrCodeByte", NasFlows.qrPng(mNas.qrText(request)));
        VerifyOtherAppActivity page = NasFlows.start(null, VerifyOtherAppActivity.class, intent);
        waitUntil("the approval on the NAS", () -> "approved".equals(mNas.state(request)));
        waitUntil("the verified notice", () -> dialogShows(string(R.string.request_verified)));
    }

    @Test
    public void deniedRequestIsDeniedOnTheNas() throws Exception {
        aliceBound();
        String request = mNas.raiseLoginRequest("alice", 32);
        VerifyOtherAppActivity page = NasFlows.start(null, VerifyOtherAppActivity.class, nasRequest("alice", 32));
        waitUntil("the request on screen", () -> mNas.verifyCode(request).equals(shownCode(page)));
        page.findViewById(R.id.btn_approve_deny).performClick();
        waitUntil("the denial on the NAS", () -> "denied".equals(mNas.state(request)));
        waitUntil("the page closed", page::isFinishing);
    }

    @Test
    public void requestForAnAccountNotBoundIsRefused() throws Exception {
        // No account at all
        VerifyOtherAppActivity page = NasFlows.start(null, VerifyOtherAppActivity.class, nasRequest("alice", 32));
        assertTrue(dialogShows(string(R.string.verify_other_no_nas_account_title)));

        // alice is bound, the request is for mallory
        StandInNas.User mallory = mNas.addUser("mallory", "secret");
        mallory.isPasswordLessEnabled = true;
        mallory.isApproveLoginPasswordLessEnabled = true;
        mNas.bindOtherDevice("mallory");
        String request = mNas.raiseLoginRequest("mallory", 32);
        aliceBound();
        page = NasFlows.start(null, VerifyOtherAppActivity.class, nasRequest("mallory", 32));
        // Only alice is bound here, so the request for mallory gets the no-match dialog.
        assertTrue(dialogShows(string(R.string.qr_code_no_account_matched_msg)));
        ((AlertDialog) NasFlows.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle runs the dialog button's handler, after which the page is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals("pending", mNas.state(request));
    }

    @Test
    public void cloudRequestWithoutVerifyTypeIsRefusedForAnUnboundAccount() throws Exception {
        // Only userid is given, with no verifytype, and no account is bound for it; the page still
        // shows the no-QNAP-account notice and closes on its button.
        Intent intent = fromOtherApp().putExtra("userid", "qid-user-without-account");
        VerifyOtherAppActivity page = NasFlows.start(null, VerifyOtherAppActivity.class, intent);
        waitUntil("the no-account notice", () -> dialogShows(string(R.string.qr_code_no_qnap_account_matched_msg)));
        ((AlertDialog) NasFlows.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }
}
