package com.zendavel.qnapauthenticator.otherapp;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.zendavel.qnapauthenticator.CloudTests;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.standin.cloud.StandInCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Another app asks this one to verify a cloud account's login request: VerifyOtherAppActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyOtherAppCloudTest {
    private StandInCloud cloud;

    @Before
    public void setUp() {
        cloud = CloudTests.startCloud();
    }

    @After
    public void tearDown() {
        CloudTests.finish(cloud);
    }

    /** The intent another app sends: this app's exported activity, named, with the cloud request's extras. */
    private static Intent cloudRequest(String uid, String verifyType) {
        // The component is named by string, as another app would have to name it; the cloud path's
        // extras are userid and verifytype, both strings.
        return new Intent().setComponent(new ComponentName("com.zendavel.qnapauthenticator",
                "com.zendavel.qnapauthenticator.otherapp.VerifyOtherAppActivity"))
                .putExtra("userid", uid).putExtra("verifytype", verifyType);
    }

    private static String shownCode(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_approve_code)).getText().toString();
    }

    @Test
    public void acceptsOrDeniesACloudApprovalRequest() {
        CloudTests.startMain();
        QCloudAccount account = CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", true);
        String first = cloud.raiseEvent(account.getUid(), "approval");
        VerifyOtherAppActivity page = CloudTests.start(VerifyOtherAppActivity.class, cloudRequest(account.getUid(), "approval"));
        // The shown code matches the event's passcode only once the page has that event, so Accept
        // is not pressed before then.
        waitUntil("the request on screen", () -> cloud.passcode(first).equals(shownCode(page)));
        page.findViewById(R.id.btn_approve_accept).performClick();
        // Accept shows on the site as state valid, and only after that is the page expected to
        // close.
        waitUntil("the approval on the site", () -> "valid".equals(cloud.state(first)));
        waitUntil("the page closed", page::isFinishing);

        // A second event on the same account starts the page again; this time Deny is pressed,
        // seen on the site as reject.
        String second = cloud.raiseEvent(account.getUid(), "approval");
        VerifyOtherAppActivity again = CloudTests.start(VerifyOtherAppActivity.class, cloudRequest(account.getUid(), "approval"));
        waitUntil("the request on screen", () -> cloud.passcode(second).equals(shownCode(again)));
        again.findViewById(R.id.btn_approve_deny).performClick();
        waitUntil("the rejection on the site", () -> "reject".equals(cloud.state(second)));
        waitUntil("the page closed", again::isFinishing);
    }

    @Test
    public void cloudVerificationRequestReturnsItsCode() {
        CloudTests.startMain();
        QCloudAccount account = CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", true);
        String event = cloud.raiseEvent(account.getUid(), "verification");
        VerifyOtherAppActivity page = CloudTests.start(VerifyOtherAppActivity.class, cloudRequest(account.getUid(), "verification"));
        // For a verification event the expected value is verifyCode, not the approval passcode.
        String code = cloud.verifyCode(event);
        waitUntil("the code on screen", () -> code.equals(shownCode(page)));
        // The copy icon closes the page at once, with RESULT_OK and the code under the Verify Code
        // Result extra.
        page.findViewById(R.id.iv_copy).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(code, shadowOf(page).getResultIntent().getStringExtra("Verify Code Result"));
    }

    @Test
    public void acceptsACloudQrCodeRequest() {
        CloudTests.startMain();
        QCloudAccount account = CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", true);
        String event = cloud.raiseEvent(account.getUid(), "qrcode");
        // Only the part after the first ? of the login QR text is passed as qrcodeurl; nothing is
        // clicked, so the approval comes from the intent alone.
        String qrcodeUrl = cloud.loginQr(event).split("\\?")[1];
        VerifyOtherAppActivity page = CloudTests.start(VerifyOtherAppActivity.class,
                cloudRequest(account.getUid(), "qrcode").putExtra("qrcodeurl", qrcodeUrl));
        waitUntil("the approval on the site", () -> "valid".equals(cloud.state(event)));
        waitUntil("the page closed", page::isFinishing);
    }
}
