/*
 * Delivers cloud push messages to CloudMessagingService the way the push service would: as an
 * intent to a service built by Robolectric. deliver copies the push's data map into intent extras,
 * creates the service, sends one start command and waits until the service stops itself. Four
 * tests cover: a push while the app is closed, whose notification's approve action completes the
 * request; a push for an account the app does not hold, which posts nothing; a push while the main
 * screen is open, which is shown in the app; and a token-rotation intent saved to preferences.
 */
package com.zendavel.qnapauthenticator.service;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qnapauthenticator.CloudTests;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.qnapauthenticator.setting.ScreenUnlockActivity;
import com.zendavel.standin.cloud.StandInCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

/** Push messages of the cloud site delivered to CloudMessagingService as the push service does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudMessagingServiceTest {
    private StandInCloud cloud;
    private Context context;
    /**
     * Robolectric's record of posted notifications, which the tests count and inspect.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        cloud = CloudTests.startCloud();
        context = RuntimeEnvironment.getApplication();
        // Granted up front, since posting notifications requires this permission on recent Android
        // versions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        CloudTests.finish(cloud);
    }

    /** Delivers the push (its data map as intent extras) and waits until the service has handled it. */
    private static void deliver(Map<String, String> data) {
        // The intent action used for incoming push messages; each data entry becomes a string
        // extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        data.forEach(intent::putExtra);
        // startCommand(0, 1) passes start flags 0 and start id 1.
        ServiceController<CloudMessagingService> service = Robolectric.buildService(CloudMessagingService.class, intent)
                .create().startCommand(0, 1);
        // The service stopping itself is taken as the sign that the push has been handled.
        waitUntil("the push handled", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pushWhileClosedPostsNotificationWhoseApproveCompletesIt() {
        QCloudAccount account = CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", true);
        String event = cloud.raiseEvent(account.getUid(), "approval");
        deliver(cloud.pushMessage(event));

        // Exactly one notification is posted, and its text carries the event's passcode.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(cloud.passcode(event)));
        // There are two actions; the one at index 1 is the approve action, confirmed by its title.
        assertEquals(2, notification.actions.length);
        Notification.Action approve = notification.actions[1];
        assertEquals(context.getString(R.string.approve_login_dialog_accpet), approve.title.toString());
        // The intent saved in the action's PendingIntent must open ScreenUnlockActivity.
        Intent tapped = shadowOf(approve.actionIntent).getSavedIntent();
        assertEquals(ScreenUnlockActivity.class.getName(), tapped.getComponent().getClassName());

        // Starting that intent acts as the user tapping approve.
        CloudTests.start(ScreenUnlockActivity.class, tapped);
        waitUntil("the approval on the site", () -> "valid".equals(cloud.state(event)));
        waitUntil("the app telling it was approved", () -> ShadowToast.showedToast(context.getString(R.string.request_approved)));
        // Once the request is approved, the notification is removed.
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushForAnAccountNotInTheAppPostsNothing() {
        QCloudAccount elsewhere = CloudTests.bindCloudAccount(cloud, "bob@example.com", "Bob's web site", false);
        String event = cloud.raiseEvent(elsewhere.getUid(), "approval");
        deliver(cloud.pushMessage(event));
        assertEquals(0, notifications.size());
        // Nothing reached the site either, so the request stays pending.
        assertEquals("pending", cloud.state(event));
    }

    @Test
    public void pushWhileMainScreenIsOpenGoesToItsAccountsTab() {
        QCloudAccount account = CloudTests.bindCloudAccount(cloud, "alice@example.com", "Alice's web site", true);
        CloudTests.startMain();
        // Raised after the accounts tab's first poll, so the push (not the next poll, 7 s later) brings it.
        waitUntil("the first poll", () -> cloud.eventPolls(account.getUid()) > 0);
        String event = cloud.raiseEvent(account.getUid(), "approval");
        deliver(cloud.pushMessage(event));
        // The request shows in a dialog with the event's passcode, and no notification is posted
        // while the main screen is open.
        waitUntil("the request on the accounts tab", () -> CloudTests.dialogText(R.id.tv_approve_code).equals(cloud.passcode(event)));
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenIntentSavesTheRotatedToken() {
        // A new-token intent carrying the rotated token as an extra, delivered the same way as a
        // push.
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "rotated-token");
        ServiceController<CloudMessagingService> service = Robolectric.buildService(CloudMessagingService.class, intent)
                .create().startCommand(0, 1);
        waitUntil("the intent handled", () -> shadowOf(service.get()).isStoppedBySelf());
        // getTokenFromPrefs reads back the token the service saved.
        assertEquals("rotated-token", CloudMessagingService.getTokenFromPrefs(context));
    }
}
