/*
 * Exercises account migration end to end under Robolectric. Export renders the stored accounts as
 * QR images in a pager, guarded by a four-digit code. Import scans those images into a store that
 * was emptied first. Each test starts with an empty OTP store and camera and notification
 * permissions granted. The helpers openMigrate, export, pageImage and rowShowing walk the screens
 * as a user would and save each shown QR page to a PNG file, which QrScans.show later puts before
 * the scanner. The tests cover a single-page export and import with one duplicate, page order and
 * refused codes on a two-page transfer, and leaving the screen while QR codes are made.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.common.io.BaseEncoding;
import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPTransferHelper;
import com.zendavel.qnapauthenticator.QrScans;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.qrcode.ScanQRcodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Migration: accounts exported as pages of QR codes with a code, imported by scanning them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OTPMigrateTest {
    /**
     * The migration code typed at export and again at import; export's fields keep no more than
     * these four digits.
     */
    private static final String CODE = "2468";

    @Before
    public void setUp() {
        QrScans.freshOtpStore();
        QrScans.allowCameraAndNotifications();
    }

    @After
    public void tearDown() {
        // As an @After method this runs even when a test fails, so the camera is off before the
        // next test's setUp.
        QrScans.cameraOff();
    }

    /**
     * Formats a string resource with arguments the way the screens do, so assertions compare
     * against the exact shown text.
     */
    private static String text(int resId, Object... args) {
        return QrScans.app().getString(resId, args);
    }

    @Test
    public void exportedAccountsComeBackOnAFreshInstallByScanningThePages() {
        // Four accounts; Delta (label dee) is left out of the export, so three go into it.
        QrScans.storeAccounts(Arrays.asList(QrScans.account("Alpha", "ann", "JBSWY3DPEHPK3PXP"),
                QrScans.account("Beta", "bob", "GEZDGNBVGY3TQOJQ"), QrScans.account("Gamma", "cy", "MFRGGZDFMZTWQ2LK"),
                QrScans.account("Delta", "dee", "KRSXG5CTMVRXEZLU")));
        MainActivity main = QrScans.startMain();
        QrScans.Opened<OTPMigrateMainActivity> exporter = openMigrate(main);
        List<File> pages = export(exporter.screen, "dee");
        // Three accounts give one page.
        assertEquals(1, pages.size());
        // Hands the migrate screen's result back to the main screen, ending the export before the
        // store is emptied.
        exporter.returnResult();

        // A fresh install, where Alpha's account was already added with another key.
        QrScans.freshOtpStore();
        // Alpha - ann is stored again with a different key, so the import meets one account that
        // already exists.
        QrScans.storeAccounts(Arrays.asList(QrScans.account("Alpha", "ann", "ORSXG5BAMFRWG33V")));
        main = QrScans.startMain();
        QrScans.Opened<OTPMigrateMainActivity> importer = openMigrate(main);
        // Switches the migrate screen to its import page, which holds the scan button.
        importer.screen.findViewById(R.id.import_item).performClick();
        QrScans.idle();
        importer.screen.findViewById(R.id.btn_scan_qr_code).performClick();
        QrScans.Opened<ScanQRcodeActivity> scanner = QrScans.openScanner(importer.screen);
        // The scanner is shown the single export page; it then asks for the migration code, and
        // the positive button submits it.
        QrScans.show(pages.get(0));
        QrScans.type(QrScans.waitForDialog(text(R.string.migration_code_col1_title)), CODE);
        QrScans.press(QrScans.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // Taking the last page of a transfer ends the scan and finishes the scan screen.
        Screens.waitUntil("the scan screen closes", scanner.screen::isFinishing);
        // Results go back in order: scanner to the migrate screen, then migrate screen to main,
        // where the duplicate dialog then appears.
        scanner.returnResult();
        importer.returnResult();

        // Alpha is offered to skip or overwrite; overwritten, it takes the exported key.
        Dialog duplicates = QrScans.waitForDialog(text(R.string.migrate_account_already_exist_title));
        assertTrue(QrScans.texts(duplicates).containsAll(Arrays.asList(text(R.string.otp_skip), text(R.string.str_overwrite))));
        // Option 1, the second of skip and overwrite, picks overwrite.
        QrScans.choose(duplicates, 1);
        QrScans.press(duplicates, DialogInterface.BUTTON_POSITIVE);
        // Three accounts result: Alpha overwritten in place, Beta and Gamma added; Delta was never
        // exported.
        Screens.waitUntil("the import is stored", () -> QrScans.storedAccounts().size() == 3);
        Map<String, String> keys = new HashMap<>();
        for (OTPEntry entry : QrScans.storedAccounts()) {
            // Each secret is encoded back to unpadded base32 so it can be compared with the
            // strings the accounts were created from.
            keys.put(entry.getIssuer() + ":" + entry.getLabel(), BaseEncoding.base32().omitPadding().encode(entry.getSecret()));
        }
        // Alpha now holds the exported key, not the one stored on the fresh install.
        assertEquals("JBSWY3DPEHPK3PXP", keys.get("Alpha:ann"));
        assertEquals("GEZDGNBVGY3TQOJQ", keys.get("Beta:bob"));
        assertEquals("MFRGGZDFMZTWQ2LK", keys.get("Gamma:cy"));

        // The history lists the export and the import.
        QrScans.Opened<OTPMigrateMainActivity> history = openMigrate(main);
        shadowOf(history.screen).clickMenuItem(R.id.recent_events);
        QrScans.idle();
        List<String> shown = Screens.show(history.screen, "migrate-history");
        // Both history lines report 3 records: the export's three accounts and the import's three.
        assertTrue(shown.toString(), shown.contains(text(R.string.migrate_recent_export_many_record, 3)));
        assertTrue(shown.toString(), shown.contains(text(R.string.migrate_recent_import_many_record, 3)));
    }

    @Test
    public void moreThanFiveAccountsGoOnPagesScannedInOrderFromOneTransferWithTheirCode() {
        List<OTPEntry> seven = new ArrayList<>();
        ArrayList<String> sevenJson = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            seven.add(QrScans.account("Issuer" + i, "user" + i, "JBSWY3DPEHPK3PXP"));
            // The same seven accounts as JSON strings, used below for a second, separate QR
            // generation with the same code.
            sevenJson.add(new OTPTransferHelper().entryToJsonString(seven.get(i - 1)));
        }
        QrScans.storeAccounts(seven);
        OTPMigrateMainActivity exporter = Robolectric.buildActivity(OTPMigrateMainActivity.class).setup().get();
        List<File> pages = export(exporter);
        // Seven accounts give two pages.
        assertEquals(2, pages.size());
        // Page 2 of that other generation carries the same accounts and code, yet the importer
        // must refuse it as part of a different transfer.
        File otherTransferPage2 = QrScans.savePng(new OTPTransferHelper().generateQrCodeList(sevenJson, CODE).get(1));

        QrScans.freshOtpStore();
        // Starting the migrate screen with the IMPORT action opens its import page directly,
        // without the main screen.
        Intent importIntent = new Intent().putExtra("actionFrag", OTPMigrateMainActivity.ActionFrag.IMPORT);
        OTPMigrateMainActivity importer = Robolectric.buildActivity(OTPMigrateMainActivity.class, importIntent).setup().get();
        importer.findViewById(R.id.btn_scan_qr_code).performClick();
        QrScans.Opened<ScanQRcodeActivity> scanner = QrScans.openScanner(importer);

        // A wrong code is refused; with the right one the first page is taken.
        QrScans.show(pages.get(0));
        // A wrong code first; the incorrect-code dialog must appear, and dismissing it brings back
        // the code prompt.
        QrScans.type(QrScans.waitForDialog(text(R.string.migration_code_col1_title)), "1357");
        QrScans.press(QrScans.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        QrScans.press(QrScans.waitForDialog(text(R.string.migrate_scan_error_incorrect_code)), DialogInterface.BUTTON_POSITIVE);
        QrScans.type(QrScans.waitForDialog(text(R.string.migration_code_col1_title)), CODE);
        QrScans.press(QrScans.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // The success dialog reports page 1 of 2 taken.
        Dialog scanned = QrScans.waitForDialog(text(R.string.migrate_scan_success, 1, 2));

        // The second page of another transfer, and the first page again, are refused.
        QrScans.show(otherTransferPage2);
        QrScans.press(scanned, DialogInterface.BUTTON_POSITIVE);
        Dialog refused = QrScans.waitForDialog(text(R.string.migrate_scan_error_incorrect_qrcode_code));
        QrScans.show(pages.get(0));
        QrScans.press(refused, DialogInterface.BUTTON_POSITIVE);
        // Page 1 again is refused with the same message as the other transfer's page.
        refused = QrScans.waitForDialog(text(R.string.migrate_scan_error_incorrect_qrcode_code));

        // The second page ends the scan with all seven accounts.
        QrScans.show(pages.get(1));
        // Dismissing the refusal resumes scanning on this transfer's page 2, which completes the
        // set.
        QrScans.press(refused, DialogInterface.BUTTON_POSITIVE);
        Screens.waitUntil("the scan screen closes", scanner.screen::isFinishing);
        Intent result = shadowOf(scanner.screen).getResultIntent();
        assertEquals(OTPMigrateRecordEntry.Action.IMPORT, result.getSerializableExtra("action"));
        ArrayList<String> imported = result.getStringArrayListExtra("import_list");
        // All seven accounts return in export order; each is matched by its own user label.
        assertEquals(7, imported.size());
        for (int i = 1; i <= 7; i++) {
            assertTrue(imported.get(i - 1), imported.get(i - 1).contains("user" + i));
        }
    }

    @Test
    public void leavingWhileTheCodesAreMadeEndsQuietly() {
        List<OTPEntry> six = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            six.add(QrScans.account("Issuer" + i, "user" + i, "JBSWY3DPEHPK3PXP"));
        }
        QrScans.storeAccounts(six);
        ActivityController<OTPMigrateMainActivity> controller = Robolectric.buildActivity(OTPMigrateMainActivity.class).setup();
        OTPMigrateMainActivity migrate = controller.get();
        // Walks the export as export() does: owner check accepted, all accounts kept, the code in
        // both fields.
        migrate.findViewById(R.id.export_item).performClick();
        QrScans.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        QrScans.idle();
        migrate.findViewById(R.id.btn_next).performClick();
        QrScans.idle();
        ((EditText) migrate.findViewById(R.id.tiel_migration_code_col_1)).setText(CODE);
        ((EditText) migrate.findViewById(R.id.tiel_migration_code_col_2)).setText(CODE);
        migrate.findViewById(R.id.btn_next).performClick();
        QrScans.idle();
        // The progress dialog shown while the QR codes are being made.
        Dialog making = ShadowDialog.getLatestDialog();
        // The user leaves while the codes are made off the main thread (on a fast run they may
        // already be done: leaving must end quietly either way).
        controller.pause().stop().destroy();
        // Passes only if that dialog closes and nothing fails after the activity has been
        // destroyed.
        Screens.waitUntil("the codes are made", () -> !making.isShowing());
    }

    /** The migrate screen, from the menu of the main tabs' one-time codes. */
    private static QrScans.Opened<OTPMigrateMainActivity> openMigrate(MainActivity main) {
        // The migrate menu item belongs to the second tab, so the pager moves to index 1 and the
        // menu is rebuilt by idling before the click.
        ViewPager tabs = main.findViewById(R.id.dashboard_viewpager);
        tabs.setCurrentItem(1);
        QrScans.idle();
        shadowOf(main).clickMenuItem(R.id.action_migrate);
        // Returns the migrate screen started from main for a result, so a test can later hand its
        // result back.
        return QrScans.open(main, OTPMigrateMainActivity.class);
    }

    /**
     * Exports from the migrate menu, passing the device owner's check, leaving out the accounts with
     * the given labels, with the code CODE; returns the pages shown, as images, and ends with Done.
     */
    private static List<File> export(OTPMigrateMainActivity migrate, String... leftOut) {
        // Export first asks for the device owner's biometric check; the shadow accepts the prompt
        // now showing.
        migrate.findViewById(R.id.export_item).performClick();
        QrScans.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        QrScans.idle();
        Screens.show(migrate, "export-select");
        // A tap on a row takes that account out of the export. rowShowing searches only rows laid
        // out on screen, so a label beyond them fails the assertion.
        for (String label : leftOut) {
            View row = rowShowing(migrate.findViewById(R.id.note_recycler_view), label);
            assertNotNull(label, row);
            row.performClick();
        }
        migrate.findViewById(R.id.btn_next).performClick();
        QrScans.idle();
        // The fields take the 4 digits that the import's code field takes, no more.
        EditText code = migrate.findViewById(R.id.tiel_migration_code_col_1);
        // Six digits are typed; the field must keep only the first four.
        code.setText(CODE + "13");
        assertEquals(CODE, code.getText().toString());
        ((EditText) migrate.findViewById(R.id.tiel_migration_code_col_2)).setText(CODE + "13");
        migrate.findViewById(R.id.btn_next).performClick();
        QrScans.idle();

        ViewPager pager = migrate.findViewById(R.id.vp_export_qr_code);
        // The pager's adapter is set once the QR codes exist, so waiting for it waits for
        // generation to end.
        Screens.waitUntil("the QR codes are made", () -> pager.getAdapter() != null);
        List<File> pages = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // The first page shows on entry; each later page is reached with the next button.
            if (page > 0) {
                migrate.findViewById(R.id.btn_export_next).performClick();
                QrScans.idle();
            }
            Screens.show(migrate, "export-page-" + (page + 1));
            // A 'page n of m' title is checked only when there is more than one page.
            if (pager.getAdapter().getCount() > 1) {
                assertEquals(text(R.string.migrate_export_scan_qr_code_many_title, page + 1, pager.getAdapter().getCount()),
                        ((TextView) migrate.findViewById(R.id.tv_export_title)).getText().toString());
            }
            // The current page's QR bitmap is saved as a PNG for the import half to scan.
            pages.add(QrScans.savePng(((BitmapDrawable) pageImage(pager, page).getDrawable()).getBitmap()));
        }
        // A single page is ended by its own button; with several, the next button on the last page
        // ends the export.
        View done = migrate.findViewById(pages.size() == 1 ? R.id.btn_export_single_next : R.id.btn_export_next);
        done.performClick();
        QrScans.idle();
        assertTrue(migrate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(migrate).getResultCode());
        return pages;
    }

    /** The QR image of a page: pages lie side by side, one pager width apart. */
    private static ImageView pageImage(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Pages are matched by position: page n sits at left = n × pager width, so on a pager
            // 1000 pixels wide page 2 starts at 2000.
            if (child.getLeft() == page * pager.getWidth()) {
                return child.findViewById(R.id.imageView_qr_code);
            }
        }
        // Fails when no child sits at that offset, as for a page the pager has not built.
        throw new AssertionError("page " + page + " is not shown");
    }

    /**
     * Returns the first laid-out row whose account name equals text, or null when none does.
     */
    private static View rowShowing(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_otp_account_name);
            // contentEquals compares with the shown CharSequence, even one with spans, without
            // converting it to a String first.
            if (name != null && text.contentEquals(name.getText())) {
                return row;
            }
        }
        return null;
    }
}
