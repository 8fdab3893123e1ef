package com.zendavel.qnapauthenticator.boundaccount.ui;

import static com.zendavel.qnapauthenticator.CloudTests.dialogText;
import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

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

/** A bound cloud account's login events, polled by the accounts tab (BoundAccountPage) from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudLoginRequestTest {
    private StandInCloud cloud;

    @Before
    public void setUp() {
        cloud = CloudTests.startCloud();
    }

    @After
    public void tearDown() {
        CloudTests.finish(cloud);
    }

    /** Waits for the request dialog showing this code (the passcode of an approval, the code of a verification). */
    private static void waitForRequest(String code) {
        waitUntil("the request showing " + code, () -> dialogText(R.id.tv_approve_code).equals(code)
                && dialogText(R.id.tv_approve_title).length() > 0);
    }

    @Test
    public void eventsAreApprovedRejectedAndCodesShown() {
        QCloudAccount account = CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", true);
        String uid = account.getUid();
        String first = cloud.raiseEvent(uid, "approval");
        CloudTests.startMain();

        waitForRequest(cloud.passcode(first));
        assertEquals("Alice's web site", dialogText(R.id.tv_approve_account_type));
        CloudTests.clickInDialog(R.id.btn_approve_accept);
        waitUntil("the approval on the site", () -> "valid".equals(cloud.state(first)));

        String second = cloud.raiseEvent(uid, "approval");
        waitForRequest(cloud.passcode(second));
        CloudTests.clickInDialog(R.id.btn_approve_deny);
        waitUntil("the rejection on the site", () -> "reject".equals(cloud.state(second)));
        assertEquals("valid", cloud.state(first));

        // A verification event: the app fetches the code from the site and shows it decrypted.
        String third = cloud.raiseEvent(uid, "verification");
        waitForRequest(cloud.verifyCode(third));
        assertEquals("pending", cloud.state(third));
    }
}
