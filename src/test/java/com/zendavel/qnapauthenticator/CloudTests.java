package com.zendavel.qnapauthenticator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.standin.cloud.StandInCloud;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test helper for the cloud flows: the cloud stand-in, QR images for the camera, waits and dialogs. */
public final class CloudTests {
    private CloudTests() {
    }

    /** A cloud stand-in that this JVM's https requests for the site hosts now reach. */
    public static StandInCloud startCloud() {
        try {
            StandInCloud cloud = new StandInCloud(0);
            cloud.useFromThisJvm();
            return cloud;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's start on a later run (first-run flag off, camera and notifications allowed): the main screen. */
    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = AppStartTest.startFromLauncher(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Shows the text as a QR code to the stand-in camera (system property qauth.camera.image). */
    public static void showToCamera(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            File file = File.createTempFile("qrcode", ".png");
            file.deleteOnExit();
            ImageIO.write(image, "png", file);
            System.setProperty("qauth.camera.image", file.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after the deadline. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, when it is showing. */
    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Whether a showing dialog holds the text. */
    public static boolean dialogShows(String text) {
        Dialog dialog = showingDialog();
        return dialog != null && findText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the view showing exactly this text in the showing dialog. */
    public static void clickInDialog(String text) {
        Dialog dialog = showingDialog();
        View view = dialog == null ? null : findText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            fail("no \"" + text + "\" in the dialog");
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view showing text (exactly, or containing it) under root, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the activity's window shows the text. */
    public static boolean screenShows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }
}
