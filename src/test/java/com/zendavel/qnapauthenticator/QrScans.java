package com.zendavel.qnapauthenticator;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.common.io.BaseEncoding;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.qrcode.ScanQRcodeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper for the QR screens: QR images shown to the stand-in camera (system property
 * qauth.camera.image), the scan screen opened by a caller, dialogs, and the OTP store.
 */
public final class QrScans {
    private static final String CAMERA_IMAGE = "qauth.camera.image";
    private static int sImageCount = 0;

    private QrScans() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The main tabs, reached from the launcher on a later run. */
    public static MainActivity startMain() {
        QBU_Tutorial.setFirstTimeRunMode(app(), false);
        MainActivity main = AppStartTest.startFromLauncher(MainActivity.class);
        idle();
        return main;
    }

    /** The user has allowed the camera and notifications. */
    public static void allowCameraAndNotifications() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** An empty OTP store, as on a fresh install (the store's cache lives as long as the process). */
    public static void freshOtpStore() {
        OTPDatabaseHelper.wipeDatabase(app());
    }

    public static void storeAccounts(List<OTPEntry> entries) {
        assertTrue(OTPDatabaseHelper.saveDatabase(app(), new ArrayList<>(entries), key()));
    }

    public static ArrayList<OTPEntry> storedAccounts() {
        return OTPDatabaseHelper.loadDatabase(app(), key());
    }

    private static javax.crypto.SecretKey key() {
        return OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(app());
    }

    public static OTPEntry account(String issuer, String label, String secret) {
        try {
            return new OTPEntry("otpauth://totp/" + issuer + ":" + label + "?secret=" + secret + "&issuer=" + issuer);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The TOTP code (SHA1, 6 digits, 30 s) of a Base32 key at the given time. */
    public static String totp(String base32Secret, long millis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(BaseEncoding.base32().decode(base32Secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000 / 30).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A PNG file holding the QR code of the text. */
    public static File qrImage(String text) {
        try {
            return savePng(new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 600, 600));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A PNG file holding the picture (at most 800 pixels wide), as a camera pointed at it would see it. */
    public static File savePng(Bitmap picture) {
        File dir = new File("target/qr-images");
        dir.mkdirs();
        File file = new File(dir, "qr-" + (++sImageCount) + ".png");
        if (picture.getWidth() > 800) {
            picture = Bitmap.createScaledBitmap(picture, 800, 800 * picture.getHeight() / picture.getWidth(), false);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    public static void pointCameraAt(File image) {
        System.setProperty(CAMERA_IMAGE, image.getAbsolutePath());
    }

    public static void cameraOff() {
        System.clearProperty(CAMERA_IMAGE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen now, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog whose texts include the given one; returns it. */
    public static Dialog waitForDialog(String text) {
        waitUntil("a dialog shows \"" + text + "\"", () -> shownDialog() != null && texts(shownDialog()).contains(text));
        return shownDialog();
    }

    public static List<String> texts(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return Screens.texts(root);
    }

    /** Presses a dialog button (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Types into the dialog's text field. */
    public static void type(Dialog dialog, String text) {
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull("no text field in the dialog", field);
        field.setText(text);
    }

    /** Taps a choice of a single-choice dialog. */
    public static void choose(Dialog dialog, int index) {
        texts(dialog);
        ListView list = ((AlertDialog) dialog).getListView();
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Points the camera at the image; the next frames show it. */
    public static void show(File image) {
        pointCameraAt(image);
        idle();
    }

    /** Opens the screen the caller has just started for a result. */
    public static <T extends Activity> Opened<T> open(Activity caller, Class<T> type) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return new Opened<>(caller, request, Robolectric.buildActivity(type, request).setup().get());
    }

    public static Opened<ScanQRcodeActivity> openScanner(Activity caller) {
        return open(caller, ScanQRcodeActivity.class);
    }

    /** Shows the image to the camera and waits until the scan screen closes with its result. */
    public static void scanAndClose(Opened<ScanQRcodeActivity> scanner, File image) {
        show(image);
        waitUntil("the scan screen closes", scanner.screen::isFinishing);
    }

    /** A screen, and who started it for a result. */
    public static final class Opened<T extends Activity> {
        public final Activity caller;
        public final Intent request;
        public final T screen;

        Opened(Activity caller, Intent request, T screen) {
            this.caller = caller;
            this.request = request;
            this.screen = screen;
        }

        /** Hands the screen's result back to the caller. */
        public void returnResult() {
            assertTrue(screen.isFinishing());
            shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            idle();
        }
    }
}
