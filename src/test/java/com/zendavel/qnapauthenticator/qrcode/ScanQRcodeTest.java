/*
 * Tests how the scan screen handles each kind of QR text, with QrScans supplying the camera image,
 * the OTP store and dialog helpers. The first test scans an otpauth URI and checks the stored
 * entry and the TOTP code shown. The second shows unknown text, an encrypted cloud login and a NAS
 * binding QR in turn to one open scanner, and checks that each leads to its own dialog with
 * nothing stored. The third fills the store to 500 entries and checks that both a single QR and an
 * import page are refused. encryptedForApp builds the encrypted payload that the cloud login QR
 * carries.
 */
package com.zendavel.qnapauthenticator.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPTransferHelper;
import com.zendavel.qnapauthenticator.QrScans;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The scan screen, opened from the main tabs, reads a QR code from the camera and acts on its kind. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanQRcodeTest {
    /**
     * The secret shared by the otpauth URI and by every account built below, and passed to
     * QrScans.totp for the expected code.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV";
    /**
     * The label is "Example:" plus the account name, with issuer Example, so the test expects
     * issuer "Example" and the label after the colon.
     */
    private static final String OTPAUTH = "otpauth://totp/Example:alice@example.com?secret=" + SECRET + "&issuer=Example";

    @Before
    public void setUp() {
        // Each test starts from an empty OTP store with camera and notification permissions
        // granted; tearDown turns the camera off.
        QrScans.freshOtpStore();
        QrScans.allowCameraAndNotifications();
    }

    @After
    public void tearDown() {
        QrScans.cameraOff();
    }

    /**
     * Formats an app string resource with arguments, so dialogs can be matched by their full text.
     */
    private static String text(int resId, Object... args) {
        return QrScans.app().getString(resId, args);
    }

    @Test
    public void scannedOtpauthCodeAddsTheAccountWithItsCode() {
        MainActivity main = QrScans.startMain();
        shadowOf(main).clickMenuItem(R.id.action_scan_qr_code);
        QrScans.Opened<ScanQRcodeActivity> scanner = QrScans.openScanner(main);
        QrScans.scanAndClose(scanner, QrScans.qrImage(OTPAUTH));
        scanner.returnResult();

        List<OTPEntry> stored = QrScans.storedAccounts();
        assertEquals(1, stored.size());
        assertEquals("Example", stored.get(0).getIssuer());
        assertEquals("alice@example.com", stored.get(0).getLabel());
        // The TOTP step may roll over while the screen is read, so the code may match the time
        // taken before or the one taken after.
        long before = System.currentTimeMillis();
        List<String> shown = new ArrayList<>();
        for (String text : Screens.show(main, "scan-added")) {
            // Spaces are stripped from every shown text before matching, so spacing inside the
            // displayed code does not break the comparison.
            shown.add(text.replace(" ", ""));
        }
        long after = System.currentTimeMillis();
        assertTrue(shown.contains("alice@example.com"));
        assertTrue("code shown: " + shown, shown.contains(QrScans.totp(SECRET, before)) || shown.contains(QrScans.totp(SECRET, after)));
    }

    @Test
    public void nasCloudAndUnknownCodesGoTheirWays() throws Exception {
        MainActivity main = QrScans.startMain();
        shadowOf(main).clickMenuItem(R.id.action_scan_qr_code);
        QrScans.Opened<ScanQRcodeActivity> scanner = QrScans.openScanner(main);

        // Text the app does not know is read twice, then refused.
        QrScans.show(QrScans.qrImage("hello"));
        QrScans.waitForDialog(text(R.string.failed_invalid_qr_code_title));

        // A cloud account's QR login for an account not bound here: the cloud flow finds no match.
        QrScans.show(QrScans.qrImage("qnapauthenticator://qnapaccount?" + encryptedForApp(
                "{\"uid\":\"u-1\",\"qid\":\"alice@cloud.example\",\"token\":\"t-1\",\"verify_type\":\"qrcode\"}")));
        // Pressing the invalid-QR dialog's positive button lets the scanner go on and read the
        // newly shown image.
        QrScans.press(QrScans.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        QrScans.waitForDialog(text(R.string.qr_code_no_qnap_account_matched_msg));

        // A NAS's binding code starts the NAS binding flow, which first asks about the NAS's name.
        StandInNas nas = new StandInNas(0);
        // The try/finally stops the NAS even if a wait inside it fails.
        try {
            nas.addUser("demo", "demo1234");
            QrScans.show(QrScans.qrImage(nas.qrText(nas.openBinding("demo", 2))));
            QrScans.press(QrScans.shownDialog(), DialogInterface.BUTTON_POSITIVE);
            QrScans.waitForDialog(text(R.string.check_qid_nas_no_qid));
            Screens.show(scanner.screen, "scan-nas-code");
        } finally {
            nas.stop();
        }
        // None of the three codes closes the scanner or adds an OTP entry.
        assertFalse(scanner.screen.isFinishing());
        assertTrue(QrScans.storedAccounts().isEmpty());
    }

    @Test
    public void limitOf500AccountsRefusesAScannedCodeAndAnImport() throws Exception {
        List<OTPEntry> accounts = new ArrayList<>();
        // Exactly 500 entries fill the store up to the limit that the refusal message quotes.
        for (int i = 0; i < 500; i++) {
            accounts.add(QrScans.account("Issuer" + i, "user" + i, SECRET));
        }
        QrScans.storeAccounts(accounts);
        MainActivity main = QrScans.startMain();
        shadowOf(main).clickMenuItem(R.id.action_scan_qr_code);
        QrScans.Opened<ScanQRcodeActivity> scanner = QrScans.openScanner(main);
        // The message is formatted with the OTP tab's name and 500, matching the dialog word for
        // word.
        String limit = text(R.string.account_limit_exceeded_msg, text(R.string.main_tab_otp), 500);

        QrScans.show(QrScans.qrImage(OTPAUTH));
        Dialog refused = QrScans.waitForDialog(limit);

        // An export page of 3 more accounts is refused too, and the screen closes.
        ArrayList<String> page = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each entry is serialized as the export does. The three then go into QR codes
            // protected by the code "1234", and the first of these is shown.
            page.add(new OTPTransferHelper().entryToJsonString(QrScans.account("New" + i, "user", SECRET)));
        }
        QrScans.show(QrScans.savePng(new OTPTransferHelper().generateQrCodeList(page, "1234").get(0)));
        QrScans.press(refused, DialogInterface.BUTTON_POSITIVE);
        // The import asks for the code the page was made with; typing "1234" matches the argument
        // given to generateQrCodeList.
        QrScans.type(QrScans.waitForDialog(text(R.string.migration_code_col1_title)), "1234");
        QrScans.press(QrScans.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // 500 stored plus 3 imported would make 503, over the limit, so the same limit dialog
        // appears; pressing it ends with the screen closing.
        QrScans.press(QrScans.waitForDialog(limit), DialogInterface.BUTTON_POSITIVE);
        assertTrue(scanner.screen.isFinishing());
        // The store still holds exactly 500 entries, so nothing from the page was added.
        assertEquals(500, QrScans.storedAccounts().size());
    }

    /** Text encrypted as a NAS or the cloud site encrypts its QR codes for the app. */
    private static String encryptedForApp(String plain) throws Exception {
        // A random 16-byte IV, one AES block, which is later put in front of the ciphertext so a
        // reader can take it off the front.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // The 32-byte AES key is the SHA-256 digest of a fixed phrase.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("qauth-stand-in-key".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout: 16 IV bytes followed by the ciphertext, which PKCS5 padding makes a multiple of
        // 16 bytes.
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        // URL-safe Base64 without padding, so the result can sit in the URI's query without
        // escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
