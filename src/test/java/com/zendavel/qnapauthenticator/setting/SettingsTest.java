/*
 * Robolectric tests open Settings from the main screen's Menu tab and check what each setting
 * changes outside its own page. The checks cover when the passcode unlock activity is started,
 * whether a freshly built screen has FLAG_SECURE, the night mode of the next screen, the saved
 * region, and the activity the QID row starts. Activities the app starts are only recorded, so
 * each test reads the intent back with started(...) and builds the activity itself. The main and
 * settings lifecycles are driven by hand to match a real switch. setUp resets the process and
 * marks the device secure; the screen-lock test turns that off first.
 */
package com.zendavel.qnapauthenticator.setting;

import static com.zendavel.qnapauthenticator.AppFlow.idle;
import static com.zendavel.qnapauthenticator.AppFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.lanmetro.base.ui.activity.screenlock.QBU_ScreenLockActivity;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.zendavel.qnapauthenticator.AppFlow;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.qid.QidManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the Menu tab: passcode and the unlock on return, screen capture, theme, region. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Controller of the main activity, set by openSettings or by the test itself and driven again
     * by backToMain and the background step, so those must run after it is set.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppFlow.freshProcess();
        AppFlow.setDeviceSecure(true);
    }

    /** Main screen -> Menu tab -> Settings; Main pauses as Settings comes up. */
    private ActivityController<SettingsActivity> openSettings() {
        main = AppFlow.startMain();
        AppFlow.clickMenuRow(main.get(), R.id.row_settings);
        Intent intent = started(SettingsActivity.class);
        // Main is paused before Settings is set up and stopped after it, the order Android uses
        // when one activity covers another.
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        main.stop();
        idle();
        return settings;
    }

    /** Back from Settings to the main screen. */
    private void backToMain(ActivityController<SettingsActivity> settings) {
        settings.pause();
        // The reverse order: Settings pauses, main restarts and resumes, then Settings stops and
        // is destroyed; a return done this way counts as staying inside the app.
        main.restart().resume();
        settings.stop().destroy();
        idle();
    }

    @Test
    public void passcodeTurnedOnIsAskedAfterReturnFromBackgroundOnly() {
        ActivityController<SettingsActivity> settings = openSettings();
        SwitchCompat passcode = settings.get().findViewById(R.id.passcode_switch);
        assertFalse(passcode.isChecked());

        passcode.performClick();
        idle();
        // Turning the switch on asks for the device's biometric check first; the switch is checked
        // only once that check succeeds.
        assertTrue("the device's check is asked first", ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(passcode.isChecked());
        assertTrue(PasscodeController.isEnabled(settings.get()));
        Screens.show(settings.get(), "settings-passcode-on");

        // Inside the app: back to the main screen, no passcode asked.
        backToMain(settings);
        // Null means no passcode unlock activity was started on the way back.
        assertNull(AppFlow.nextStarted(PasscodeUnlockActivity.class));

        // Out and back: the passcode is asked.
        AppFlow.toBackground(main);
        // After toBackground, the restart and resume make main start the passcode unlock activity,
        // which is then built from its recorded intent.
        main.restart().resume();
        idle();
        Intent unlockIntent = started(PasscodeUnlockActivity.class);
        ActivityController<PasscodeUnlockActivity> unlock =
                Robolectric.buildActivity(PasscodeUnlockActivity.class, unlockIntent).setup();
        Screens.show(unlock.get(), "passcode-unlock");
        AppFlow.idle(java.time.Duration.ofMillis(200));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(unlock.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock.get()).getResultCode());

        // A later visit to Settings shows the passcode on.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.passcode_switch)).isChecked());
    }

    @Test
    public void deviceWithoutScreenLockIsSentToScreenLockPage() {
        AppFlow.setDeviceSecure(false);
        main = AppFlow.startMain();
        // With no screen lock, the main screen starts the screen-lock page, which stays open while
        // the device is still unsecured.
        Intent intent = started(QBU_ScreenLockActivity.class);
        ActivityController<QBU_ScreenLockActivity> lockPage = Robolectric.buildActivity(QBU_ScreenLockActivity.class, intent).setup();
        Screens.show(lockPage.get(), "screen-lock-needed");
        assertFalse(lockPage.get().isFinishing());

        AppFlow.setDeviceSecure(true);
        // A pause and resume makes the page check again; with the device now secure, it finishes.
        lockPage.pause().resume();
        assertTrue(lockPage.get().isFinishing());
    }

    @Test
    public void screenCaptureSwitchDecidesFlagSecureOfNextScreen() {
        ActivityController<SettingsActivity> settings = openSettings();
        // With nothing saved, a new screen gets FLAG_SECURE, so capture is blocked by default.
        assertTrue("capture is off at first", isSecure(nextScreen()));

        // Tapping the row flips the switch; tapping the switch itself, below, flips it back.
        settings.get().findViewById(R.id.layout_screen_capture).performClick();
        assertTrue(((SwitchCompat) settings.get().findViewById(R.id.screen_lock_switch)).isChecked());
        assertFalse(isSecure(nextScreen()));

        settings.get().findViewById(R.id.screen_lock_switch).performClick();
        assertFalse(((SwitchCompat) settings.get().findViewById(R.id.screen_lock_switch)).isChecked());
        assertTrue(isSecure(nextScreen()));
        // The default of true passed to getBoolean makes this check fail if nothing was saved, so
        // a false must have been written.
        assertFalse(settings.get().getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(SystemConfig.PREFERENCES_SCREEN_CAPTURE, true));
    }

    private static Activity nextScreen() {
        // Each call builds a new ManualAddAccountActivity, so it applies whatever capture and
        // theme setting is saved at that moment.
        return Robolectric.buildActivity(ManualAddAccountActivity.class).setup().get();
    }

    private static boolean isSecure(Activity activity) {
        // FLAG_SECURE is one bit of the window flags, so it is masked out of the rest.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void darkThemeAppliesToNextScreen() {
        ActivityController<SettingsActivity> settings = openSettings();
        settings.get().findViewById(R.id.layout_theme).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Position 2 in the theme list is the Dark choice, as the text check below shows; the
        // view, position and id are passed as a real tap would pass them.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertEquals("Dark", ((TextView) settings.get().findViewById(R.id.textView_theme)).getText().toString());
        Activity next = nextScreen();
        // Only the night bits of uiMode are compared, because the rest of uiMode holds the UI
        // type.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                next.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void regionChoiceIsKept() {
        ActivityController<SettingsActivity> settings = openSettings();
        TextView region = settings.get().findViewById(R.id.textView_region_description);
        // Global is shown before any region is chosen.
        assertEquals(settings.get().getString(R.string.qbu_region_global), region.getText().toString());

        settings.get().findViewById(R.id.layout_region).performClick();
        Intent intent = started(QBU_RegionSettingActivity.class);
        ActivityController<QBU_RegionSettingActivity> page = Robolectric.buildActivity(QBU_RegionSettingActivity.class, intent).setup();
        RadioGroup choices = page.get().findViewById(com.lanmetro.base.ui.R.id.qbu_ui_page_choices);
        ((RadioButton) choices.getChildAt(1)).setChecked(true);
        page.get().findViewById(com.lanmetro.base.ui.R.id.qbu_ui_page_button).performClick();
        assertTrue(page.get().isFinishing());
        // The region page's result is handed back by hand with the intent it was started with,
        // since Robolectric does not route results between activities.
        shadowOf(settings.get()).receiveResult(intent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        idle();
        assertEquals(settings.get().getString(R.string.qbu_region_china), region.getText().toString());

        // Kept: a later visit to Settings shows it.
        ActivityController<SettingsActivity> again = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(settings.get().getString(R.string.qbu_region_china),
                ((TextView) again.get().findViewById(R.id.textView_region_description)).getText().toString());
        assertTrue(QCL_RegionUtil.isInChina(settings.get()));
    }

    @Test
    public void manageCloudIdsOpensTheManager() {
        ActivityController<SettingsActivity> settings = openSettings();
        // A fresh process shows the manage_qid_setting_des_empty text on the row.
        assertEquals(settings.get().getString(R.string.manage_qid_setting_des_empty),
                ((TextView) settings.get().findViewById(R.id.tv_manage_qid)).getText().toString());
        settings.get().findViewById(R.id.layout_manage_qid).performClick();
        Intent intent = started(QidManagerActivity.class);
        Activity manager = Robolectric.buildActivity(QidManagerActivity.class, intent).setup().get();
        assertTrue(Screens.show(manager, "qid-manager").size() > 0);
    }
}
