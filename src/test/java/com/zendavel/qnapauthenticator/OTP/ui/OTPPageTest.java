/*
 * Tests the one-time codes tab on a phone-sized screen under Robolectric. Each test resets the OTP
 * state, stores otpauth URIs and starts the app through its splash screen to MainActivity. It then
 * opens the OTP tab and reads rows back as issuer - label. The checks cover: TOTP and HOTP codes
 * and copying on tap; search over issuer, label and the Unknown placeholder; and edit mode with
 * rename, confirmed removal and a drag reorder that persists across a restart. Also checked are
 * overwriting a scanned duplicate and the 500-account limit. editMenu drives a row's pop-up menu
 * through the shadow's click listener.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import static com.zendavel.qnapauthenticator.OTP.ui.OtpScreens.idle;
import static com.zendavel.qnapauthenticator.OTP.ui.OtpScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualOtpFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The one-time codes tab: codes and countdown, copy, search, edit mode, and the add rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = OtpScreens.PHONE)
public class OTPPageTest {
    /** Base32 of "Hello!" followed by DE AD BE EF. */
    private static final byte[] KEY = {'H', 'e', 'l', 'l', 'o', '!', (byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef};
    /**
     * A TOTP account, so its shown code depends on the clock and is compared with a code computed
     * in the test.
     */
    private static final String GOOGLE = "otpauth://totp/Google:alice?secret=JBFHX9CSUMMI2IFV&issuer=Google";
    /** RFC 4226's test key "12345678901234567890"; its code for counter 1 is 287082. */
    private static final String BANK_HOTP = "otpauth://hotp/Bank:bob?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Bank&counter=1";
    /**
     * No issuer anywhere in the URI, so its row shows Unknown as issuer.
     */
    private static final String NO_ISSUER = "otpauth://totp/carol?secret=MFRGGZDFMZTWQ2LK";

    @Before
    public void setUp() {
        OtpScreens.freshProcess();
    }

    @Test
    public void listShowsCodesWithCountdownAndCopiesOnTap() throws Exception {
        OtpScreens.store(GOOGLE, BANK_HOTP);
        MainActivity main = OtpScreens.startMain().get();
        OtpScreens.openOtpTab(main);
        Screens.show(main, "otp-list");
        assertEquals(List.of("Google - alice", "Bank - bob"), OtpScreens.rowNames(main));
        // Row 0 is the Google account; KEY is passed as its secret bytes for the independent TOTP
        // check.
        OtpScreens.assertShowsCurrentCode(main, 0, KEY);
        View hotpRow = OtpScreens.row(main, 1);
        // Codes are shown as two groups of three digits separated by a space.
        assertEquals("287 082", text(hotpRow, R.id.tv_otp_secure_code));

        hotpRow.performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the code without the space, ready to paste.
        assertEquals("287082", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(Screens.show(main, "otp-copied").contains(main.getString(R.string.otp_is_copied)));
    }

    @Test
    public void searchMatchesIssuerAndLabel() throws Exception {
        OtpScreens.store(GOOGLE, BANK_HOTP, NO_ISSUER);
        MainActivity main = OtpScreens.startMain().get();
        OtpScreens.openOtpTab(main);
        // Expands the search action as a tap would; the next lines fetch the same item to type
        // into it.
        OtpScreens.menu(main, R.id.action_search);
        MenuItem search = main.getToolbar().getMenu().findItem(R.id.action_search);
        assertTrue(search.isActionViewExpanded());
        SearchView box = (SearchView) search.getActionView();

        // Passing false filters as typing does, without submitting the query.
        box.setQuery("goo", false);
        assertEquals(List.of("Google - alice"), OtpScreens.rowNames(main));
        // Upper-case BOB finds label bob, so matching ignores case.
        box.setQuery("BOB", false);
        assertEquals(List.of("Bank - bob"), OtpScreens.rowNames(main));
        // An account without issuer shows as "Unknown", and is found by that word too.
        box.setQuery("unkn", false);
        assertEquals(List.of("Unknown - carol"), OtpScreens.rowNames(main));
        // A query matching nothing leaves no rows and shows the no-result text instead.
        box.setQuery("nothing like this", false);
        assertEquals(List.of(), OtpScreens.rowNames(main));
        assertTrue(Screens.show(main, "otp-search-empty").contains(main.getString(R.string.otp_no_search_result)));
    }

    @Test
    public void editModeRenamesRemovesWithConfirmAndReorders() throws Exception {
        OtpScreens.store(GOOGLE, BANK_HOTP, NO_ISSUER);
        MainActivity main = OtpScreens.startMain().get();
        OtpScreens.openOtpTab(main);
        OtpScreens.menu(main, R.id.action_edit);
        Screens.show(main, "otp-edit-mode");

        // Row 0 is Google - alice. The rename dialog starts with the issuer, and the new text
        // replaces the issuer while the label stays alice.
        editMenu(main, 0, R.id.edit_name);
        AlertDialog rename = OtpScreens.dialog();
        assertEquals("Google", OtpScreens.editText(rename).getText().toString());
        OtpScreens.editText(rename).setText("Work mail");
        OtpScreens.press(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Work mail - alice", "Bank - bob", "Unknown - carol"), OtpScreens.rowNames(main));

        editMenu(main, 1, R.id.remove_account);
        AlertDialog confirm = OtpScreens.dialog();
        // The confirm message names Bank and bob, the account on row 1.
        assertTrue(OtpScreens.texts(confirm).contains(main.getString(R.string.main_remove_dialog_message, "Bank", "bob")));
        // Cancelling must keep all three rows.
        OtpScreens.press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, OtpScreens.rowNames(main).size());
        editMenu(main, 1, R.id.remove_account);
        // Confirming removes Bank - bob; the remaining rows keep their order.
        OtpScreens.press(OtpScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Work mail - alice", "Unknown - carol"), OtpScreens.rowNames(main));

        // Dragging row 0 past row 1 in a two-row list swaps them; the stored file is read too, so
        // the order is saved, not only shown.
        OtpScreens.dragDownOneRow(main, 0);
        assertEquals(List.of("Unknown - carol", "Work mail - alice"), OtpScreens.rowNames(main));
        assertEquals(List.of("Unknown - carol", "Work mail - alice"), OtpScreens.storedNames());
        // The dragged order stays through a later rename and a new start of the app.
        editMenu(main, 1, R.id.edit_name);
        OtpScreens.editText(OtpScreens.dialog()).setText("Mail");
        OtpScreens.press(OtpScreens.dialog(), AlertDialog.BUTTON_POSITIVE);
        // Drops the cached entries and restarts the key manager, so the restarted app reads order
        // and names from the file.
        OtpScreens.freshProcess();
        MainActivity restarted = OtpScreens.startMain().get();
        OtpScreens.openOtpTab(restarted);
        assertEquals(List.of("Unknown - carol", "Mail - alice"), OtpScreens.rowNames(restarted));
    }

    @Test
    public void dragAfterASearchKeepsTheAccountsItHid() throws Exception {
        OtpScreens.store(GOOGLE, BANK_HOTP, NO_ISSUER);
        ActivityController<MainActivity> controller = OtpScreens.startMain();
        MainActivity main = controller.get();
        OtpScreens.openOtpTab(main);
        OtpScreens.menu(main, R.id.action_search);
        MenuItem search = main.getToolbar().getMenu().findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("l", false);
        // Query l matches alice and Unknown - carol but not Bank - bob, so one account is hidden.
        assertEquals(List.of("Google - alice", "Unknown - carol"), OtpScreens.rowNames(main));
        // Away to another app and back; the search closed, the rows reordered in edit mode.
        controller.pause().resume();
        search.collapseActionView();
        idle();
        OtpScreens.menu(main, R.id.action_edit);
        OtpScreens.dragDownOneRow(main, 0);
        // The drag runs on the full list after the search closed; all three accounts must still be
        // stored, not only the two the search showed.
        assertEquals(3, OtpScreens.storedNames().size());
    }

    @Test
    public void sameIssuerAndNameIsOfferedForOverwrite() throws Exception {
        OtpScreens.store(GOOGLE, BANK_HOTP);
        MainActivity main = OtpScreens.startMain().get();
        // A scanned code for the same issuer and name, with a new key (HOTP, counter 0: 755224).
        String again = "otpauth://hotp/Google:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Google&counter=0";
        // Hands MainActivity a scan result directly, as the QR scanner's request code and extra
        // would bring it.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("qrcode_content", again));
        AlertDialog offer = OtpScreens.dialog();
        assertTrue(OtpScreens.texts(offer).contains(main.getString(R.string.otp_account_already_exist_msg, "Google", "alice")));
        // The positive button overwrites: the row keeps its place and names but shows the new
        // key's HOTP code.
        OtpScreens.press(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Google - alice", "Bank - bob"), OtpScreens.rowNames(main));
        assertEquals("755 224", text(OtpScreens.row(main, 0), R.id.tv_otp_secure_code));
        // The store still holds two accounts in their old order, so nothing was added.
        assertEquals(List.of("Google - alice", "Bank - bob"), OtpScreens.storedNames());
    }

    @Test
    public void atMost500Accounts() throws Exception {
        List<String> many = new ArrayList<>();
        for (int i = 1; i <= 500; i++) {
            many.add("otpauth://totp/Example:user" + i + "?secret=JBFHX9CSUMMI2IFV&issuer=Example");
        }
        // Exactly 500 accounts fill the store to its limit.
        OtpScreens.store(many.toArray(new String[0]));
        MainActivity main = OtpScreens.startMain().get();
        OtpScreens.openOtpTab(main);

        // Hand entry is refused before its screen opens.
        OtpScreens.menu(main, R.id.action_add_manually);
        ManualAddAccountActivity manual = Robolectric.buildActivity(ManualAddAccountActivity.class,
                OtpScreens.startedForResult(main, ManualAddAccountActivity.class).intent).setup().get();
        // Choosing OTP entry there raises the limit dialog instead of opening ManualOtpFragment,
        // checked by the fragment loop below.
        manual.findViewById(R.id.layout_add_by_Otp).performClick();
        // The limit message names the OTP tab and the number 500.
        String limit = main.getString(R.string.account_limit_exceeded_msg, main.getString(R.string.main_tab_otp), 500);
        assertTrue(OtpScreens.texts(OtpScreens.dialog()).contains(limit));
        for (androidx.fragment.app.Fragment f : manual.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ManualOtpFragment);
        }

        // So is a 501st account that arrives from a scan.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("qrcode_content", "otpauth://totp/Other:x?secret=JBFHX9CSUMMI2IFV&issuer=Other"));
        // A scanned account past the limit gets the same dialog, and the store stays at 500.
        assertTrue(OtpScreens.texts(OtpScreens.dialog()).contains(limit));
        assertEquals(500, OtpScreens.storedNames().size());
    }

    /** In edit mode, taps a row's edit button and picks an item of its pop-up menu. */
    private static void editMenu(Activity activity, int position, int itemId) {
        View edit = OtpScreens.row(activity, position).findViewById(R.id.view_otp_action_edit_click_area);
        // The edit button shows only in edit mode, so this also checks that the mode is on.
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The pop-up's listener is called directly with the item, as a tap would; it must report
        // the item as handled.
        PopupMenu.OnMenuItemClickListener listener = org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener();
        assertTrue(listener.onMenuItemClick(popup.getMenu().findItem(itemId)));
        idle();
    }
}
