package com.zendavel.qnapauthenticator;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.qcloud.api.QCloudApi;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudBindResult;
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.zendavel.standin.cloud.StandInCloud;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** Test helper for the cloud flows: the cloud stand-in, QR images for the camera, waits and dialogs. */
public final class CloudTests {
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    private CloudTests() {
    }

    /**
     * A cloud stand-in that this JVM's https requests for the site hosts now reach. Drops the app's
     * Room handle first: a static that an earlier test may have opened on its own files.
     */
    public static StandInCloud startCloud() {
        closeRoom();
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
        // Statics outlive a test in this JVM (a real start is a new process): the local broadcast
        // manager would still hold receivers of activities that earlier tests left open.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        Activity splash = start(InitialSplash.class, AppStartTest.launcherIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, next);
        // The app's debug log goes to the test's output file (the splash set it from the saved mode).
        DebugLog.setEnable(true);
        ShadowLog.stream = System.out;
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Starts an activity (created, started, resumed); finish() ends it. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    /**
     * Ends what a test started: its activities (so their polling stops), the stand-in, the camera
     * image, and the app's Room handle (a static that would carry this test's database into the next).
     */
    public static void finish(StandInCloud cloud) {
        for (ActivityController<?> controller : STARTED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended
            }
        }
        STARTED.clear();
        if (cloud != null) {
            cloud.stop();
        }
        System.clearProperty("qauth.camera.image");
        DebugLog.setEnable(false);
        ShadowLog.stream = null;
        closeRoom();
    }

    private static void closeRoom() {
        QAuthRoomDb db = (QAuthRoomDb) resetStatic(QAuthRoomDb.class, "db");
        if (db != null) {
            db.close();
        }
    }

    /** Sets a static field to null; its old value. */
    private static Object resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A cloud account of the stand-in bound to this app (by the binding QR's token, as the scanner
     * binds) and, with save, stored in the app's Room database.
     */
    public static QCloudAccount bindCloudAccount(StandInCloud cloud, String qid, String issuer, boolean save) {
        Context context = RuntimeEnvironment.getApplication();
        String uid = cloud.addAccount(qid, issuer);
        String qr = cloud.bindingQr(uid, "qrcode");
        QCloudEvent event = QCloudApi.Companion.parseQrCodeResult(
                new QAuthHelper().decryptAesEncryptionString(qr.split("\\?")[1], context));
        QCloudApi api = new QCloudApi(context);
        QCloudBindResult bound = JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(
                c -> api.bind(event.getRegion(), uid, event.getToken(), c));
        assertEquals(0, bound.getCode());
        QCloudAccount account = new QCloudAccount(uid, event.getQid(), event.getIssuer(), bound.getResult().getRegId(),
                bound.getResult().getRegKey(), event.getSite(), event.getCreateAt(), new Date());
        if (save) {
            JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(
                    c -> QAuthRoomDb.Companion.invoke(context).qCloudAccounts().saveAccountSuspend(account, c));
        }
        return account;
    }

    /** The text of the view with this id in the showing dialog, or "". */
    public static String dialogText(int id) {
        Dialog dialog = showingDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    /** Clicks the view with this id in the showing dialog. */
    public static void clickInDialog(int id) {
        Dialog dialog = showingDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        if (view == null) {
            fail("no such view in the dialog");
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the showing alert dialog. */
    public static void pressDialogButton(int which) {
        Dialog dialog = showingDialog();
        if (!(dialog instanceof AlertDialog)) {
            fail("no alert dialog showing");
        }
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    /**
     * Taps the row (or the clickable view) showing the text in the activity: a ListView row
     * through its item click, anything else through the nearest clickable parent.
     */
    public static void clickText(Activity activity, String text) {
        waitUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> screenShows(activity, text));
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            fail("nothing to tap at \"" + text + "\"");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field with this hint in the activity. */
    public static void type(Activity activity, String hint, String text) {
        EditText field = findHint(activity.getWindow().getDecorView(), hint);
        if (field == null) {
            fail("no field \"" + hint + "\"");
        }
        field.setText(text);
    }

    private static EditText findHint(View root, String hint) {
        if (root instanceof EditText && ((EditText) root).getHint() != null && hint.contentEquals(((EditText) root).getHint())) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = findHint(((ViewGroup) root).getChildAt(i), hint);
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
