/*
 * Checks NotificationActivity in Robolectric. The first test stores a push token in default shared
 * preferences under CloudMessagingService.PREFS_FCM and launches the page with a push intent. It
 * checks the labelled fields, then sends a second intent through LocalBroadcastManager and expects
 * the title to change. The second test launches the page with no intent and destroys it at once,
 * then waits for the token text to change. A temporary default handler catches any uncaught
 * exception so the test can require that none happened.
 */
package com.zendavel.qnapauthenticator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendavel.qnapauthenticator.AppFlow;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

/** The notifications page (no screen of the app opens it): the push token and the pushed fields. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * The same intent shape serves as the launch intent and as the broadcast. Only the title
     * varies; the other extras are fixed values that the first test reads back.
     */
    private static Intent push(String title) {
        return new Intent("push_notification_action_binding").putExtra("title", title).putExtra("message", "Sign-in request")
                .putExtra("pair_id", "p-1").putExtra("event_level", "1").putExtra("data", "{}").putExtra("fullData", "{\"a\":1}");
    }

    @Test
    public void showsTokenAndPushedFieldsFromLaunchAndLaterBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the token is in place before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CloudMessagingService.PREFS_FCM, "token-123").commit();
        NotificationActivity page = Robolectric.buildActivity(NotificationActivity.class, push("NAS login")).setup().get();
        // Each expected text is a label followed by a value from the intent or preferences, for
        // example "Title:NAS login" from the title extra and "Token:token-123" from preferences.
        assertTrue(Screens.show(page, "notifications").containsAll(java.util.List.of("Token:token-123", "Title:NAS login",
                "Msg:Sign-in request", "PairId:p-1", "EventLevel:1", "Data:{}", "FullData:{\"a\":1}")));

        LocalBroadcastManager.getInstance(app).sendBroadcast(push("Second"));
        // Runs the pending work so the broadcast is delivered before the title is read.
        AppFlow.idle();
        assertEquals("Title:Second", ((TextView) page.findViewById(R.id.tv_notify_title)).getText().toString());
    }

    @Test
    public void leavingBeforeTheTokenIsReadAgainDoesNotCrash() {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The old handler is saved here and restored in finally, so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            ActivityController<NotificationActivity> page = Robolectric.buildActivity(NotificationActivity.class).setup();
            TextView token = page.get().findViewById(R.id.tv_notify_token);
            // Right after setup the token field holds only its label.
            assertEquals("Token:", token.getText().toString());
            page.pause().stop().destroy();
            // Waits until either a crash is recorded or the token text changes, then requires that
            // no crash was recorded.
            Screens.waitUntil("the token read again", () -> crash.get() != null || !token.getText().toString().equals("Token:"));
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
