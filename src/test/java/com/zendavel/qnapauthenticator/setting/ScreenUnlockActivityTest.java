/*
 * One Robolectric test binds the user alice to a StandInNas by hand and sends the main screen to
 * the background. It then answers two login requests through the buttons on their notifications
 * and checks each outcome as the request's state on the NAS. Each button's PendingIntent targets
 * ScreenUnlockActivity, which tap starts by hand from the saved intent. The Approve case runs with
 * the keyguard locked, so the activity must wait for ACTION_USER_PRESENT before it finishes. setUp
 * and tearDown own the NAS, and tearDown closes the NasFlows activities before stopping it.
 */
package com.zendavel.qnapauthenticator.setting;

import static com.zendavel.qnapauthenticator.NasFlows.app;
import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static com.zendavel.qnapauthenticator.NasFlows.bindByHand;
import static com.zendavel.qnapauthenticator.NasFlows.deliverPush;
import static com.zendavel.qnapauthenticator.NasFlows.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.zendavel.qnapauthenticator.NasFlows;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/** A login request's notification: its Approve and Deny buttons, answered through ScreenUnlockActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenUnlockActivityTest {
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

    @Test
    public void notificationButtonsApproveAndDenyOnTheNas() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = NasFlows.startMain();
        bindByHand(main, mNas, "alice", "secret");
        NasFlows.background(main);

        // Approve, tapped while the phone is locked: answered once it is unlocked.
        String first = mNas.raiseLoginRequest("alice", 32);
        deliverPush(mNas.pushText(first));
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        ScreenUnlockActivity unlock = tap(string(R.string.approve_login_dialog_accpet));
        assertFalse("answered on a locked phone", unlock.isFinishing());
        shadowOf(keyguard).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling the main looper delivers the broadcast to its receivers before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unlock.isFinishing());
        // The NAS state changes only after the answer reaches it, so it is polled.
        waitUntil("the approval on the NAS", () -> "approved".equals(mNas.state(first)));

        // Deny
        String second = mNas.raiseLoginRequest("alice", 32);
        deliverPush(mNas.pushText(second));
        // The keyguard was unlocked above, so the denial goes out without waiting for an unlock.
        tap(string(R.string.approve_login_dialog_deny));
        waitUntil("the denial on the NAS", () -> "denied".equals(mNas.state(second)));
    }

    /** Taps the button of the newest notification: the system starts its activity. */
    private static ScreenUnlockActivity tap(String button) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The last posted notification is taken as the newest one, which belongs to the request
        // just delivered.
        Notification notification = posted.get(posted.size() - 1);
        Notification.Action action = null;
        // Every action is scanned and the last title match wins; contentEquals compares the String
        // with the CharSequence title by content.
        for (Notification.Action each : notification.actions) {
            if (button.contentEquals(each.title)) {
                action = each;
            }
        }
        assertNotNull("no button " + button, action);
        // The shadow PendingIntent gives back the Intent it wraps, and that Intent must name
        // ScreenUnlockActivity.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(ScreenUnlockActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not fire the PendingIntent, so the activity is started from its saved
        // intent; the 100 ms idle lets its start-up work run before the caller checks it.
        ScreenUnlockActivity activity = NasFlows.start(null, ScreenUnlockActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }
}
