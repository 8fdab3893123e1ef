/*
 * Robolectric test of the app's start with diagnostic logging on: it marks the first run as done,
 * turns logging on with the app's debug filter and launches the splash screen with the launcher
 * intent. After three seconds it expects no main screen yet, but a dialog titled with the
 * diagnostic-logging string. Tapping the dialog's positive button must turn logging off and let
 * the main screen start.
 */
package com.zendavel.qnapauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.debugtools.LogReporter;
import com.zendavel.qnapauthenticator.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** With diagnostic logging on, the start asks whether to keep it before the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogAtStartTest {

    @Test
    public void startAsksAboutDiagnosticLoggingAndDisableTurnsItOff() {
        Application app = RuntimeEnvironment.getApplication();
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        // Logging must be on before the splash is built, since the splash decides at start whether
        // to ask.
        LogReporter.setLogReorter(app, true, app.getString(R.string.DEBUG_LOG_FILTER));
        Robolectric.buildActivity(InitialSplash.class, AppStartTest.launcherIntent()).setup();
        // Three seconds is also how long NasFlows.startMain waits after the splash before the main
        // screen is expected.
        AppFlow.idle(Duration.ofSeconds(3));
        // This null check comes before any click, so it shows the main screen is held back by the
        // open question and not merely slow.
        assertNull("the main screen waits for the answer", AppFlow.nextStarted(MainActivity.class));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.lanmetro.base.ui.R.string.qbu_diagnostic_logging),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button is the answer that turns logging off, as the next assertions check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertFalse(LogReporter.getLogReorterEnabled(app));
        assertTrue(AppFlow.nextStarted(MainActivity.class) != null);
    }
}
