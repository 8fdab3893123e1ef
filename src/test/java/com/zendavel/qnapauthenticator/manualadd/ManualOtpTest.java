/*
 * Drives hand entry of a time-based code account through Robolectric. The first test goes from the
 * first-run add screen to the manual screen, where bad keys are refused and a good one is saved.
 * It then moves on to the main screen, whose code row and stored file are checked, again after a
 * second start. The other two tests reach the same screen from the main screen's menu through
 * openManualOtp. They use its batch dialogs to add and delete numbered accounts, or to refuse
 * numbers left empty.
 */
package com.zendavel.qnapauthenticator.manualadd;

import static com.zendavel.qnapauthenticator.OTP.ui.OtpScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zendavel.qnapauthenticator.OTP.ui.OtpScreens;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.firstadd.FirstAddAccountActivity;
import com.zendavel.qnapauthenticator.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Adding a code account by hand: name and Base32 key, and the screen's batch add/delete menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = OtpScreens.PHONE)
public class ManualOtpTest {
    /** Base32 of "Hello!" followed by DE AD BE EF. */
    private static final byte[] KEY = {'H', 'e', 'l', 'l', 'o', '!', (byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef};

    @Before
    public void setUp() {
        OtpScreens.freshProcess();
    }

    @Test
    public void keyTypedByHandShowsCurrentCodeAndSurvivesRestart() throws Exception {
        FirstAddAccountActivity firstAdd = OtpScreens.startFirstRun();
        firstAdd.findViewById(R.id.add_manually_btn).performClick();
        // The first-run screen only asked for the manual screen; that request's intent builds the
        // real manual activity here and later routes its result back.
        ShadowActivity.IntentForResult toManual = OtpScreens.startedForResult(firstAdd, ManualAddAccountActivity.class);
        ManualAddAccountActivity manual = Robolectric.buildActivity(ManualAddAccountActivity.class, toManual.intent).setup().get();
        // Picking the one-time code row shows the hand entry form; idle lets the fragment
        // transaction run before its views are looked up.
        manual.findViewById(R.id.layout_add_by_Otp).performClick();
        idle();
        View finish = manual.findViewById(R.id.btn_finish);
        // Finish starts disabled while neither name nor key has been typed.
        assertFalse(finish.isEnabled());
        ((EditText) manual.findViewById(R.id.accountEditText)).setText("alice@example.com");
        // A key shorter than 16 characters, or with a letter outside Base32, is refused.
        for (String bad : new String[]{"jbswy3dpehpk3px", "jbswy3dpehpk3px1"}) {
            ((EditText) manual.findViewById(R.id.keyEditText)).setText(bad);
            finish.performClick();
            // The refusal text quotes the key upper-cased, so the expected message is built from
            // bad.toUpperCase(); the screen must stay open after each refusal.
            assertTrue(OtpScreens.texts(OtpScreens.dialog()).contains(
                    manual.getString(R.string.otp_invalid_msg, bad.toUpperCase())));
            assertFalse(manual.isFinishing());
        }
        ((EditText) manual.findViewById(R.id.keyEditText)).setText("jbswy3dpehpk3pxp");
        Screens.show(manual, "manual-otp");
        finish.performClick();
        assertTrue(manual.isFinishing());
        // The manual screen's result code and intent are handed to the first-run screen as the
        // system would; that screen then starts MainActivity, whose intent is read back below.
        shadowOf(firstAdd).receiveResult(toManual.intent, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, OtpScreens.started(firstAdd, MainActivity.class)).setup().get();
        idle();
        // After the first account is added the main screen opens on pager page 1 rather than page
        // 0.
        assertEquals(1, OtpScreens.pager(main).getCurrentItem());
        Screens.show(main, "otp-added-by-hand");
        // No issuer was typed, so the row shows Unknown before the account name.
        assertEquals(List.of("Unknown - alice@example.com"), OtpScreens.rowNames(main));
        // Row 0's shown code is compared with one computed from KEY for the current time.
        OtpScreens.assertCodeNow(main, 0, KEY);

        // The account is in the encrypted file, and a new start of the app reads it from there.
        File db = new File(main.getFilesDir(), "qnap_otp_db");
        // Reading the file as ISO-8859-1 maps each byte to one char, so any plain-text copy of the
        // account name would be found.
        assertFalse(new String(Files.readAllBytes(db.toPath()), StandardCharsets.ISO_8859_1).contains("alice"));
        OtpScreens.freshProcess();
        MainActivity restarted = OtpScreens.startMain().get();
        OtpScreens.openOtpTab(restarted);
        assertEquals(List.of("Unknown - alice@example.com"), OtpScreens.rowNames(restarted));
        OtpScreens.assertCodeNow(restarted, 0, KEY);
    }

    /** The screen's menu adds numbered test accounts up to a count, and deletes a range of them. */
    @Test
    public void menuBatchAddsAndDeletes() throws Exception {
        // One account is stored before the screen starts, so every count and position below
        // includes it at position 0.
        OtpScreens.store("otpauth://totp/Example:first?secret=JBFHX9CSUMMI2IFV&issuer=Example");
        ActivityController<MainActivity> main = OtpScreens.startMain();
        OtpScreens.openOtpTab(main.get());

        ManualOtpFragment batch = openManualOtp(main.get());
        // The batch menu belongs to the manual screen's activity, reached through the fragment.
        OtpScreens.menu(batch.requireActivity(), R.id.action_add_batch);
        AlertDialog dialog = OtpScreens.dialog();
        // Keys end in the number's last digit, so 8, 9, 0 and 1 (not Base32) are in them too.
        ((EditText) dialog.findViewById(R.id.tiel_end_index)).setText("12");
        // End index 12 with one account already stored ends with 12 stored, so the toast counts
        // 11; the new ones are numbered from 2, as a2 sits at position 1 and a8 at position 7.
        OtpScreens.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("11 OTP are added.", ShadowToast.getTextOfLatestToast());
        // A completed batch closes the manual screen.
        assertTrue(batch.requireActivity().isFinishing());
        // Pausing and resuming the main screen, then draining the looper, brings it back as when
        // the manual screen closes over it, before the store is read.
        main.pause().resume();
        idle();
        List<String> names = OtpScreens.storedNames();
        assertEquals(12, names.size());
        assertEquals(List.of("Example - first", "Dropbox - a2", "Google - a8"), List.of(names.get(0), names.get(1), names.get(7)));

        batch = openManualOtp(main.get());
        OtpScreens.menu(batch.requireActivity(), R.id.action_delete_batch);
        dialog = OtpScreens.dialog();
        ((EditText) dialog.findViewById(R.id.tiel_start_index)).setText("1");
        ((EditText) dialog.findViewById(R.id.tiel_end_index)).setText("9");
        OtpScreens.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("9 OTP are removed.", ShadowToast.getTextOfLatestToast());
        main.pause().resume();
        idle();
        // Shown rows and stored names must agree, so the main screen has refreshed from the store
        // after the resume.
        assertEquals(List.of("Example - first", "Amazon - b11", "Dropbox - b12"), OtpScreens.rowNames(main.get()));
        assertEquals(List.of("Example - first", "Amazon - b11", "Dropbox - b12"), OtpScreens.storedNames());
    }

    /** A batch dialog confirmed with a number left out says so, and the stored list stays. */
    @Test
    public void menuBatchWithANumberLeftOutChangesNothing() throws Exception {
        OtpScreens.store("otpauth://totp/Example:first?secret=JBFHX9CSUMMI2IFV&issuer=Example");
        ActivityController<MainActivity> main = OtpScreens.startMain();
        OtpScreens.openOtpTab(main.get());
        ManualOtpFragment batch = openManualOtp(main.get());
        OtpScreens.menu(batch.requireActivity(), R.id.action_add_batch);
        // Confirming with the end field empty gives this toast and adds nothing.
        OtpScreens.press(OtpScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Max num is not a number.", ShadowToast.getTextOfLatestToast());
        OtpScreens.menu(batch.requireActivity(), R.id.action_delete_batch);
        AlertDialog dialog = OtpScreens.dialog();
        ((EditText) dialog.findViewById(R.id.tiel_start_index)).setText("0");
        OtpScreens.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("StartIdx and endIdx must be numbers.", ShadowToast.getTextOfLatestToast());
        // Unlike a completed batch, a refused one leaves the manual screen open.
        assertFalse(batch.requireActivity().isFinishing());
        assertEquals(List.of("Example - first"), OtpScreens.storedNames());
    }

    /** OTP tab menu "Add manually", then the one-time code row: the hand entry screen. */
    private static ManualOtpFragment openManualOtp(MainActivity main) {
        OtpScreens.menu(main, R.id.action_add_manually);
        ShadowActivity.IntentForResult toManual = OtpScreens.startedForResult(main, ManualAddAccountActivity.class);
        ManualAddAccountActivity manual = Robolectric.buildActivity(ManualAddAccountActivity.class, toManual.intent).setup().get();
        manual.findViewById(R.id.layout_add_by_Otp).performClick();
        idle();
        // The hand entry form is looked for among the activity's fragments after idle has run its
        // transaction; if it is absent the helper fails the test instead of returning null.
        for (Fragment f : manual.getSupportFragmentManager().getFragments()) {
            if (f instanceof ManualOtpFragment) {
                return (ManualOtpFragment) f;
            }
        }
        throw new AssertionError("no hand entry screen");
    }
}
