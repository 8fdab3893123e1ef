package com.zendavel.qnapauthenticator.qcloud.api;

import static org.junit.Assert.assertEquals;

import com.zendavel.qnapauthenticator.CloudTests;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEventResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudResult;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.standin.cloud.StandInCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Polling a bound cloud account for login events (checkLoginRequest) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QCloudAuthHelperTest {
    private StandInCloud cloud;

    @Before
    public void setUp() {
        cloud = CloudTests.startCloud();
    }

    @After
    public void tearDown() {
        CloudTests.finish(cloud);
    }

    private QCloudAccount bindAccount() {
        return CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", false);
    }

    private QCloudResult check(QCloudAccount account) {
        QCloudAuthHelper helper = new QCloudAuthHelper();
        // A new helper is made for each call; the agent supplies the continuation c and blocks
        // until the result is ready.
        return JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(c -> helper.checkLoginRequest(account, false, c));
    }

    @Test
    public void expiredTempTokenIsRefreshedOnce() {
        QCloudAccount account = bindAccount();
        String first = cloud.raiseEvent(account.getUid(), "approval");
        QCloudResult result = check(account);
        // The first poll authenticates once and returns the raised event's token.
        assertEquals(first, ((QCloudEventResult) result).getResult().getToken());
        assertEquals(1, cloud.authCount(account.getUid()));

        // The cached temp token expired on the site: one new auth, and the event still arrives.
        cloud.expireTempTokens(account.getUid());
        String second = cloud.raiseEvent(account.getUid(), "approval");
        result = check(account);
        assertEquals(0, result.getCode());
        assertEquals(second, ((QCloudEventResult) result).getResult().getToken());
        assertEquals(2, cloud.authCount(account.getUid()));

        // A fresh token that is expired as well: the poll gives up after that one new auth.
        cloud.expireTempTokensAtOnce(true);
        cloud.expireTempTokens(account.getUid());
        result = check(account);
        assertEquals(QCloudResult.CODE_INVALID_TOKEN, result.getCode());
        // With each new token also expired, the poll authenticates once more, 3 in total, then
        // returns CODE_INVALID_TOKEN rather than trying again.
        assertEquals(3, cloud.authCount(account.getUid()));
    }

    @Test
    public void eventOfUnknownTypeIsReadAsNone() {
        QCloudAccount account = bindAccount();
        String token = cloud.raiseEvent(account.getUid(), "fingerprint");
        QCloudResult result = check(account);
        assertEquals(0, result.getCode());
        QCloudEvent event = ((QCloudEventResult) result).getResult();
        assertEquals(token, event.getToken());
        // An event type the helper does not recognise still yields code 0 and its token, with
        // VerifyType.None.
        assertEquals(QCloudEvent.VerifyType.None, event.getVerifyType());
    }
}
