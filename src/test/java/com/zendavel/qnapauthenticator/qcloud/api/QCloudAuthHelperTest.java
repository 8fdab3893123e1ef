package com.zendavel.qnapauthenticator.qcloud.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.CloudTests;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudBindResult;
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
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Polling a bound cloud account for login events (checkLoginRequest) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QCloudAuthHelperTest {
    private StandInCloud cloud;
    private Context context;

    @Before
    public void setUp() {
        cloud = CloudTests.startCloud();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Binds a new cloud account at once (a binding QR without approval), as the scanner's bind call does. */
    private QCloudAccount bindAccount() {
        String uid = cloud.addAccount("qid-alice", "Alice's web site");
        String qr = cloud.bindingQr(uid, "qrcode");
        QCloudEvent event = QCloudApi.Companion.parseQrCodeResult(
                new QAuthHelper().decryptAesEncryptionString(qr.split("\\?")[1], context));
        QCloudApi api = new QCloudApi(context);
        QCloudBindResult bound = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(
                c -> api.bind(event.getRegion(), uid, event.getToken(), c));
        assertEquals(0, bound.getCode());
        return new QCloudAccount(uid, event.getQid(), event.getIssuer(), bound.getResult().getRegId(),
                bound.getResult().getRegKey(), event.getSite(), event.getCreateAt(), new Date());
    }

    private QCloudResult check(QCloudAccount account) {
        QCloudAuthHelper helper = new QCloudAuthHelper();
        return JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(c -> helper.checkLoginRequest(account, false, c));
    }

    @Test
    public void expiredTempTokenIsRefreshedOnce() {
        QCloudAccount account = bindAccount();
        String first = cloud.raiseEvent(account.getUid(), "approval");
        QCloudResult result = check(account);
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
        assertEquals(QCloudEvent.VerifyType.None, event.getVerifyType());
    }
}
