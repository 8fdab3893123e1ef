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
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qnapauthenticator.boundaccount.ui.BoundAccountPage;
import com.zendavel.qnapauthenticator.boundaccount.ui.SecurityLoginFragment;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.main.MainTabsFragment;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.qid.QidLoginActivity;
import com.zendavel.qnapauthenticator.qrcode.ScanQRcodeActivity;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;
import com.zendavel.standin.nas.StandInNas;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Test helper: the app against the stand-in NAS, driven through its own screens. */
public final class NasFlows {
    /** The screens the tests started, to move them through their lifecycles. */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new IdentityHashMap<>();

    private NasFlows() {
    }

    /** The app past its first run on a device with a screen lock, with the permissions the NAS screens ask for. */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        CONTROLLERS.clear();
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        return app;
    }

    /** The activity that `from` started (for a result or not), started in turn; `from` goes to the background. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(from, expected, intent);
    }

    /** Starts the activity with the intent over `from` (null: over nothing). */
    public static <T extends Activity> T start(Activity from, Class<T> type, Intent intent) {
        ActivityController<?> under = from == null ? null : CONTROLLERS.get(from);
        if (under != null) {
            under.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        if (under != null) {
            under.stop();
        }
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Hands the result of a finished child to the activity that started it, which comes back. */
    public static void returnResult(Activity child, Activity parent) {
        assertTrue(child.getClass().getSimpleName() + " should have finished", child.isFinishing());
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(parent).getNextStartedActivityForResult();
            assertNotNull("nothing started " + child.getClass().getSimpleName(), started);
        } while (!child.getClass().getName().equals(started.intent.getComponent().getClassName()));
        ActivityController<?> back = CONTROLLERS.get(parent);
        ActivityController<?> gone = CONTROLLERS.remove(child);
        if (gone != null) {
            gone.pause();
        }
        if (back != null) {
            back.restart();
        }
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        if (back != null) {
            back.resume();
        }
        if (gone != null) {
            gone.stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last that is still showing. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Ends the screens a test started, so no polling of theirs outlives the test. */
    public static void closeAll() {
        for (ActivityController<?> controller : new ArrayList<>(CONTROLLERS.values())) {
            Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                controller.stop();
            }
            if (state != Lifecycle.State.DESTROYED) {
                controller.destroy();
            }
        }
        CONTROLLERS.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    public static boolean dialogShows(String text) {
        for (String each : dialogTexts()) {
            if (each.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Prints the texts of the dialog shown last and saves a picture of it in target/screens. */
    public static void showDialog(String name) {
        View root = dialog().getWindow().getDecorView();
        System.out.println("== " + name + " (dialog): " + texts(root));
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            System.out.println("screenshot failed: " + e);
        }
    }

    public static List<String> texts(View view) {
        return Screens.texts(view);
    }

    /** Clicks the view with the id in the dialog shown last. */
    public static void clickInDialog(int id) {
        Dialog dialog = dialog();
        assertNotNull("no dialog is showing", dialog);
        View view = dialog.findViewById(id);
        assertNotNull("no such view in the dialog: " + dialogTexts(), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The main screen, started from the launcher. */
    public static MainActivity startMain() {
        Activity splash = Robolectric.buildActivity(InitialSplash.class, AppStartTest.launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return start(null, MainActivity.class, next);
    }

    public static BoundAccountPage boundPage(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainTabsFragment) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    if (page instanceof BoundAccountPage) {
                        return (BoundAccountPage) page;
                    }
                }
            }
        }
        throw new AssertionError("no BoundAccountPage");
    }

    /** The main screen goes to the background (another app in front). */
    public static void background(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The menu's "check login requests": the polling starts a new round a second later. */
    public static void checkLoginRequestsNow(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_check_login_request);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A push message with the data reaches the app (the push service starts its service). */
    public static void deliverPush(String data) {
        Intent push = new Intent().putExtra(CloudMessagingService.FCM_SERVICE_KEY_DATA, data);
        CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class, push).create().startCommand(0, 1).get();
        waitUntil("the push handled", () -> shadowOf(service).isStoppedBySelf());
    }

    /** The bound-account list, laid out on a phone-sized screen. */
    public static RecyclerView boundList(MainActivity main) {
        RecyclerView list = boundPage(main).getView().findViewById(R.id.note_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The texts of the rows of the bound-account list. */
    public static List<String> boundRows(MainActivity main) {
        RecyclerView list = boundList(main);
        List<String> rows = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** The NAS as a cloud ID's device list gives it: its name, MAC, cuid, LAN address and port. */
    public static QCL_Server deviceListEntry(StandInNas nas) {
        QCL_Server server = new QCL_Server();
        server.setName("StandInNAS");
        server.setDeviceName("StandInNAS");
        server.setHost("127.0.0.1");
        server.setMAC0(nas.mac0());
        server.setCuid(nas.cuid());
        server.setQid("tester@example.com");
        server.setCloudDeviceBelongType(0);
        server.setLocalIPstring("127.0.0.1");
        server.setInternalHttpPort(nas.port());
        server.setSystemPort(Integer.toString(nas.port()));
        return server;
    }

    /**
     * From the main screen, opens the form of the NAS picked from a cloud ID's device list (see
     * openDeviceList) by tapping the list's row. Returns the screens opened, the form's last.
     */
    public static List<Activity> openNasForm(MainActivity main, StandInNas nas) {
        List<Activity> screens = openDeviceList(main, nas, null);
        Activity manualAdd = screens.get(screens.size() - 1);
        ListView servers = manualAdd.findViewById(R.id.IDLV_SERVERS);
        servers.performItemClick(servers.getChildAt(0), 0, servers.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the NAS form is not shown", manualAdd.findViewById(R.id.et_sign_in_nas_username));
        return screens;
    }

    /**
     * From the main screen, opens the "add account" screen: with no account yet through the empty
     * list's add button and the scan page's "add manually", else through the menu's "add
     * manually"; runs beforeNasRow on it, then taps the NAS row and hands back the cloud ID
     * sign-in's result (the NAS in the device list) as the sign-in page would. Returns the
     * screens opened, the one showing the device list last.
     */
    public static List<Activity> openDeviceList(MainActivity main, StandInNas nas, Consumer<Activity> beforeNasRow) {
        List<Activity> screens = new ArrayList<>();
        View add = boundPage(main).getView().findViewById(R.id.btn_no_account_add);
        if (add.isShown()) {
            add.performClick();
            ScanQRcodeActivity scan = next(main, ScanQRcodeActivity.class);
            screens.add(scan);
            scan.findViewById(R.id.tv_qrcode_add_manually).performClick();
            screens.add(next(scan, ManualAddAccountActivity.class));
        } else {
            shadowOf(main).clickMenuItem(R.id.action_add_manually);
            screens.add(next(main, ManualAddAccountActivity.class));
        }
        Activity manualAdd = screens.get(screens.size() - 1);
        if (beforeNasRow != null) {
            beforeNasRow.accept(manualAdd);
        }
        manualAdd.findViewById(R.id.layout_add_nas).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadowOf(manualAdd).getNextStartedActivityForResult();
        assertEquals(QidLoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        ArrayList<QCL_Server> devices = new ArrayList<>();
        devices.add(deviceListEntry(nas));
        Intent result = new Intent()
                .putParcelableArrayListExtra(ManualAddAccountActivity.RETURN_DATA_QID_SERVER_LIST, devices)
                .putExtra(ManualAddAccountActivity.RETURN_DATA_QID_DISPLAY_NAME, "tester@example.com");
        ActivityController<?> controller = CONTROLLERS.get(manualAdd);
        controller.pause().stop().restart();
        shadowOf(manualAdd).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView servers = manualAdd.findViewById(R.id.IDLV_SERVERS);
        assertNotNull("the device list is not shown", servers);
        servers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        servers.layout(0, 0, 1080, 1920);
        return screens;
    }

    /** Fills in the form and taps Next. */
    public static void submitNasForm(Activity form, String user, String password) {
        ((EditText) form.findViewById(R.id.et_sign_in_nas_username)).setText(user);
        ((EditText) form.findViewById(R.id.et_sign_in_nas_password)).setText(password);
        form.findViewById(R.id.btn_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A PNG image of a QR code of the text, as ZXing draws it. ZXing's plain QRCodeReader, which the
     * app runs on a QR image another app hands in, misses about 2 in 100 codes for their data
     * pattern alone; such a code is drawn again with another mask pattern, until that reader reads it.
     */
    public static byte[] qrPng(String text) {
        try {
            for (int mask = -1; ; mask++) {
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                if (mask >= 0) {
                    hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
                }
                BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600, hints);
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                    }
                }
                try {
                    new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
                } catch (ReaderException missed) {
                    continue;
                }
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Puts a QR code of the text before the camera (the camera stand-in reads the image file). */
    public static void showToCamera(String text) {
        try {
            File file = new File("target/camera/qr-" + System.nanoTime() + ".png");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), qrPng(text));
            System.setProperty("qauth.camera.image", file.getAbsolutePath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the scan page from the main screen's menu with the QR code before the camera. */
    public static ScanQRcodeActivity scanFromMain(MainActivity main, String qrText) {
        showToCamera(qrText);
        shadowOf(main).clickMenuItem(R.id.action_scan_qr_code);
        ScanQRcodeActivity scan = next(main, ScanQRcodeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return scan;
    }

    /** Binds through the NAS's binding QR code (auth type 2: bound at once); returns the row texts. */
    public static List<String> bindByQr(MainActivity main, StandInNas nas, String user) {
        int rows = boundRows(main).size();
        ScanQRcodeActivity scan = scanFromMain(main, nas.qrText(nas.openBinding(user, 2)));
        // The NAS has no cloud ID: the app says so, then goes on with the NAS's own address.
        waitUntil("the no-cloud-ID notice", () -> dialogShows(string(R.string.check_qid_nas_no_qid)));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the account-bound screen", () -> dialogShows(string(R.string.finish_account_added)));
        clickInDialog(R.id.btn_finish);
        returnResult(scan, main);
        waitUntil("the bound account in the list", () -> boundRows(main).size() > rows);
        return boundRows(main);
    }

    /** Binds the user by hand from the main screen, through to the list; returns the row texts. */
    public static List<String> bindByHand(MainActivity main, StandInNas nas, String user, String password) {
        return bindByHand(main, nas, user, password, null);
    }

    /** The same, answering the NAS's two-step question with the code of the secret when one is given. */
    public static List<String> bindByHand(MainActivity main, StandInNas nas, String user, String password, String twoStepSecret) {
        int rows = boundRows(main).size();
        List<Activity> screens = openNasForm(main, nas);
        Activity form = screens.get(screens.size() - 1);
        submitNasForm(form, user, password);
        if (twoStepSecret != null) {
            enterTwoStepCode(form, twoStepSecret);
        }
        waitUntil("the account-bound screen", () -> dialogShows(string(R.string.finish_account_added))
                || dialogShows(string(R.string.finish_account_updated)));
        clickInDialog(R.id.btn_finish);
        for (int i = screens.size() - 1; i >= 0; i--) {
            returnResult(screens.get(i), i == 0 ? main : screens.get(i - 1));
        }
        waitUntil("the bound account in the list", () -> boundRows(main).size() > rows);
        return boundRows(main);
    }

    /** Waits for the two-step page the NAS asks for, types the secret's code now and taps Verify. */
    public static void enterTwoStepCode(Activity activity, String twoStepSecret) {
        FragmentActivity screen = (FragmentActivity) activity;
        waitUntil("the two-step page", () -> twoStepPage(screen) != null);
        View page = twoStepPage(screen).getView();
        findView(page, EditText.class, null).setText(QrScans.totp(twoStepSecret, System.currentTimeMillis()));
        findView(page, Button.class, "Verify").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SecurityLoginFragment twoStepPage(FragmentActivity activity) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof SecurityLoginFragment && fragments.get(i).isResumed()) {
                return (SecurityLoginFragment) fragments.get(i);
            }
            fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The first view of the type (with the text, if given) under the view. */
    public static <V extends View> V findView(View view, Class<V> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = findView(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
